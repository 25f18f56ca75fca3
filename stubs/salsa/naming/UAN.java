/*
 * Stand-in for the actor runtime's universal actor name, "uan://host:port/name". Names are
 * resolved in this process by salsa.naming.Naming; no name server is contacted.
 */
package salsa.naming;

public class UAN {

    private final String name;

    public UAN(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
