/*
 * Stand-in for the actor runtime's universal actor locator, "rmsp://host:port/id". Its location
 * is the theater part, "rmsp://host:port/", the form that ServiceFactory.getTheater() gives.
 */
package salsa.naming;

public class UAL {

    private final String locator;

    public UAL(String locator) {
        this.locator = locator;
    }

    public String getLocation() {
        int hostStart = locator.indexOf("://") + 3;
        int idStart = locator.indexOf('/', hostStart);
        return idStart < 0 ? locator + "/" : locator.substring(0, idStart + 1);
    }

    @Override
    public String toString() {
        return locator;
    }
}
