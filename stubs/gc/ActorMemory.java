/*
 * Stand-in for the actor runtime's actor memory: the forward list (actors this one refers to)
 * and the inverse list (actors that refer to it), each reference with its count. No garbage
 * collector runs in this runtime; the lists keep their records and change nothing else.
 */
package gc;

import java.util.HashMap;
import java.util.Map;

public class ActorMemory {

    private final ForwardList forwardList = new ForwardList();
    private final InverseList inverseList = new InverseList();

    public ForwardList getForwardList() {
        return forwardList;
    }

    public InverseList getInverseList() {
        return inverseList;
    }

    public static class ForwardList {

        private final Map<String, Integer> counts = new HashMap<>();

        public synchronized void putReference(Object reference) {
            counts.merge(reference.toString(), 1, Integer::sum);
        }
    }

    public static class InverseList {

        private final Map<String, Integer> counts = new HashMap<>();

        public synchronized void putInverseReference(Object reference) {
            counts.merge(reference.toString(), 1, Integer::sum);
        }

        // Takes count off the reference's count; the reference goes once nothing is left.
        public synchronized void removeInverseReference(String reference, int count) {
            counts.computeIfPresent(reference, (name, held) -> held > count ? held - count : null);
        }
    }
}
