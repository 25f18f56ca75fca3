/*
 * Stand-in for the actor runtime's bookkeeping of the work left in this process: each message
 * counts from its send until it is processed, and main's own work counts between
 * receivedMessage() and finishedProcessingMessage(). Actors run on daemon threads; one
 * non-daemon thread lives while any message is left, so the process ends by itself once none is.
 */
package salsa.language;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RunTime {

    private static int messagesLeft;
    private static Thread keeper;

    private static final ExecutorService actorThreads = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "actor");
        thread.setDaemon(true);
        return thread;
    });

    // An actor arrived with a uan or ual given at the start; its life follows its messages.
    public static void receivedUniversalActor() {
    }

    public static synchronized void receivedMessage() {
        if (messagesLeft++ == 0 && keeper == null) {
            keeper = new Thread(RunTime::keepAlive, "runtime");
            keeper.start();
        }
    }

    public static synchronized void finishedProcessingMessage() {
        if (--messagesLeft == 0) RunTime.class.notifyAll();
    }

    // Returns once no message is left to process.
    public static synchronized void awaitIdle() {
        while (messagesLeft > 0) {
            try {
                RunTime.class.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static synchronized void keepAlive() {
        awaitIdle();
        keeper = null;
    }

    static void execute(Runnable work) {
        actorThreads.execute(work);
    }
}
