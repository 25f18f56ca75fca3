/*
 * Stand-in for the actor runtime's actor reference: whatever names an actor by its uan and ual.
 */
package salsa.language;

import salsa.naming.UAL;
import salsa.naming.UAN;

public interface ActorReference {

    UAN getUAN();

    UAL getUAL();
}
