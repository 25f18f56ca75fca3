/*
 * Starts a main class in a separate JVM and collects what it prints on standard output and
 * standard error in memory. The command puts the -D options first, then "-cp target/classes" and
 * the class, then the program arguments. Two reader threads start draining the child's streams as
 * soon as it starts. The standard output reader also records the delay until the first byte
 * arrives. Call await() before out() or err(), because only its joins guarantee that all the text
 * has been copied.
 */
package examples;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a main as the README does, java -cp target/classes, and keeps what it prints. */
public class Launch {

    private final Process process;
    /**
     * Field initializers run before the constructor body, so this moment comes before the process
     * starts and the measured delay includes JVM start-up.
     */
    private final long started = System.currentTimeMillis();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final Thread outReader;
    private final Thread errReader;
    /**
     * Written by the reader thread and readable from the test thread. It stays -1 if standard
     * output closes without a single byte.
     */
    private volatile long firstOutputMillis = -1;

    /** properties are -D options, such as "-Duan=uan://localhost:3030/root". */
    public Launch(String mainClass, List<String> properties, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        // Uses the java binary of the JVM running the tests rather than one found on the path.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(properties);
        // The -D options must come before the class name, since anything after the class reaches
        // main as an argument.
        command.addAll(Arrays.asList("-cp", "target/classes", mainClass));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).start();
        // Both streams are drained at once, so a chatty child cannot fill a pipe buffer, block,
        // and then miss the 60-second wait.
        outReader = copy(process.getInputStream(), out, true);
        errReader = copy(process.getErrorStream(), err, false);
    }

    private Thread copy(InputStream from, ByteArrayOutputStream to, boolean timed) {
        Thread reader = new Thread(() -> {
            try {
                // The first byte is read on its own so the timestamp is taken when output really
                // begins. transferTo then copies the rest until end of stream.
                int first = from.read();
                if (first == -1) return;
                if (timed) firstOutputMillis = System.currentTimeMillis() - started;
                to.write(first);
                from.transferTo(to);
            } catch (IOException ignored) {
            }
        });
        reader.start();
        return reader;
    }

    /** Waits for the process to end by itself. */
    public Launch await() throws InterruptedException {
        // A false result from waitFor means the 60 seconds ran out, and the test fails here.
        assertTrue("the process did not end by itself", process.waitFor(60, TimeUnit.SECONDS));
        outReader.join();
        errReader.join();
        return this;
    }

    public String out() {
        // Decodes the collected bytes with the platform default charset.
        return out.toString();
    }

    public String err() {
        return err.toString();
    }

    /** Milliseconds from the start until the first byte on standard output. */
    public long firstOutputMillis() {
        return firstOutputMillis;
    }
}
