/*
 * Keeps boot-time state shared with WebBootBridge: the flag string, the painted listener and the
 * optional log file.
 */
package app.bridge;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/// Boot milestone marks: each one is logged and, once a log file is set, handed to a
/// background writer as a `name epochMs` line.
public abstract class BootTrace {

    public static File logFile;

    /**
     * Space-separated name=value tokens; when empty, every isFlagSet call returns false.
     */
    public static String flags = "";

    // Run when the web side reports "web:boot-painted".
    public static volatile FirstPaintReporter paintedListener;

    /**
     * One writer thread, so file lines are queued in the order writeMark is called.
     */
    public static final ExecutorService logExecutor = Executors.newSingleThreadExecutor();


    /// Whether a boot flag is set: flags are space-separated tokens, "name=1" marks it set.
    public static boolean isFlagSet(String name) {
        // Example: flags "a=1  b=0" splits into a=1 and b=0, so isFlagSet("a") is true and
        // isFlagSet("b") is false.
        String[] tokens = flags.split(" +");
        for (String flag : tokens) {
            if (flag.equals(name.concat("=1"))) {
                return true;
            }
        }
        return false;
    }

    public static void markNow(String name) {
        writeMark(name, System.currentTimeMillis());
    }

    public static void writeMark(String name, long at) {
        Log.i("AppBoot", name + " " + at);

        // Marks made before the log file is set only reach logcat.
        var file = logFile;
        // Reading logFile once keeps the check and the queued task on the same file.
        if (file != null) {
            var line = name + " " + at + "\n";
            logExecutor.execute(() -> appendLine(file, line));
        }
    }

    // Appends one line to the log file; a failed write only loses that mark.
    static void appendLine(File file, String line) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("AppBoot", "mark not written", e);
        }
    }
}
