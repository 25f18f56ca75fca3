/*
 * Runs PingReader in the test JVM under Robolectric, which supplies the external storage directory
 * that Environment returns. System.out and System.err are redirected into buffers for each test.
 * Before each test, two folders are written to storage and an EchoAgent is registered under ECHO;
 * it answers hello with pong to the sender and ping with pong to the named actor. Each test either
 * calls main or sends messages straight to a PingReader, then calls RunTime.awaitIdle(). That call
 * blocks until every posted message has been processed, so the buffers are complete before any
 * assertion reads them.
 */
package examples.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import salsa.language.Message;
import salsa.language.RunTime;
import salsa.language.Token;
import salsa.naming.UAN;

/**
 * The Robolectric runner is what makes android.os.Environment usable on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PingReaderTest {

    private static final String ECHO = "uan://localhost:3030/echo";
    private static final String PINGER = "uan://localhost:3030/pinger";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private PrintStream systemErr;

    @Before
    public void capture() throws Exception {
        systemOut = System.out;
        systemErr = System.err;
        // Autoflush makes each println land in the buffer at once. Actor output goes through
        // whichever System.out is in place when it prints, so it is captured too.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        File virus = new File(Environment.getExternalStorageDirectory(), "virus");
        virus.mkdirs();
        // The files hold 5 and 6 bytes, which match the "size 5" and "size 6" lines expected
        // later.
        Files.writeString(new File(virus, "a.txt").toPath(), "hello");
        Files.writeString(new File(virus, "b.txt").toPath(), "virus!");
        File wide = new File(Environment.getExternalStorageDirectory(), "wide");
        wide.mkdirs();
        Files.writeString(new File(wide, "c.txt").toPath(), "h\u00e9llo");
        // The constructor registers the agent in the naming service under ECHO, so messages
        // addressed by that uan reach it.
        new EchoAgent(new UAN(ECHO));
    }

    @After
    public void release() {
        System.setOut(systemOut);
        System.setErr(systemErr);
        // The test that sets uan could otherwise leak it into later tests in the same JVM.
        System.clearProperty("uan");
    }

    private static PingReader reader() {
        // The result of construct() is cast back so tests can send messages straight to the
        // reader.
        return (PingReader) new PingReader(new UAN(PINGER), null, null).construct();
    }

    @Test
    public void actSendsEveryFileToTheEchoAgent() {
        System.setProperty("uan", PINGER);
        PingReader.main(new String[] {"virus", ECHO, PINGER});
        RunTime.awaitIdle();
        String printed = out.toString();
        assertTrue(printed, printed.contains("Sending echo message of size 5\n"));
        assertTrue(printed, printed.contains("Sending echo message of size 6\n"));
        // The (?s) flag lets .* cross newlines, so the matched line may sit anywhere in the
        // output.
        assertTrue(printed, printed.matches("(?s).*Received ECHO within \\d+ ms\\. with message: hello\n.*"));
        assertTrue(printed, printed.matches("(?s).*Received ECHO within \\d+ ms\\. with message: virus!\n.*"));
        // With a limit of -1, split keeps trailing empty pieces, so the number of pieces minus one
        // is the exact count of occurrences. Two occurrences means one average line per file.
        assertEquals(printed, 2, printed.split("Message sending avg time: ", -1).length - 1);

        // Each reset leaves only the next run's output in the buffer.
        out.reset();
        PingReader.main(new String[] {"wide", ECHO, PINGER});
        RunTime.awaitIdle();
        printed = out.toString();
        // The wide folder holds a single file, so its send line comes first.
        assertTrue(printed, printed.startsWith("Sending echo message of size 6\n"));
        assertTrue(printed, printed.contains(" with message: h\u00e9llo\n"));

        out.reset();
        // Both bad folders are posted before one shared awaitIdle. "../outside" leaves external
        // storage and "missing" does not exist; both are reported on standard error and nothing is
        // printed.
        PingReader.main(new String[] {"../outside", ECHO, PINGER});
        PingReader.main(new String[] {"missing", ECHO, PINGER});
        RunTime.awaitIdle();
        assertEquals("", out.toString());
        assertTrue(err.toString().contains("Folder ../outside is outside external storage"));
        assertTrue(err.toString().contains("Folder missing is not a folder in external storage\n"));

        // With the third argument missing, the usage line goes to standard output. The buffer was
        // emptied before the bad-folder runs, which printed nothing, so it holds exactly that
        // line.
        PingReader.main(new String[] {"virus", ECHO});
        RunTime.awaitIdle();
        assertEquals("Usage: java examples.ping.Ping <remote_uan of service>\n", out.toString());
    }

    @Test
    public void scanVirusFolderPingsWithEachFilesContents() {
        PingReader reader = reader();
        // The message has no source and no tokens, so it is delivered as soon as it is posted.
        reader.send(new Message(null, reader, "scanVirusFolder", new Object[] {"virus", ECHO}, null, null));
        RunTime.awaitIdle();
        String printed = out.toString();
        assertTrue(printed, printed.contains("Sending echo message of size 5\n"));
        assertTrue(printed, printed.contains("with message: hello\n"));
        assertTrue(printed, printed.contains("with message: virus!\n"));
        assertEquals("", err.toString());

        out.reset();
        reader.send(new Message(null, reader, "scanVirusFolder", new Object[] {"wide", ECHO}, null, null));
        // Both messages go to the same actor and are processed in arrival order. One awaitIdle
        // covers both.
        reader.send(new Message(null, reader, "scanVirusFolder", new Object[] {"missing", ECHO}, null, null));
        RunTime.awaitIdle();
        assertTrue(out.toString(), out.toString().contains(" with message: h\u00e9llo\n"));
        assertEquals("Folder missing is not a folder in external storage\n", err.toString());
    }

    @Test
    public void pingWaitsForStartTimesContinuation() {
        PingReader reader = reader();
        // The token is the continuation of startTime and the wait-for token of ping. The ping
        // message is held until processing startTime resolves it, so "start timimg!" is printed
        // before the send line.
        Token started = new Token();
        reader.send(new Message(null, reader, "startTime", new Object[0], null, started));
        reader.send(new Message(null, reader, "ping", new Object[] {"msg", ECHO}, started, null));
        RunTime.awaitIdle();
        String printed = out.toString();
        assertTrue(printed, printed.startsWith("start timimg!\nSending echo message of size 3\n"));
        // The pattern \d{1,4} limits the reported time to at most 9999 ms.
        assertTrue(printed, printed.matches("(?s).*Received ECHO within \\d{1,4} ms\\. with message: msg\n.*"));
    }

    @Test
    public void readInitialInReadsAResourceBesidePingReader() {
        PingReader reader = reader();
        reader.send(new Message(null, reader, "read_initial_in", new Object[] {"park.txt"}, null, null));
        RunTime.awaitIdle();
        // A file that is found is read between the two lines without any added output and without
        // ERROR on standard error.
        assertEquals("Starting to read\nDone reading\n", out.toString());
        assertFalse(err.toString(), err.toString().contains("ERROR"));

        out.reset();
        reader.send(new Message(null, reader, "read_initial_in", new Object[] {"missing.txt"}, null, null));
        RunTime.awaitIdle();
        // A missing file is reported on standard output, between the start and done lines.
        assertEquals("Starting to read\nPing: [ERROR] Can't find the file missing.txt in project folder.\nDone reading\n",
                out.toString());
    }
}
