/*
 * Stand-in for the actor runtime's service factory: the theater and the naming service, both
 * in this process.
 */
package salsa.language;

import salsa.naming.Naming;

public class ServiceFactory {

    private static final Theater theater = new Theater();
    private static final Naming naming = new Naming();

    public static Theater getTheater() {
        return theater;
    }

    public static Naming getNaming() {
        return naming;
    }
}
