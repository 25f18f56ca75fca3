/*
 * Defines a SALSA universal actor that spreads timed busy-loop work over child actors and prints
 * one line after all of them finish. main builds the root actor from the uan, ual and identifier
 * system properties. It then sends preAct when the actor lives in this theater, or act when it
 * lives elsewhere. act parses the actor count and chunk size, creates that many children at the
 * host named in args[2], and queues one createCompute message per child on a shared join token. A
 * println waits on that token, and State.process dispatches each incoming message by reflection.
 */
package examples.numbersDebugVarWld;

import gc.WeakReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import salsa.language.ActorReference;
import salsa.language.Message;
import salsa.language.RunTime;
import salsa.language.ServiceFactory;
import salsa.language.Token;
import salsa.language.UniversalActor;
import salsa.language.exceptions.CurrentContinuationException;
import salsa.naming.UAL;
import salsa.naming.UAN;

@SuppressWarnings({"unused", "unchecked", "rawtypes"})
public class NumbersDebug2 extends UniversalActor {

    // A ual without a uan, or an identifier together with a ual, prints the problem and exits with
    // status 0. An identifier alone becomes the ual.
    public static void main(String args[]) {

        // initialize and pre-process arguments
        UAN uan;
        UAL ual;

        uan = null;
        ual = null;

        if (System.getProperty("uan") != null) {
            uan = new UAN(System.getProperty("uan"));
            ServiceFactory.getTheater();
            RunTime.receivedUniversalActor();
        }
        if (System.getProperty("ual") != null) {
            ual = new UAL(System.getProperty("ual"));
            if (uan == null) {

                System.err.println("Actor Creation Error:");
                System.err.println("\tuan: " + uan);
                System.err.println("\tual: " + ual);
                System.err.println("\tIdentifier: " + System.getProperty("identifier"));
                System.err.println("\tCannot specify an actor to have a ual at runtime without a uan."  );
                System.err.println("\tTo give an actor a specific ual at runtime, use the identifier system property.");
                System.exit(0);
            }
            RunTime.receivedUniversalActor();
        }

        if ((System.getProperty("identifier")) != null) {
            if (ual != null) {

                System.err.println("Actor Creation Error:");
                System.err.println("\tuan: " + uan);
                System.err.println("\tual: " + ual);
                System.err.println("\tIdentifier: " + System.getProperty("identifier"));
                System.err.println("\tCannot specify an identifier and a ual with system properties when creating an actor."  );
                System.exit(0);
            }
            // The identifier is appended directly to this theater's location string, with no
            // separator added here.
            ual = new UAL(ServiceFactory.getTheater().getLocation()+System.getProperty("identifier"));
        }

        // Paired with finishedProcessingMessage at the end of main, bracketing the start-up work
        // that sends the first message.
        RunTime.receivedMessage();

            // allocate the initial object
        NumbersDebug2 firstMessageTarget = (NumbersDebug2) new NumbersDebug2(uan,ual,null).construct();

        // The first message uses this reference as both its source and its target, so it is
        // addressed by the same uan and ual the actor was built with.
        WeakReference reference = new WeakReference(uan,ual);

        // now pass control



        Object[] argVector = { args
         };
        // A null ual, or one whose location equals this theater's, means the constructor built the
        // state here, so preAct runs first to release the start-up inverse reference. Otherwise
        // act is sent directly.
        if((ual == null) || ual.getLocation().equals(ServiceFactory.getTheater().getLocation())){
             firstMessageTarget.send(new Message(reference,reference,"preAct",argVector,false));
        } else {
             firstMessageTarget.send(new Message(reference,reference,"act",argVector,false));
        }
        RunTime.finishedProcessingMessage();
    }//end activity main



    // Returns a reference-only actor through the placeholder constructor; no State is created and
    // nothing is registered with naming.
    public static ActorReference getReferenceByName(UAN uan) {
        return new NumbersDebug2(false, uan);
    } // end getReferenceByName

    public static ActorReference getReferenceByName(String name) {
        return getReferenceByName(new UAN(name));
    } // end getReferenceByName

    public static ActorReference getReferenceByLocation(UAL ual) {
        return new NumbersDebug2(false, ual);
    } // end getReferenceByLocation

    public static ActorReference getReferenceByLocation(String location) {
        return getReferenceByLocation(new UAL(location));
    } // end getReferenceByLocation


    // Primary reference constructors
    public NumbersDebug2(boolean placeHolder, UAN uan) {
        // The placeHolder argument is ignored and false is always passed up, so this builds only
        // an addressable reference.
        super(false, uan);
    } // end reference constructor

    public NumbersDebug2(boolean placeHolder, UAL ual) {
        super(false, ual);
    } // end reference constructors

    // Standard provided public constructors
    public NumbersDebug2(final UAN uan, final UniversalActor.State parent) {
        this(uan,null,parent);
    } // end constructor

    public NumbersDebug2(final UAL ual, final UniversalActor.State parent) {
        this(null,ual,parent);
    } // end constructor

    public NumbersDebug2(final UniversalActor.State parent) {
        this(null,null,parent);
    } // end constructor

    public NumbersDebug2(){
        super();
    }

    // Custom public constructors
    public NumbersDebug2(UAN uan, UAL ual, Object parent) {

        // A null or State parent creates the actor here or remotely. Any other parent is handled
        // only if it is an ActorReference; otherwise the object is left without state.
        if ((parent instanceof UniversalActor.State) || (parent == null)) {
            UniversalActor.State parentState;

            if(parent != null){
                parentState = (UniversalActor.State) parent;
            } else {
                parentState = null;
            }

            // The state is created locally when no ual is given or the ual names this theater.
            if((ual == null) || ual.getLocation().equals(ServiceFactory.getTheater().getLocation())){

                NumbersDebug2.State state;
                state = new NumbersDebug2.State(uan,ual);
                muteGC();
                if(parentState == null) {
                       state.getActorMemory().getInverseList().putInverseReference("rmsp://me");
                } else {
                    if(parentState instanceof UniversalActor.State){
                        // The parent records a forward reference to the child, preferring uan,
                        // then ual, then the state's own ual. The child records an inverse
                        // reference to the parent's uan or ual string.
                        setSource(parentState.getUAN(), parentState.getUAL());
                        String parentName = null;
                        if(parentState.getUAN() != null) parentName = parentState.getUAN().toString();
                        else if(parentState.getUAL() != null) parentName = parentState.getUAL().toString();
                        if(uan != null) parentState.getActorMemory().getForwardList().putReference(uan);
                        else if(ual != null) parentState.getActorMemory().getForwardList().putReference(ual);
                        else parentState.getActorMemory().getForwardList().putReference(state.getUAL());
                        if(parentName != null) state.getActorMemory().getInverseList().putInverseReference(parentName);
                        activateGC();
                    }
                }
                // Identities are copied onto this handle before naming registration, so getUAN
                // below reflects the state's values.
                state.updateSelf(this);
                // Registers the state so messages addressed to its uan or ual reach it; the naming
                // update runs only when a uan exists.
                ServiceFactory.getNaming().setEntry(state.getUAN(), state.getUAL(), state);
                if(getUAN() != null) ServiceFactory.getNaming().update(state.getUAN(), state.getUAL());

            } else {

                WeakReference parentReference;
                // A parent without a ual gets no weak reference and is passed to createRemotely as
                // null.
                if((parentState != null) && (parentState.getUAL() != null)) parentReference = new WeakReference(parentState.getUAN(),parentState.getUAL());
                else parentReference = null;

                if(parentState != null){
                    if(uan != null) parentState.getActorMemory().getForwardList().putReference(uan);
                    else if(ual != null) parentState.getActorMemory().getForwardList().putReference(ual);
                    setSource(parentState.getUAN(), parentState.getUAL());
                    activateGC();
                }
                // The class name string must match this class's fully qualified name for the
                // remote theater to instantiate it.
                createRemotely(uan,ual,"examples.numbersDebugVarWld.NumbersDebug2",parentReference);
            }

        } else {

            if (parent instanceof ActorReference) {
                ActorReference parentActorReference = (ActorReference) parent;
                NumbersDebug2.State state;

                state = new NumbersDebug2.State(uan,ual);

                muteGC();

                    // put initial inverse entry
                state.getActorMemory().getInverseList().putInverseReference("rmsp://me");

                if (parentActorReference.getUAN() != null)
                    state.getActorMemory().getInverseList().putInverseReference(parentActorReference.getUAN());
                else if (parentActorReference.getUAL() != null)
                    state.getActorMemory().getInverseList().putInverseReference(parentActorReference.getUAL());

                state.updateSelf(this);

                ServiceFactory.getNaming().setEntry(state.getUAN(),state.getUAL(),state);
                if(getUAN() != null) ServiceFactory.getNaming().update(state.getUAN(), state.getUAL());
            }
        }
    } // end constructor




    // Queues a "construct" message to itself and returns this so creation can chain, as in new
    // NumbersDebug2(...).construct(). State.construct has an empty body, so the message only
    // passes through process.
    public UniversalActor construct () {
        Object[] argVector = {
        };
        send(new Message(this, this, "construct", argVector, null,null));
        return this;
    } //end constructor

    // Holds the actor's behaviour. Its public methods are reached by name through getMatches and
    // invoked reflectively in process.
    public class State extends UniversalActor.State {


            // the self actor ref holds the local reference used to refer to self
            // in messages sent by this actor.

        public NumbersDebug2 self;



        /**
         * Builds a separate self handle with the same uan and ual; act and preAct use it as the
         * sender of the messages they queue.
         */
        @Override
        public void updateSelf(ActorReference selfRef) {
            ((NumbersDebug2) selfRef).setUAL(getUAL());
            ((NumbersDebug2) selfRef).setUAN(getUAN());

            self = new NumbersDebug2(false, getUAL());
            self.setUAN(getUAN());
            self.setUAL(getUAL());
            self.activateGC();
        }

        // drop the initial local reference, then start act
        public void preAct(String[] args) {
            // Removes one count of the inverse reference added when the actor had no parent, so
            // the start-up hold is released before work starts.
            getActorMemory().getInverseList().removeInverseReference("rmsp://me", 1);
            Object[] argVector = { args };
            self.send(new Message(self, self, "act", argVector, null, null, false));
        }

        public State() {
            this(null,null);
        }

        public State(UAN uan, UAL ual) {
            super(uan,ual);
            // Registering the class name and its methods is what lets getMatches find preAct, act
            // and createCompute by name.
            addClassName("examples.numbersDebugVarWld.NumbersDebug2$State");
            addMethodsForClasses();
        }


        public void construct () {
        } //end constructor

        /**
         * Tries each method with the message's name whose parameter count equals the argument
         * count. The first successful call sends the queued messages and resolves continuations
         * with its return value. A CurrentContinuationException cause sends the queued messages
         * and returns without resolving. Any other exception thrown by the invoked method stops
         * the search; other failures, such as an argument type mismatch, move on to the next
         * candidate.
         */
        public void process(Message message) {
            Method[] methods = getMatches(message.getMethodName());
            Object _continuation = null;
            Exception exception = null;

            if (methods != null) {
                // Argument collection is activated for every message except die.
                if(!message.getMethodName().equals("die")) activateArgsGC(message);
                for (int i=0;i<methods.length;i++) {
                    try {
                        if ((methods[i].getParameterTypes().length != message.getArguments().length))
                            continue;
                        _continuation = methods[i].invoke(this, message.getArguments());
                    } catch (Exception e) {
                        if (e.getCause() instanceof CurrentContinuationException) {
                            sendGeneratedMessages();
                            return;
                        } else if (e instanceof InvocationTargetException) {
                            sendGeneratedMessages();
                            exception = (Exception)e.getCause();
                            break;
                        }
                        continue;
                    }
                    
                    sendGeneratedMessages();
                    currentMessage.resolveContinuations(_continuation);
                    return;
                }
            }

            System.err.println("Message processing exception:");
            if (message.getSource() != null)
                System.err.println("\tSent by: "+message.getSource().toString());
            else
                System.err.println("\tSent by: unknown");
            System.err.println("\tReceived by actor: "+toString());
            System.err.println("\tMessage: "+message.toString());

            // A null exception means no method ran: either none had this name, or none matched by
            // count and type. In that case the candidates' signatures are listed.
            if (exception == null) {
                if (methods == null)
                    System.err.println("\tNo methods with the same name found.");
                else {
                    Class[] argTypes;
                    System.err.println("\tDid not match any of the following: ");
                    for (int i=0; i<methods.length; i++) {
                        System.err.print("\t\tMethod: "+methods[i].getName()+"( ");
                        argTypes = methods[i].getParameterTypes();
                        for (int j=0; j<argTypes.length; j++)
                            System.err.print(argTypes[j].getName()+" ");
                        System.err.println(")");
                    }
                }
            } else {
                System.err.println("\tThrew exception: "+exception);
                exception.printStackTrace();
            }
        } // end process

        /**
         * Adds random longs until chunkSize milliseconds have passed, then discards the sum. For
         * chunkSize 500 it spins about 500 ms; the do-while body runs at least once even for zero
         * or negative values.
         */
        public void createCompute(int chunkSize ) {
            long deadline = System.currentTimeMillis() + chunkSize;
            long sum = 0;
            Random r = new Random();


            do {
                 sum += r.nextLong();
              } while (deadline > System.currentTimeMillis());
              return;
        }

        /**
         * Expects args[0] as the actor count, args[1] as the chunk size in milliseconds, and
         * args[2] as the child host. A non-numeric count or size throws NumberFormatException,
         * which process reports.
         */
        public void act(String[] args ) {

            Random r = new Random();



            int actorCount = Integer.parseInt(args[0]);

            int chunkSize = Integer.parseInt(args[1]);

            NumbersDebug2[] children = new NumbersDebug2[actorCount];

            Token joinToken = new Token();

            // Marks the token as a join, so it resolves only after every message bound to it
            // completes.
            joinToken.setJoinDirector();
            for (int i = 0; i < actorCount ; i++) {
                int  RandomNum = r.nextInt(2000000);


                // Passing this (the State) as parent takes the State branch of the constructor.
                // The child is created remotely unless its location equals this theater's.
                children[i] = (NumbersDebug2) new NumbersDebug2(new UAN("uan://nameserver.example:3030/numsFdchild" + RandomNum),new UAL("rmsp://" + args[2]+":4040/numsFdChildLoc" + RandomNum),this).construct ();

                Object[] computeArgs = { chunkSize
                 };

                // joinToken goes in the last position, so each child's createCompute completion
                // counts toward the join.
                Message computeMessage = new Message(self, children[i],"createCompute",computeArgs, null, joinToken);
                // Messages queued here are sent by sendGeneratedMessages after act returns inside
                // process.
                __messages.add(computeMessage);


            }
            // Registers the join token with this state so it tracks the createCompute messages
            // bound to it.
            addJoinToken(joinToken);
            Object[] printArgs = { "Config mode is low and #actors is " + actorCount
             };
            // joinToken goes in the fifth position, so the println waits until every child's
            // createCompute has finished.
            Message printMessage = new Message(self, standardOutput,"println",printArgs,joinToken, null);
            __messages.add(printMessage);

        } //end act method




    } //end State class

} //end actor class
