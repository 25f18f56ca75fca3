/*
 * Stand-in for the device start of PingReader: Robolectric stands in for the Android device.
 * Arguments: a folder of this machine, then PingReader's own arguments. The folder's files are
 * copied into external storage under the first of PingReader's arguments, the echo agent stand-in
 * is made under the second, and PingReader.main runs with them and the -Duan given; the start
 * returns once no message is left to process.
 */
package examples.ping;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import salsa.language.RunTime;
import salsa.naming.UAN;

@RunWith(RobolectricTestRunner.class)
public class PingStart {

    public static void main(String[] args) {
        // JUnit makes the instance inside Robolectric's sandbox, so the arguments go as a property.
        System.setProperty("ping.start", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(PingStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        String[] args = System.getProperty("ping.start").split("\n");
        String[] pingArgs = Arrays.copyOfRange(args, 1, args.length);
        if (pingArgs.length > 0) {
            File virusFolder = new File(Environment.getExternalStorageDirectory(), pingArgs[0]);
            virusFolder.mkdirs();
            for (File file : new File(args[0]).listFiles(File::isFile)) {
                Files.copy(file.toPath(), new File(virusFolder, file.getName()).toPath());
            }
        }
        if (pingArgs.length > 1) new EchoAgent(new UAN(pingArgs[1]));
        PingReader.main(pingArgs);
        RunTime.awaitIdle();
    }
}
