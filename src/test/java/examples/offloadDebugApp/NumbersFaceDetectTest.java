/*
 * Runs NumbersFaceDetect in its own JVM through Launch, with a mode and a host as arguments. In
 * low mode on localhost the run prints a count of 4. In high mode with another host it prints 8
 * and must leave standard error empty. A missing host is reported on standard error. The
 * start-option cases match those of NumbersDebug2Test, but here standard error is checked only
 * with contains.
 */
package examples.offloadDebugApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import examples.Launch;

import java.util.List;

import org.junit.Test;

public class NumbersFaceDetectTest {

    private static final String MAIN = "examples.offloadDebugApp.NumbersFaceDetect";
    private static final String LINE = "Config mode is low and #actors is 4\n";

    @Test
    public void lowModePrintsOnceItsFourChildrenAreDone() throws Exception {
        Launch run = new Launch(MAIN, List.of(), "low", "localhost").await();
        assertEquals(LINE, run.out());
        // The delay must be at least 4000 ms. JVM start-up counts toward it, so this is only a
        // lower bound.
        assertTrue("printed after " + run.firstOutputMillis() + " ms", run.firstOutputMillis() >= 4000);
    }

    @Test
    public void highModeBuildsEightChildrenOnARemoteTheater() throws Exception {
        Launch run = new Launch(MAIN, List.of(), "high", "cloud.example").await();
        assertEquals("Config mode is high and #actors is 8\n", run.out());
        // Building on a host other than localhost must produce no error output at all.
        assertEquals("", run.err());
    }

    @Test
    public void missingHostIsReportedThroughProcess() throws Exception {
        // Only the mode is given. Reading the absent host shows up as an
        // ArrayIndexOutOfBoundsException on standard error, with nothing on standard output.
        Launch run = new Launch(MAIN, List.of(), "low").await();
        assertEquals("", run.out());
        assertTrue(run.err(), run.err().startsWith("Message processing exception:"));
        assertTrue(run.err(), run.err().contains("Threw exception: java.lang.ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void startOptions() throws Exception {
        // The five processes run concurrently, and each await waits only for its own run.
        Launch named = new Launch(MAIN, List.of("-Duan=uan://localhost:3030/root"), "low", "localhost");
        Launch remote = new Launch(MAIN, List.of("-Duan=uan://localhost:3030/far", "-Dual=rmsp://cloud.example:4040/far"),
                "low", "localhost");
        Launch identified = new Launch(MAIN, List.of("-Didentifier=root"), "low", "localhost");
        Launch locatedOnly = new Launch(MAIN, List.of("-Dual=rmsp://cloud.example:4040/far"), "low", "localhost");
        Launch both = new Launch(MAIN, List.of("-Duan=uan://localhost:3030/far", "-Dual=rmsp://cloud.example:4040/far",
                "-Didentifier=root"), "low", "localhost");

        assertEquals(LINE, named.await().out());
        assertEquals(LINE, remote.await().out());
        assertEquals(LINE, identified.await().out());
        assertEquals("", locatedOnly.await().out());
        assertTrue(locatedOnly.err().contains("Cannot specify an actor to have a ual at runtime without a uan."));
        assertEquals("", both.await().out());
        assertTrue(both.err().contains("Cannot specify an identifier and a ual with system properties"));
    }
}
