/*
 * Stand-in for the actor runtime's universal actor. A UniversalActor is a reference that names
 * an actor by uan and ual; its State holds the actor's own fields and processes the messages
 * sent to it one at a time, in the order they arrive, on a thread of its own while it has any.
 * Different actors run at once. A remote theater is stood in inside this process.
 */
package salsa.language;

import gc.ActorMemory;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import salsa.naming.UAL;
import salsa.naming.UAN;

public class UniversalActor implements ActorReference {

    private UAN uan;
    private UAL ual;

    // Collection records: no collector runs here, these are only kept.
    private boolean gcActive;
    private UAN sourceUAN;
    private UAL sourceUAL;

    public UniversalActor() {
    }

    public UniversalActor(boolean placeHolder, UAN uan) {
        this.uan = uan;
    }

    public UniversalActor(boolean placeHolder, UAL ual) {
        this.ual = ual;
    }

    public static ActorReference getReferenceByName(String name) {
        return new UniversalActor(false, new UAN(name));
    }

    public UAN getUAN() {
        return uan;
    }

    public UAL getUAL() {
        return ual;
    }

    public void setUAN(UAN uan) {
        this.uan = uan;
    }

    public void setUAL(UAL ual) {
        this.ual = ual;
    }

    // Delivers the message to the actor that this reference names.
    public void send(Message message) {
        message.post(this);
    }

    public void muteGC() {
        gcActive = false;
    }

    public void activateGC() {
        gcActive = true;
    }

    public void setSource(UAN uan, UAL ual) {
        sourceUAN = uan;
        sourceUAL = ual;
    }

    // Builds the actor on the theater at the ual's location by the class's (UAN, UAL, Object)
    // constructor, with the creator reference, and leaves this reference naming it.
    public void createRemotely(UAN uan, UAL ual, String className, ActorReference creator) {
        String here = ServiceFactory.getTheater().moveTo(ual.getLocation());
        try {
            ActorReference actor = (ActorReference) Class.forName(className, true, getClass().getClassLoader())
                    .getConstructor(UAN.class, UAL.class, Object.class).newInstance(uan, ual, creator);
            setUAN(actor.getUAN());
            setUAL(actor.getUAL());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + " at " + ual, e);
        } finally {
            ServiceFactory.getTheater().moveTo(here);
        }
    }

    @Override
    public String toString() {
        return uan != null ? uan.toString() : String.valueOf(ual);
    }

    public abstract static class State {

        private static final AtomicLong actorsMade = new AtomicLong();

        protected Message currentMessage;
        protected final List<Message> __messages = new ArrayList<>();
        protected final ActorReference standardOutput = StandardOutput.reference;

        private final UAN uan;
        private final UAL ual;
        private final String location;
        private final ActorMemory actorMemory = new ActorMemory();
        private final List<String> classNames = new ArrayList<>();
        private final Map<String, Method[]> methodsByName = new HashMap<>();
        private final Queue<Message> mailbox = new ArrayDeque<>();
        private boolean processing;

        // A state made without a ual gets one of its own at its theater.
        public State(UAN uan, UAL ual) {
            location = ServiceFactory.getTheater().getLocation();
            this.uan = uan;
            this.ual = ual != null ? ual : new UAL(location + "actor" + actorsMade.incrementAndGet());
        }

        public abstract void updateSelf(ActorReference selfRef);

        public abstract void process(Message message);

        public UAN getUAN() {
            return uan;
        }

        public UAL getUAL() {
            return ual;
        }

        public ActorMemory getActorMemory() {
            return actorMemory;
        }

        public void addClassName(String className) {
            classNames.add(className);
        }

        public void addMethodsForClasses() {
            for (String className : classNames) {
                try {
                    for (Method method : Class.forName(className, true, getClass().getClassLoader()).getMethods()) {
                        Method[] known = methodsByName.getOrDefault(method.getName(), new Method[0]);
                        Method[] all = Arrays.copyOf(known, known.length + 1);
                        all[known.length] = method;
                        methodsByName.put(method.getName(), all);
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("No actor class " + className, e);
                }
            }
        }

        // The public methods of that name of the classes added, or null.
        public Method[] getMatches(String methodName) {
            return methodsByName.get(methodName);
        }

        // Records the actor references that the message carries in the forward list.
        public void activateArgsGC(Message message) {
            for (Object argument : message.getArguments()) {
                if (argument instanceof ActorReference) actorMemory.getForwardList().putReference(argument);
            }
        }

        // Sends the messages in __messages, in order, and empties it.
        public void sendGeneratedMessages() {
            for (Message message : __messages) message.post(message.target);
            __messages.clear();
        }

        public void addJoinToken(Token token) {
            token.startJoin();
        }

        void receive(Message message) {
            synchronized (mailbox) {
                mailbox.add(message);
                if (processing) return;
                processing = true;
            }
            RunTime.execute(this::processMailbox);
        }

        private void processMailbox() {
            String elsewhere = ServiceFactory.getTheater().moveTo(location);
            try {
                while (true) {
                    Message message;
                    synchronized (mailbox) {
                        message = mailbox.poll();
                        if (message == null) {
                            processing = false;
                            return;
                        }
                    }
                    currentMessage = message;
                    try {
                        process(message);
                    } finally {
                        RunTime.finishedProcessingMessage();
                    }
                }
            } finally {
                ServiceFactory.getTheater().moveTo(elsewhere);
            }
        }

        @Override
        public String toString() {
            return uan != null ? uan.toString() : ual.toString();
        }
    }
}
