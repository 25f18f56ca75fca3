/*
 * Stand-in for the actor runtime's naming service: every theater and the name server live in
 * this one process, so a name or a locator is resolved here to the actor state it stands for.
 */
package salsa.naming;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import salsa.language.ActorReference;
import salsa.language.UniversalActor;

public class Naming {

    private final Map<String, UniversalActor.State> statesByLocator = new ConcurrentHashMap<>();
    private final Map<String, String> locatorsByName = new ConcurrentHashMap<>();

    // Makes the state reachable by its ual and, when it has one, by its uan.
    public void setEntry(UAN uan, UAL ual, UniversalActor.State state) {
        statesByLocator.put(ual.toString(), state);
        if (uan != null) update(uan, ual);
    }

    // Points the name at the actor's current locator.
    public void update(UAN uan, UAL ual) {
        locatorsByName.put(uan.toString(), ual.toString());
    }

    // The state that a reference names, by its ual first, then by its uan; null if nobody
    // registered it.
    public UniversalActor.State getState(ActorReference reference) {
        UniversalActor.State state = null;
        if (reference.getUAL() != null) state = statesByLocator.get(reference.getUAL().toString());
        if (state == null && reference.getUAN() != null) {
            String locator = locatorsByName.get(reference.getUAN().toString());
            if (locator != null) state = statesByLocator.get(locator);
        }
        return state;
    }
}
