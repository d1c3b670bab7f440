/*
 * The ROM family, for vendor settings pages, and a start of an activity that reports whether
 * anything handled it.
 */
package launcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

public final class RomUtils {
    private RomUtils() {
    }

    /** "xiaomi" for Xiaomi, Redmi and POCO, "vivo" for vivo and iQOO, else "other". */
    public static String getRom() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        switch (maker) {
            case "xiaomi":
            case "redmi":
            case "poco":
                return "xiaomi";
            case "vivo":
            case "iqoo":
                return "vivo";
            default:
                return "other";
        }
    }

    /** Starts the intent as a new task; false when nothing handles it. */
    public static boolean tryStartActivity(Context ctx, Intent intent) {
        try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
