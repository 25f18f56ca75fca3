/*
 * PingReader is an actor that reads the files in a folder under Android external storage and sends
 * each file's text to a remote echo agent, printing progress lines along the way. main builds the
 * actor's identity from the uan, ual and identifier system properties, constructs it, and sends it
 * preAct or act with the command-line arguments. Incoming messages reach the inner State, whose
 * process method picks a same-named method with a matching argument count and invokes it by
 * reflection. Handlers never send directly: they append Messages to __messages, which process
 * flushes after each call, and Tokens make one message wait for another's result.
 */
package examples.ping;

import android.os.Environment;

import gc.WeakReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import salsa.language.ActorReference;
import salsa.language.Message;
import salsa.language.RunTime;
import salsa.language.ServiceFactory;
import salsa.language.Token;
import salsa.language.UniversalActor;
import salsa.language.exceptions.CurrentContinuationException;
import salsa.naming.UAL;
import salsa.naming.UAN;

public class PingReader extends UniversalActor { 
    
    /**
     * The checks run in order: a ual property is refused unless a uan is also given, and an
     * identifier is refused alongside a ual; either conflict prints the values and exits with
     * status 0. With only an identifier, the ual becomes the theater location followed by the
     * identifier.
     */
    public static void main(String[] args) {
        UAN uan = null;
        if (System.getProperty("uan") != null) {
            uan = new UAN(System.getProperty("uan")); 
            ServiceFactory.getTheater();
            RunTime.receivedUniversalActor(); 
        }
        UAL ual = null;
        if (System.getProperty("ual") != null) {
            ual = new UAL(System.getProperty("ual")); 
            if (uan == null) {
                System.err.println("Actor Creation Error:");
                System.err.println("\tuan: "+ uan);
                System.err.println("\tual: "+ ual);
                System.err.println("\tIdentifier: "+ System.getProperty("identifier"));
                System.err.println("\tCannot specify an actor to have a ual at runtime without a uan.");
                System.err.println("\tTo give an actor a specific ual at runtime, use the identifier system property.");
                System.exit(0);
            }
            RunTime.receivedUniversalActor(); 
        }
        if (System.getProperty("identifier") != null) {
            if (ual != null) {
                System.err.println("Actor Creation Error:");
                System.err.println("\tuan: "+ uan);
                System.err.println("\tual: "+ ual);
                System.err.println("\tIdentifier: "+ System.getProperty("identifier"));
                System.err.println("\tCannot specify an identifier and a ual with system properties when creating an actor.");
                System.exit(0);
            }
            ual = new UAL(ServiceFactory.getTheater().getLocation()+System.getProperty("identifier"));
            
        }
        // receivedMessage and finishedProcessingMessage bracket the creation of the actor and its
        // first message.
        RunTime.receivedMessage();
        PingReader firstMessageTarget = (PingReader) new PingReader(uan, ual, null).construct();
        WeakReference reference = new WeakReference(uan,ual); 
        Object[] arguments = new Object[] {args};
        if (ual != null && !ual.getLocation().equals(ServiceFactory.getTheater().getLocation())) {
            firstMessageTarget.send(new Message(reference, reference,"act",arguments, false)); 
        } else {
            firstMessageTarget.send(new Message(reference, reference,"preAct",arguments, false)); 
        }
        RunTime.finishedProcessingMessage(); 
    }

    /**
     * Returns a reference built through the boolean constructor, so no State is created or
     * registered; the boolean argument is not read, and both such constructors pass false upward.
     */
    public static ActorReference getReferenceByName(UAN uan) { 
        return new PingReader(false, uan);
    }
    public static ActorReference getReferenceByName(String uan) {
        return getReferenceByName(new UAN(uan));
    }
    public static ActorReference getReferenceByLocation(UAL ual) { 
        return new PingReader(false, ual);
    }
    public static ActorReference getReferenceByLocation(String ual) {
        return getReferenceByLocation(new UAL(ual));
    }
    public PingReader(boolean placeHolder, UAN uan) { 
        super(false, uan);
    }
    public PingReader(boolean placeHolder, UAL ual) {
        super(false, ual); 
    }
    public PingReader(UAN uan, UniversalActor.State state) { 
        this(uan, null, state);
    }
    public PingReader(UAL ual, UniversalActor.State state) {
        this(null, ual, state); 
    }
    public PingReader(UniversalActor.State state) {
        this(null, null, state); 
    }

    public PingReader() {} 
    public PingReader(UAN uan, UAL ual, Object creator) { 
        // A creator that is neither null, a State nor an ActorReference matches no branch and
        // leaves the actor without a State.
        if (creator instanceof UniversalActor.State || creator == null) {
            UniversalActor.State creatorState = (creator != null)?(UniversalActor.State) creator:null;

            // When the requested location differs from this theater, the State is not built here:
            // the creator's forward list records the new actor's UAN (or else its UAL) and
            // createRemotely is asked to build the class by name at that location.
            if (ual != null && !ual.getLocation().equals(ServiceFactory.getTheater().getLocation())) {
// Initial location does not match current theater location. 
                WeakReference creatorReference = null;
                if (creatorState != null && creatorState.getUAL() != null) {
                    creatorReference = new WeakReference(creatorState.getUAN(), creatorState.getUAL());
                }  

                if (creatorState != null) {
                    if (uan != null) {
                        creatorState.getActorMemory().getForwardList().putReference(uan);
                    } else if (ual != null) {
                        creatorState.getActorMemory().getForwardList().putReference(ual);
                    }
                    setSource(creatorState.getUAN(),creatorState.getUAL()); 
                    activateGC();
                }
                createRemotely(uan, ual, "examples.ping.PingReader", creatorReference);
   
    
            } else {
// Initial location matches current theater location. 
                State newState = new State(uan, ual); 
                // GC is muted while the State is wired up; activateGC runs again only when a
                // creator State exists.
                muteGC();
     
     
                if (creatorState == null) {
                    newState.getActorMemory().getInverseList().putInverseReference("rmsp://me");
                } else if (creatorState instanceof UniversalActor.State) { 
                    setSource(creatorState.getUAN(),creatorState.getUAL());
                    String creatorName = null; 
                    if (creatorState.getUAN() != null) {
                        creatorName = creatorState.getUAN().toString();
                    } else if (creatorState.getUAL() != null) {
                        creatorName = creatorState.getUAL().toString();
                    }
                    if (uan != null) {
                        creatorState.getActorMemory().getForwardList().putReference(uan);
                    } else if (ual != null) {
                        creatorState.getActorMemory().getForwardList().putReference(ual);
                    } else {
                        // With neither a UAN nor a UAL supplied, the creator's forward list
                        // records whatever UAL the new State holds.
                        creatorState.getActorMemory().getForwardList().putReference(newState.getUAL());
                    }
                    if (creatorName != null) {
                        newState.getActorMemory().getInverseList().putInverseReference(creatorName);
                    } 
                    activateGC();
                } 
                // updateSelf has to run before the naming calls, because the getUAN() check below
                // reads the UAN that updateSelf copies onto this reference.
                newState.updateSelf(this);
                ServiceFactory.getNaming().setEntry(newState.getUAN(), newState.getUAL(), newState); 
    
                if (getUAN() != null) {
                    ServiceFactory.getNaming().update(newState.getUAN(),newState.getUAL()); 
                }
    
            }
        } else if (creator instanceof ActorReference) {
            ActorReference creatorRef = (ActorReference) creator;
            State newState = new State(uan, ual);
            muteGC();
            newState.getActorMemory().getInverseList().putInverseReference("rmsp://me");
            if (creatorRef.getUAN() != null) {
                newState.getActorMemory().getInverseList().putInverseReference(creatorRef.getUAN());
            } else if (creatorRef.getUAL() != null) {
                newState.getActorMemory().getInverseList().putInverseReference(creatorRef.getUAL());
            }
            newState.updateSelf(this);
            ServiceFactory.getNaming().setEntry(newState.getUAN(), newState.getUAL(), newState);
            if (getUAN() != null) {
                ServiceFactory.getNaming().update(newState.getUAN(), newState.getUAL());
            }
        }
    }
     
    /**
     * Queues a zero-argument "construct" message, which reaches the empty State.construct, and
     * returns this so main can cast and use the reference at once.
     */
    public UniversalActor construct(){ 

        Object[] arguments = new Object[0];
        send(new Message(this,this,"construct",arguments,null, null));
        return this; 
    }
         
    /**
     * Holds the actor's data and handlers; self is a separate reference to the same actor and is
     * used as sender or target of every generated message.
     */
    public class State extends UniversalActor.State {
        public PingReader self;

        long startTime;
        String inputFile;
        String echoAgentUan;
        /**
         * Copies the State's UAL and UAN onto the outer reference, then builds a fresh self
         * reference with the same identity and enables GC on it.
         */
        public void updateSelf(ActorReference ref) { 
            ((PingReader)ref).setUAL(getUAL());
            ((PingReader)ref).setUAN(getUAN());
            self = new PingReader(false,getUAL()); 
            self.setUAN(getUAN());
            self.setUAL(getUAL());
            self.activateGC();
        }

        public void preAct(String[] args) {
         getActorMemory().getInverseList().removeInverseReference("rmsp://me",1); 
             Object[] arguments = new Object[] {args};
             self.send(new Message(self, self, "act", arguments, null, null, false));
        }

        public void construct() {
    }
    
    public State() { 
        this(null, null);
    }
    
    public State(UAN uan, UAL ual) {  
        super(uan, ual);
        addClassName("examples.ping.PingReader$State");
        
        addMethodsForClasses(); 
    }
    /**
     * Candidates come from getMatches by method name, and those whose parameter count differs from
     * the message's arguments are skipped; for example, an "act" message with one argument can
     * reach only act(String[]).
     */
    public void process(Message msg) {
    Method[] methods = getMatches(msg.getMethodName());
    Object result = null;
    Exception thrown = null;
    if (methods != null) {
        // Argument GC is activated for every message except "die".
        if (!msg.getMethodName().equals("die"))
        activateArgsGC(msg);
        for (int i=0;i<methods.length;i++) { 
        try {
        if ( (methods[i].getParameterTypes()).length
            != msg.getArguments().length)
        { continue;
        }
    
             
            result = methods[i].invoke(this,msg.getArguments()); 

        } catch (Exception e) {
        
            // A handler that throws CurrentContinuationException, as startTime does, has its
            // queued messages sent but its continuations left unresolved here, since it passed its
            // continuation token to one of those messages.
            if (e.getCause() instanceof CurrentContinuationException) { 
                sendGeneratedMessages(); 
         
                return; 
            }
            else if (e instanceof InvocationTargetException) {
                sendGeneratedMessages();
                thrown = (Exception) e.getCause();
                break;
            } else {
                // Exceptions from invoke itself, such as argument types that do not fit, move on
                // to the next candidate.
                continue;
            }
        }
    
        sendGeneratedMessages(); 
    
        
        // A void handler yields null, so its continuations resolve with null.
        currentMessage.resolveContinuations(result);
        
        return;
        } 
    }
        // Reached when no method has the name, none fits the arguments, or a handler threw; the
        // report lists the candidates in the no-fit case.
        System.err.println("Message processing exception:");
        if (msg.getSource() != null)
            System.err.println("\tSent by: "+msg.getSource().toString());
        else
            System.err.println("\tSent by: unknown");
        System.err.println("\tReceived by actor: "+this.toString());
        System.err.println("\tMessage: "+msg.toString());
        if (thrown != null) {
            System.err.println("\tThrew exception: "+thrown);
            thrown.printStackTrace();
        } else if (methods == null) {
            System.err.println("\tNo methods with the same name found.");
        } else {
            System.err.println("\tDid not match any of the following: ");
            for (int i = 0; i < methods.length; i++) {
                System.err.print("\t\tMethod: "+methods[i].getName()+"( ");
                Class[] params = methods[i].getParameterTypes();
                for (int j=0; j<params.length; j++) System.err.print(params[j].getName()+" ");
                System.err.println(")");
            }
        }
    }

                    /**
                     * The "hello" message carries printedToken as its wait token, so it goes to
                     * the echo agent only after the size line has been printed. The size counts
                     * the bytes of echoMsg in the platform default charset.
                     */
                    public void ping(String echoMsg, String echoAgentUan) {

        // remote actor reference to an Echo Agent actor
        UniversalActor echoReader = (UniversalActor) UniversalActor.getReferenceByName(echoAgentUan);
        Token printedToken = new Token();
            // sending message-1
            Object[] printArguments = new Object[] {"Sending echo message of size " + echoMsg.getBytes().length};
            Message printMessage = new Message(self, standardOutput, "println", printArguments, null,printedToken );
            __messages.add(printMessage);
                        
            // sending message-2
            Object[] helloArguments = new Object[] {echoMsg};
            Message helloMessage = new Message(self, echoReader, "hello", helloArguments, printedToken, null);
            __messages.add(helloMessage);
            
        }
    /**
     * Records the start time and hands this message's continuation token to the println, then
     * throws so process does not resolve the continuation itself; whatever waits on startTime
     * therefore waits until the line has printed.
     */
    public void startTime() {

        startTime = System.currentTimeMillis();
            
            // sending message-1
            Object[] printArguments = new Object[] {"start timimg!"};
            Message printMessage = new Message(self, standardOutput, "println", printArguments, null,currentMessage.getContinuationToken());
            __messages.add(printMessage);
            throw new CurrentContinuationException(); 
    }
       /**
        * Elapsed time is measured from the startTime field, so it depends on startTime having run
        * earlier on this actor.
        */
       public void pong(String echoMsg) {

        long elapsedTimeMillis = System.currentTimeMillis() - startTime;
 
        Token printedToken = new Token();
        
            // sending message-1
            Object[] receivedArguments = new Object[] {"Received ECHO within " + String.valueOf(elapsedTimeMillis)
                                         + " ms. with message: " + echoMsg};
            Message receivedMessage = new Message(self, standardOutput, "println", receivedArguments, null,printedToken );
            __messages.add(receivedMessage);
        
            // sending message-2
            Object[] averageArguments = new Object[] {"Message sending avg time: " + String.valueOf(elapsedTimeMillis / 2) + " ms."};
            // Waits on printedToken, so the average line prints after the received line.
            Message averageMessage = new Message(self, standardOutput, "println", averageArguments, printedToken, null);
            __messages.add(averageMessage);
    }
    /**
     * Lines are joined with no separator, so lines "ab" and "cd" give "abcd"; when the resource is
     * missing, inputFile keeps its old value. "Done reading" is queued in both cases, and none of
     * these printlns waits on another.
     */
    public void read_initial_in(String fileName) {

        try {
            // sending message-1
            Object[] startArguments = new Object[] {"Starting to read"};
            Message startMessage = new Message(self, standardOutput, "println", startArguments, null,null);
            __messages.add(startMessage);
            
            String line;

            // The name is resolved as a resource relative to the PingReader class, not as a path
            // on disk.
            InputStream file = PingReader.class.getResourceAsStream(fileName);
            // a missing resource leaves the reader null
            BufferedReader reader = file == null ? null : new BufferedReader(new InputStreamReader(file));

                   if (reader == null) {
                    // sending message-2 [An extended send operation]
                    Object[] notFoundArguments = new Object[] {"Ping: [ERROR] Can't find the file " + fileName + " in project folder."};
                    Message notFoundMessage = new Message(self, standardOutput, "println", notFoundArguments, null,null);
                    __messages.add(notFoundMessage);
                    System.err.println("[Custom] The file cannot be found");
            } else {
                inputFile = "";
                while ((line = reader.readLine()) != null)
                    inputFile = inputFile + line;

                reader.close();
            }
            
            // sending message-2
            Object[] doneArguments = new Object[] {"Done reading"};
            Message doneMessage = new Message(self, standardOutput, "println", doneArguments, null,null);
            __messages.add(doneMessage);

        } catch (IOException e) {
            // sending message-3 [An extended send operation]
            Object[] errorArguments = new Object[] {"Ping: [ERROR] Can't open the file " + fileName + " for reading."};
            Message errorMessage = new Message(self, standardOutput, "println", errorArguments, null,null);
            __messages.add(errorMessage);
            System.err.println("Ping: [ERROR] Can't open the file " + fileName + " for reading.");
        }
    }

        // Reads each file in virusFolder and pings the echo agent with its contents.
        public void scanVirusFolder(String virusFolder, String echoAgentUan) {

            File storage = Environment.getExternalStorageDirectory();
            File folder = new File(storage, virusFolder);
            // The folder name is joined to the storage root and refused if its canonical path
            // leaves that root, for example a name such as "../x".
            if (!isWithin(storage, folder)) {
                System.err.println("Folder " + virusFolder + " is outside external storage");
                return;
            }
            // listFiles returns null when the path is not a directory or cannot be read.
            File[] fileList = folder.listFiles();
            if (fileList == null) {
                System.err.println("Folder " + virusFolder + " is not a folder in external storage");
                return;
            }

            for (File file : fileList) {
                Token virusContentCallback = new Token();
                Object[] readArguments =  new Object[]{file};
                Message readMessage = new Message(self, self, "readVirusFile", readArguments, null, virusContentCallback);
                __messages.add(readMessage);

                // Message would not be sent before response to the first is received. Thus virusContentCallback is not null
                Object[] pingArguments = new Object[]{virusContentCallback,echoAgentUan};
                Message pingMessage = new Message(self, self, "ping", pingArguments, virusContentCallback, null);
                __messages.add(pingMessage);

            }
        }

        // Sends the contents of every file in virusFolder to the echo agent, one message per file.
        public void scanVirusFolderComplete(String virusFolder, String echoAgentUan, String virusScanUan) {

            UniversalActor echoReader = (UniversalActor) UniversalActor.getReferenceByName(echoAgentUan);
            File storage = Environment.getExternalStorageDirectory();
            File folder = new File(storage, virusFolder);
            if (!isWithin(storage, folder)) {
                System.err.println("Folder " + virusFolder + " is outside external storage");
                return;
            }
            File[] fileList = folder.listFiles();
            if (fileList == null) {
                System.err.println("Folder " + virusFolder + " is not a folder in external storage");
                return;
            }


            for (File file : fileList) {
                // The buffer is sized from the file length in bytes, cast to int.
                int size = (int) file.length();
                char[] buffer = new char[size];
                String virusContent = "";
                //Read File contents into buffer.
                try {
                    FileReader filereader = new FileReader(file);
                    int offset = 0;
                    int numRead = 0;
                    // offset grows by the previous read count before each read, so a final -1 is
                    // never added. A 10-byte file read in one go sets offset to 10, and the next
                    // read asks for 0 characters, returns 0 and ends the loop.
                    do {
                        offset += numRead;
                        numRead = filereader.read(buffer, offset, buffer.length - offset);
                    } while (numRead > 0);
                    filereader.close();
                    // An empty file leaves virusContent as "", so the ping still carries a string
                    // and its size prints as 0.
                    if (offset > 0){
                        virusContent = new String(buffer, 0, offset);
                    }
                } catch (IOException e) {
                    // On a read failure, including a subdirectory that FileReader cannot open,
                    // virusContent stays "" and that empty string is still sent.
                    System.err.println("Exception while reading virus file " + e.toString());
                }

                Token printedToken = new Token();
                // sending message-1
                Object[] printArguments = new Object[]{"Sending echo message of size " + virusContent.getBytes().length};
                Message printMessage = new Message(self, standardOutput, "println", printArguments, null, printedToken );
                __messages.add(printMessage);


                Object[] pingArguments = new Object[]{virusContent, virusScanUan};
                // Waits on printedToken, so each file's size line prints before its ping is sent.
                Message pingMessage = new Message(self, echoReader, "ping", pingArguments, printedToken, null);
                __messages.add(pingMessage);

            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links before the comparison. The prefix ends
         * in a separator so that a sibling such as "/sdcard2" does not count as inside "/sdcard",
         * and the base itself counts as inside. If either path cannot be resolved, the answer is
         * false.
         */
        private boolean isWithin(File base, File target) {
            try {
                String basePath = base.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                return targetPath.equals(basePath) || targetPath.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Reads the file with the same loop as scanVirusFolderComplete; the returned string
         * becomes the message result that process uses to resolve the caller's token, and it is ""
         * when the file is empty or cannot be read.
         */
        public String readVirusFile(File file) {

            int size = (int) file.length();
            char[] buffer = new char[size];
            String virusContent = "";
            //Read File contents into buffer.
            try {
                FileReader filereader = new FileReader(file);
                int offset = 0;
                int numRead = 0;
                do {
                    offset += numRead;
                    numRead = filereader.read(buffer, offset, buffer.length - offset);
                } while (numRead > 0);
                filereader.close();
                if (offset > 0){
                    virusContent = new String(buffer, 0, offset);
                }
            } catch (IOException e) {
                System.err.println("Exception while reading virus file " + e.toString());
            }

            return virusContent;
        }

        /**
         * Expects three arguments: the folder under external storage, the echo agent's UAN and the
         * virus scan UAN. With fewer than three, the index on the first line throws, and the catch
         * queues the usage line instead of the scan.
         */
        public void act(String[] input_array) {

            try {
                UniversalActor echoReader = (UniversalActor) UniversalActor.getReferenceByName(input_array[2]);

                String virusFolder = input_array[0];
                String echoAgentUan = input_array[1];
                String virusScanUan = input_array[2];

                Object[] scanArguments = new Object[]{virusFolder, echoAgentUan, virusScanUan};
                Message scanMessage = new Message(self, self, "scanVirusFolderComplete", scanArguments, null, null);
                __messages.add(scanMessage);

            } catch (Exception ex) {
                // sending message-2
                Object[] usageArguments = new Object[]{"Usage: java examples.ping.Ping <remote_uan of service>"};
                Message usageMessage = new Message(self, standardOutput, "println", usageArguments, null, null);
                __messages.add(usageMessage);

            }
        }




    }
}
