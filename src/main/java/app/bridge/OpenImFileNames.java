/*
 * The names this app gives the files it saves in filesDir: a random UUID plus the extension that
 * FizzImSdkPlugin.safeExt allows.
 */
package app.bridge;

import java.util.regex.Pattern;

public final class OpenImFileNames {
    public static final Pattern SAVED_NAME =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(\\.[a-z0-9]{1,10})?");

    private OpenImFileNames() {
    }
}
