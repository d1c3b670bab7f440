/*
 * Provides file and preference helpers for media capture: createCaptureFile makes unique scratch
 * files under the cache directory, getCapturePrefs wraps the fz_capture preferences, and traceLog
 * keeps a rolling text trace in fz_capture_trace while also writing each message to the system
 * log.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Capture scratch files, the capture preference store and a small persisted trace. */
public abstract class CaptureSupport {

    public static final AtomicInteger pendingCopies = new AtomicInteger();

    /** Scratch file for a capture under the app cache dir; {@code video} picks the extension. */
    public static File createCaptureFile(Context context, boolean video) throws IOException {
        File dir = new File(context.getCacheDir(), "fz-capture");
        // Throws only when the directory is missing and cannot be made; an existing directory is
        // reused as is.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("mkdir " + dir);
        }
        // createTempFile inserts a unique part between prefix and suffix, so repeated captures
        // never overwrite each other.
        return File.createTempFile("cap_", video ? ".mp4" : ".jpg", dir);
    }

    /** Store backed by the {@code fz_capture} preferences file. */
    public static capture.CapturePrefs getCapturePrefs(Context context) {
        // The application context is used so the store does not hold on to a caller's activity.
        SharedPreferences sharedPreferences = context.getApplicationContext()
                .getSharedPreferences("fz_capture", Context.MODE_PRIVATE);
        return new capture.CapturePrefs(sharedPreferences);
    }

    /** Appends a timestamped line to the {@code fz_capture_trace} preferences, keeping the last
     *  1500 characters, and logs it. */
    public static void traceLog(Context context, String message) {
        try {
            SharedPreferences p = context.getApplicationContext()
                    .getSharedPreferences("fz_capture_trace", Context.MODE_PRIVATE);
            String trace = p.getString("t", "")
                    + new SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                    .format(new Date()) + " " + message + "\n";
            // Only the tail is kept: 1480 stored characters plus a 40-character line make 1520,
            // and the first 20 are cut, possibly in the middle of an old line.
            if (trace.length() > 1500) {
                trace = trace.substring(trace.length() - 1500);
            }
            p.edit().putString("t", trace).apply();
        } catch (RuntimeException ignored) {
            /* instrumentation only — never disturb the capture */
        }
        // Logging sits after the catch, so the message still reaches the system log when the
        // preference write fails.
        Log.w("FizzCapture", message);
    }
}
