/*
 * Stand-in for the actor runtime's message: a method call sent to an actor, held until its
 * wait-for token and every Token among its arguments are resolved; each such argument is then
 * replaced by its token's value.
 */
package salsa.language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Message {

    private final ActorReference source;
    final ActorReference target;
    private final String methodName;
    private final Object[] arguments;
    private final Token waitForToken;
    private final Token continuationToken;

    // The callers always pass false as the last argument; this runtime gives it no meaning.
    public Message(ActorReference source, ActorReference target, String methodName, Object[] arguments, boolean unused) {
        this(source, target, methodName, arguments, null, null);
    }

    public Message(ActorReference source, ActorReference target, String methodName, Object[] arguments,
            Token waitForToken, Token continuationToken, boolean unused) {
        this(source, target, methodName, arguments, waitForToken, continuationToken);
    }

    public Message(ActorReference source, ActorReference target, String methodName, Object[] arguments,
            Token waitForToken, Token continuationToken) {
        this.source = source;
        this.target = target;
        this.methodName = methodName;
        this.arguments = arguments.clone();
        this.waitForToken = waitForToken;
        this.continuationToken = continuationToken;
        if (continuationToken != null) continuationToken.continuationMade();
    }

    public ActorReference getSource() {
        return source;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Token getContinuationToken() {
        return continuationToken;
    }

    public void resolveContinuations(Object result) {
        if (continuationToken != null) continuationToken.continuationResolved(result);
    }

    // Counts the message as one left to process, then hands it to the actor that receiver names
    // once its tokens are resolved.
    void post(ActorReference receiver) {
        RunTime.receivedMessage();
        List<Token> tokens = new ArrayList<>();
        if (waitForToken != null) tokens.add(waitForToken);
        for (Object argument : arguments) {
            if (argument instanceof Token) tokens.add((Token) argument);
        }
        AtomicInteger unresolved = new AtomicInteger(tokens.size() + 1);
        Runnable ready = () -> {
            if (unresolved.decrementAndGet() == 0) deliver(receiver);
        };
        for (Token token : tokens) token.whenResolved(ready);
        ready.run();
    }

    private void deliver(ActorReference receiver) {
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] instanceof Token) arguments[i] = ((Token) arguments[i]).getValue();
        }
        UniversalActor.State state = ServiceFactory.getNaming().getState(receiver);
        if (state == null) {
            System.err.println("Message sending exception:");
            System.err.println("\tNo actor is named " + receiver);
            System.err.println("\tMessage: " + this);
            RunTime.finishedProcessingMessage();
            return;
        }
        state.receive(this);
    }

    @Override
    public String toString() {
        String list = Arrays.deepToString(arguments);
        return methodName + "(" + list.substring(1, list.length() - 1) + ")";
    }
}
