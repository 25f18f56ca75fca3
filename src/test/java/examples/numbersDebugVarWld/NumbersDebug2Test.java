/*
 * Runs NumbersDebug2 in its own JVM through Launch and checks only what the process prints. Its
 * arguments are a count, a millisecond value and a host. The tests cover three things: the printed
 * line and its delay, how a count that is not a number is reported, and which -D start options are
 * accepted or rejected.
 */
package examples.numbersDebugVarWld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import examples.Launch;

import java.util.List;

import org.junit.Test;

public class NumbersDebug2Test {

    private static final String MAIN = "examples.numbersDebugVarWld.NumbersDebug2";
    /**
     * This is the line expected in startOptions, where every run passes "2" as the count.
     */
    private static final String LINE = "Config mode is low and #actors is 2\n";

    @Test
    public void printsOnceEveryChildHasComputedAndEnds() throws Exception {
        Launch run = new Launch(MAIN, List.of(), "3", "1000", "localhost").await();
        assertEquals("Config mode is low and #actors is 3\n", run.out());
        // Only a lower bound is checked. The delay counts from before the JVM starts, so with
        // "1000" a first byte at 1200 ms passes and one at 800 ms fails.
        assertTrue("printed after " + run.firstOutputMillis() + " ms", run.firstOutputMillis() >= 1000);
    }

    @Test
    public void badCountIsReportedThroughProcess() throws Exception {
        // The string "abc" cannot be parsed as the count. The report shows the argument array as
        // act([abc, 500, localhost]): the whole String[] is the single argument, and
        // Message.toString strips the outer brackets from "[[abc, 500, localhost]]".
        Launch run = new Launch(MAIN, List.of(), "abc", "500", "localhost").await();
        assertEquals("", run.out());
        assertTrue(run.err(), run.err().startsWith("Message processing exception:"));
        assertTrue(run.err(), run.err().contains("\tMessage: act([abc, 500, localhost])"));
        assertTrue(run.err(), run.err().contains("Threw exception: java.lang.NumberFormatException"));
    }

    @Test
    public void startOptions() throws Exception {
        // All five processes are launched before any await, so they run at the same time, each in
        // its own JVM.
        Launch named = new Launch(MAIN, List.of("-Duan=uan://localhost:3030/root"), "2", "300", "localhost");
        Launch remote = new Launch(MAIN, List.of("-Duan=uan://localhost:3030/far", "-Dual=rmsp://cloud.example:4040/far"),
                "2", "300", "localhost");
        Launch identified = new Launch(MAIN, List.of("-Didentifier=root"), "2", "300", "localhost");
        Launch locatedOnly = new Launch(MAIN, List.of("-Dual=rmsp://cloud.example:4040/far"), "2", "300", "localhost");
        Launch both = new Launch(MAIN, List.of("-Duan=uan://localhost:3030/far", "-Dual=rmsp://cloud.example:4040/far",
                "-Didentifier=root"), "2", "300", "localhost");

        // Three combinations are accepted: a uan alone, a uan with a ual, and an identifier alone.
        assertEquals(LINE, named.await().out());
        assertEquals(LINE, remote.await().out());
        assertEquals(LINE, identified.await().out());
        // A ual without a uan is rejected when the actor is created, so nothing reaches standard
        // output.
        assertEquals("", locatedOnly.await().out());
        assertTrue(locatedOnly.err().startsWith("Actor Creation Error:"));
        assertTrue(locatedOnly.err().contains("Cannot specify an actor to have a ual at runtime without a uan."));
        // An identifier together with a ual is rejected even when a uan is also given.
        assertEquals("", both.await().out());
        assertTrue(both.err().startsWith("Actor Creation Error:"));
        assertTrue(both.err().contains("Cannot specify an identifier and a ual with system properties"));
    }
}
