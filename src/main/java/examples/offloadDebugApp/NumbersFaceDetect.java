/*
 * A SALSA universal actor that sends fixed-length busy-loop work to child actors and prints the
 * chosen mode once they all finish. act picks four children when args[0] is "low" and eight
 * otherwise, creates them at the host in args[1], and sends each a createCompute message bound to
 * one join token. A println naming the mode and count waits on that token. State.process
 * dispatches every incoming message by reflection. preAct releases the start-up inverse reference
 * before calling act.
 */
package examples.offloadDebugApp;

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
public class NumbersFaceDetect extends UniversalActor {

    // Entry point: builds the root actor from system properties, then sends preAct locally or act
    // remotely.
    public static void main(String args[]) {

        // initialize and pre-process arguments
        UAN uan;
        UAL ual;

        uan = null;
        ual = null;

        // A ual needs a uan and cannot be combined with an identifier; either mistake prints the
        // values and exits with status 0.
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
            // The identifier is concatenated directly onto this theater's location to form the
            // ual.
            ual = new UAL(ServiceFactory.getTheater().getLocation()+System.getProperty("identifier"));
        }

        // Brackets start-up together with finishedProcessingMessage at the end of main.
        RunTime.receivedMessage();

            // allocate the initial object
        NumbersFaceDetect firstMessageTarget = (NumbersFaceDetect) new NumbersFaceDetect(uan,ual,null).construct();

        // Serves as both source and target of the first message, so it is addressed by the root
        // actor's own uan and ual.
        WeakReference reference = new WeakReference(uan,ual);

        // now pass control



        Object[] argVector = { args
         };
        if((ual == null) || ual.getLocation().equals(ServiceFactory.getTheater().getLocation())){
             firstMessageTarget.send(new Message(reference,reference,"preAct",argVector,false));
        } else {
             firstMessageTarget.send(new Message(reference,reference,"act",argVector,false));
        }
        RunTime.finishedProcessingMessage();
    }//end activity main



    // Produces only an addressable reference through the placeholder constructor, with no local
    // state or naming entry.
    public static ActorReference getReferenceByName(UAN uan) {
        return new NumbersFaceDetect(false, uan);
    } // end getReferenceByName

    public static ActorReference getReferenceByName(String name) {
        return getReferenceByName(new UAN(name));
    } // end getReferenceByName

    public static ActorReference getReferenceByLocation(UAL ual) {
        return new NumbersFaceDetect(false, ual);
    } // end getReferenceByLocation

    public static ActorReference getReferenceByLocation(String location) {
        return getReferenceByLocation(new UAL(location));
    } // end getReferenceByLocation


    // Primary reference constructors
    public NumbersFaceDetect(boolean placeHolder, UAN uan) {
        // placeHolder is unused; false always goes to the superclass.
        super(false, uan);
    } // end reference constructor

    public NumbersFaceDetect(boolean placeHolder, UAL ual) {
        super(false, ual);
    } // end reference constructor

    // Standard provided public constructors
    public NumbersFaceDetect(final UAN uan, final UniversalActor.State parent) {
        this(uan,null,parent);
    } // end constructor

    public NumbersFaceDetect(final UAL ual, final UniversalActor.State parent) {
        this(null,ual,parent);
    } // end constructor

    public NumbersFaceDetect(final UniversalActor.State parent) {
        this(null,null,parent);
    } // end constructor

    public NumbersFaceDetect(){
        super();
    }

    // Custom public constructors
    public NumbersFaceDetect(UAN uan, UAL ual, Object parent) {

        // Null or State parents create the actor here or remotely. An ActorReference parent is
        // handled further down, and any other parent type leaves the object without state.
        if ((parent instanceof UniversalActor.State) || (parent == null)) {
            UniversalActor.State parentState;

            if(parent != null){
                parentState = (UniversalActor.State) parent;
            } else {
                parentState = null;
            }

            // No ual, or a ual at this theater's location, keeps the state local.
            if((ual == null) || ual.getLocation().equals(ServiceFactory.getTheater().getLocation())){

                NumbersFaceDetect.State state;
                state = new NumbersFaceDetect.State(uan,ual);
                muteGC();
                if(parentState == null) {
                       state.getActorMemory().getInverseList().putInverseReference("rmsp://me");
                } else {
                    if(parentState instanceof UniversalActor.State){
                        // Links parent and child: the parent's forward list gains the child's uan,
                        // ual or state ual, in that order of preference. The child's inverse list
                        // gains the parent's uan or ual string.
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
                state.updateSelf(this);
                ServiceFactory.getNaming().setEntry(state.getUAN(), state.getUAL(), state);
                if(getUAN() != null) ServiceFactory.getNaming().update(state.getUAN(), state.getUAL());

            } else {

                WeakReference parentReference;
                // Only a parent with a ual yields a weak reference for createRemotely; otherwise
                // null is sent.
                if((parentState != null) && (parentState.getUAL() != null)) parentReference = new WeakReference(parentState.getUAN(),parentState.getUAL());
                else parentReference = null;

                if(parentState != null){
                    if(uan != null) parentState.getActorMemory().getForwardList().putReference(uan);
                    else if(ual != null) parentState.getActorMemory().getForwardList().putReference(ual);
                    setSource(parentState.getUAN(), parentState.getUAL());
                    activateGC();
                }
                // This fully qualified class name is what the remote side instantiates, so it must
                // track this class's package and name.
                createRemotely(uan,ual,"examples.offloadDebugApp.NumbersFaceDetect",parentReference);
            }

        } else {

            if (parent instanceof ActorReference) {
                ActorReference parentActorReference = (ActorReference) parent;
                NumbersFaceDetect.State state;

                state = new NumbersFaceDetect.State(uan,ual);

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




    // Sends itself an empty "construct" message and returns this for chaining. State.construct
    // does nothing when it runs.
    public UniversalActor construct () {
        Object[] argVector = {
        };
        send(new Message(this, this, "construct", argVector, null,null));
        return this;
    } //end constructor

    // Carries the actor's behaviour; process looks up these methods by name and invokes them
    // reflectively.
    public class State extends UniversalActor.State {


            // the self actor ref holds the local reference used to refer to self
            // in messages sent by this actor.

        public NumbersFaceDetect self;



        /**
         * Gives the state its own self handle sharing this actor's uan and ual; it is the sender
         * of every message act and preAct queue.
         */
        @Override
        public void updateSelf(ActorReference selfRef) {
            ((NumbersFaceDetect) selfRef).setUAL(getUAL());
            ((NumbersFaceDetect) selfRef).setUAN(getUAN());

            self = new NumbersFaceDetect(false, getUAL());
            self.setUAN(getUAN());
            self.setUAL(getUAL());
            self.activateGC();
        }

        // drop the initial local reference, then start act
        public void preAct(String[] args) {
            // Removes a single count of the inverse entry that parentless construction added.
            getActorMemory().getInverseList().removeInverseReference("rmsp://me", 1);
            Object[] argVector = { args };
            self.send(new Message(self, self, "act", argVector, null, null, false));
        }

        public State() {
            this(null,null);
        }

        public State(UAN uan, UAL ual) {
            super(uan,ual);
            // These registrations make the public methods visible to getMatches.
            addClassName("examples.offloadDebugApp.NumbersFaceDetect$State");
            addMethodsForClasses();
        }


        public void construct () {
        } //end constructor

        /**
         * Candidates are methods with the message's name and the same parameter count. The first
         * successful call sends the queued messages and resolves continuations. A
         * CurrentContinuationException cause sends the queued messages and returns. An exception
         * from the invoked method ends the search with that cause recorded. Other failures fall
         * through to the next candidate, and exhausting them leads to the diagnostic below.
         */
        public void process(Message message) {
            Method[] methods = getMatches(message.getMethodName());
            Object _continuation = null;
            Exception exception = null;

            if (methods != null) {
                // Skipping activateArgsGC for die leaves that message's arguments untouched.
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
                        // Reached for reflection failures such as an argument type mismatch, which
                        // lets an overload with matching types still be tried.
                        continue;
                    }
                    
                    sendGeneratedMessages();
                    currentMessage.resolveContinuations(_continuation);
                    return;
                }
            }

            // Only reached when no candidate completed, either because none matched or because one
            // threw.
            System.err.println("Message processing exception:");
            if (message.getSource() != null)
                System.err.println("\tSent by: "+message.getSource().toString());
            else
                System.err.println("\tSent by: unknown");
            System.err.println("\tReceived by actor: "+toString());
            System.err.println("\tMessage: "+message.toString());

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
         * The argument is ignored; the loop always runs about 4000 ms adding random longs and then
         * discards the sum.
         */
        public void createCompute(String chunkSize ) {
            long deadline = System.currentTimeMillis() + 4000;
            long sum = 0;
            Random r = new Random();


            do {
                 sum += r.nextLong();
              } while (deadline > System.currentTimeMillis());
              return;
        }

        /**
         * Expects args[0] as the mode and args[1] as the child host. Missing entries throw
         * ArrayIndexOutOfBoundsException, which process reports.
         */
        public void act(String[] args ) {

            Random r = new Random();

            int actorCount;
            // Only the exact string "low" gives 4 children; any other mode, including "Low", gives
            // 8.
            if (args[0].equals("low")) {
                actorCount = 4;

            } else {
                 actorCount = 8 ;
            }

            NumbersFaceDetect[] children = new NumbersFaceDetect[actorCount];

            Token joinToken = new Token();

            // A join token resolves only after all messages bound to it have completed.
            joinToken.setJoinDirector();
            for (int i = 0; i < actorCount ; i++) {
                int  RandomNum = r.nextInt(2000);


                // With this State as parent, the constructor links the pair and creates the child
                // remotely, unless args[1]:4040 matches this theater's location.
                children[i] = (NumbersFaceDetect) new NumbersFaceDetect(new UAN("uan://nameserver.example:3030/numsFdchild" + RandomNum),new UAL("rmsp://" + args[1]+":4040/numsFdChildLoc" + RandomNum),this).construct ();

                // The mode string is passed along only to satisfy createCompute's single String
                // parameter; the callee never reads it.
                Object[] computeArgs = { args[0]
                 };

                // joinToken in the last position makes each child's completion count toward the
                // join.
                Message computeMessage = new Message(self, children[i],"createCompute",computeArgs, null, joinToken);
                __messages.add(computeMessage);


            }
            // Registers the join token with this state so it tracks the createCompute messages
            // bound to it.
            addJoinToken(joinToken);
            Object[] printArgs = { "Config mode is " + args[0] + " and #actors is " + actorCount

             };
            // The println waits on joinToken in the fifth position, so it prints, for example,
            // "Config mode is low and #actors is 4" only after every child finishes.
            Message printMessage = new Message(self, standardOutput,"println",printArgs,joinToken, null);
            __messages.add(printMessage);

        } //end act method




    } //end State class

} //end actor class
