/*
 * Stateless static helpers for vetting a download's source, name and type. sanitizeFileName and
 * hasExecutableExtension both use splitExtension, so one rule decides what counts as an extension.
 * Invalid input never throws: the origin check returns null and the name cleanup returns the
 * fallback.
 */
package app.bridge;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Origin, file-name and file-type checks shared by the download plugins. */
public final class FileSafety {

    /**
     * Looked up without the dot and after lower-casing, so "App.APK" matches "apk".
     */
    private static final Set<String> EXECUTABLE_EXTENSIONS = new HashSet<>(Arrays.asList(
        "apk", "apks", "apkm", "xapk", "aab", "dex", "jar", "exe", "msi", "com", "bat", "cmd",
        "scr", "ps1", "vbs", "sh"));
    private static final Set<String> EXECUTABLE_MIME_TYPES = new HashSet<>(Arrays.asList(
        "application/vnd.android.package-archive", "application/java-archive",
        "application/x-msdownload", "application/x-msdos-program", "application/x-dosexec",
        "application/x-executable", "application/x-sh"));
    /**
     * A limit in UTF-8 bytes, not characters; a non-ASCII character can take two to four bytes.
     */
    private static final int MAX_NAME_BYTES = 200;

    private FileSafety() { }

    /** scheme://host[:port] lower-cased with the default port dropped; null unless http(s) with a host. */
    public static String normalizeHttpOrigin(String url) {
        if (url == null) return null;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            // Opaque URIs such as mailto have a null host and are rejected here; a malformed URL
            // throws and also gives null.
            if (!("http".equals(scheme) || "https".equals(scheme)) || host == null || host.isEmpty()) {
                return null;
            }
            int port = uri.getPort();
            boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80)
                || ("https".equals(scheme) && port == 443);
            return scheme + "://" + host.toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Path separators and reserved characters become '_', control characters are dropped, the
     * result is trimmed (trailing dots too) and cut to 200 UTF-8 bytes keeping the extension; an
     * empty result gives the fallback.
     */
    public static String sanitizeFileName(String name, String fallback) {
        if (name == null) return fallback;
        StringBuilder sb = new StringBuilder();
        name.codePoints().forEach(cp -> {
            // Control characters are dropped, not replaced.
            if (cp < 0x20 || cp == 0x7f) return;
            sb.appendCodePoint("/\\:*?\"<>|".indexOf(cp) >= 0 ? '_' : cp);
        });
        // Trailing whitespace and dots go, so "report. . " becomes "report".
        String clean = sb.toString().trim().replaceAll("[\\s.]+$", "");
        if (clean.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            String[] parts = splitExtension(clean);
            // An extension over 32 bytes is not kept apart; the whole name is then cut as one
            // base.
            String ext = parts[1].getBytes(StandardCharsets.UTF_8).length <= 32 ? parts[1] : "";
            String base = ext.isEmpty() ? clean : parts[0];
            int[] cps = base.codePoints().toArray();
            int end = cps.length;
            // Whole code points are removed from the end, so a multi-byte character is never
            // split. Example: 250 ASCII characters plus ".pdf" keep 196 characters plus ".pdf".
            while (end > 0 && (new String(cps, 0, end) + ext).getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
                end--;
            }
            // Trims again, because the cut can leave a trailing dot or space.
            clean = new String(cps, 0, end).replaceAll("[\\s.]+$", "") + ext;
        }
        return clean.isEmpty() ? fallback : clean;
    }

    /** {base, ".ext"}; the extension is "" when the name has no dot after its first character. */
    public static String[] splitExtension(String name) {
        int dot = name.lastIndexOf('.');
        // A leading dot (".bashrc") or a final dot ("file.") means no extension.
        if (dot <= 0 || dot == name.length() - 1) return new String[] { name, "" };
        return new String[] { name.substring(0, dot), name.substring(dot) };
    }

    public static boolean hasExecutableExtension(String name) {
        if (name == null) return false;
        String ext = splitExtension(name.trim())[1];
        return !ext.isEmpty() && EXECUTABLE_EXTENSIONS.contains(ext.substring(1).toLowerCase(Locale.ROOT));
    }

    public static boolean isExecutableMimeType(String mime) {
        return mime != null && EXECUTABLE_MIME_TYPES.contains(mime.trim().toLowerCase(Locale.ROOT));
    }
}
