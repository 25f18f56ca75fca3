/*
 * Stand-in for the actor runtime's standard output actor: println(x) prints x on System.out,
 * the stream in place when it prints, and resolves the message's continuation.
 */
package salsa.language;

class StandardOutput extends UniversalActor.State {

    static final ActorReference reference = start();

    private static ActorReference start() {
        StandardOutput output = new StandardOutput();
        ServiceFactory.getNaming().setEntry(null, output.getUAL(), output);
        return new UniversalActor(false, output.getUAL());
    }

    private StandardOutput() {
        super(null, null);
    }

    @Override
    public void updateSelf(ActorReference selfRef) {
    }

    @Override
    public void process(Message message) {
        System.out.println(message.getArguments()[0]);
        message.resolveContinuations(null);
    }
}
