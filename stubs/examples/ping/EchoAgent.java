/*
 * Stand-in for the remote echo agent that PingReader addresses by uan: an actor made in this
 * process under the uan that the run gives. hello(msg) answers the sender of that message with
 * pong(msg); ping(msg, replyUan) sends pong(msg) to the actor named replyUan.
 */
package examples.ping;

import salsa.language.ActorReference;
import salsa.language.Message;
import salsa.language.ServiceFactory;
import salsa.language.UniversalActor;
import salsa.naming.UAL;
import salsa.naming.UAN;

public class EchoAgent extends UniversalActor {

    public EchoAgent(UAN uan) {
        State state = new State(uan, null);
        state.updateSelf(this);
        ServiceFactory.getNaming().setEntry(state.getUAN(), state.getUAL(), state);
    }

    public class State extends UniversalActor.State {

        State(UAN uan, UAL ual) {
            super(uan, ual);
        }

        @Override
        public void updateSelf(ActorReference selfRef) {
            ((EchoAgent) selfRef).setUAN(getUAN());
            ((EchoAgent) selfRef).setUAL(getUAL());
        }

        @Override
        public void process(Message message) {
            Object[] arguments = message.getArguments();
            ActorReference replyTo;
            if (message.getMethodName().equals("hello")) {
                replyTo = message.getSource();
            } else if (message.getMethodName().equals("ping")) {
                replyTo = UniversalActor.getReferenceByName((String) arguments[1]);
            } else {
                System.err.println("Echo agent has no method for " + message);
                return;
            }
            __messages.add(new Message(EchoAgent.this, replyTo, "pong", new Object[] {arguments[0]}, null, null));
            sendGeneratedMessages();
            message.resolveContinuations(null);
        }
    }
}
