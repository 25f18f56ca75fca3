/*
 * Stand-in for the actor runtime's weak reference: a reference by uan and ual that the garbage
 * collector does not count.
 */
package gc;

import salsa.language.ActorReference;
import salsa.naming.UAL;
import salsa.naming.UAN;

public class WeakReference implements ActorReference {

    private final UAN uan;
    private final UAL ual;

    public WeakReference(UAN uan, UAL ual) {
        this.uan = uan;
        this.ual = ual;
    }

    public UAN getUAN() {
        return uan;
    }

    public UAL getUAL() {
        return ual;
    }

    @Override
    public String toString() {
        return uan != null ? uan.toString() : String.valueOf(ual);
    }
}
