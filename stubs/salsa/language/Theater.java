/*
 * Stand-in for the actor runtime's theater. Every theater lives in this process: the one that
 * answers is this thread's, rmsp://localhost:4040/ unless a remote actor is being built or is
 * processing a message.
 */
package salsa.language;

public class Theater {

    private final ThreadLocal<String> location = ThreadLocal.withInitial(() -> "rmsp://localhost:4040/");

    public String getLocation() {
        return location.get();
    }

    // Makes this thread's theater the one at the location; returns the one it was.
    String moveTo(String newLocation) {
        String oldLocation = location.get();
        location.set(newLocation);
        return oldLocation;
    }
}
