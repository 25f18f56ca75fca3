/*
 * Stand-in for the actor runtime's token: a value that a message's processing resolves later.
 * Messages that wait for it, or carry it as an argument, are held until it is resolved. A join
 * director resolves once every message made with it as continuation has been processed,
 * counted from the State's addJoinToken(token).
 */
package salsa.language;

import java.util.ArrayList;
import java.util.List;

public class Token {

    private boolean resolved;
    private Object value;
    private final List<Runnable> waiting = new ArrayList<>();

    private boolean joinDirector;
    private boolean joinStarted;
    private int joinOutstanding;

    public synchronized void setJoinDirector() {
        joinDirector = true;
    }

    synchronized Object getValue() {
        return value;
    }

    // Runs whenReady at once if the token is resolved, else once it is.
    void whenResolved(Runnable whenReady) {
        synchronized (this) {
            if (!resolved) {
                waiting.add(whenReady);
                return;
            }
        }
        whenReady.run();
    }

    // A message is made with this token as its continuation.
    synchronized void continuationMade() {
        if (joinDirector) joinOutstanding++;
    }

    // A message with this token as its continuation has been processed, giving result.
    void continuationResolved(Object result) {
        boolean done;
        synchronized (this) {
            done = !joinDirector || (--joinOutstanding == 0 && joinStarted);
        }
        if (done) resolve(joinDirector ? null : result);
    }

    void startJoin() {
        boolean done;
        synchronized (this) {
            joinStarted = true;
            done = joinOutstanding == 0;
        }
        if (done) resolve(null);
    }

    private void resolve(Object result) {
        List<Runnable> ready;
        synchronized (this) {
            if (resolved) return;
            resolved = true;
            value = result;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        ready.forEach(Runnable::run);
    }
}
