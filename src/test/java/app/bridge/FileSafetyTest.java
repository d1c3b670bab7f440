package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FileSafetyTest {

    @Test
    public void originIsNormalizedOrRefused() {
        assertEquals("https://object.app-host.example", FileSafety.normalizeHttpOrigin("HTTPS://Object.App-Host.example:443/a?b"));
        assertEquals("http://h:8080", FileSafety.normalizeHttpOrigin("http://h:8080/"));
        assertEquals("http://h", FileSafety.normalizeHttpOrigin("http://u@h:80"));
        assertNull(FileSafety.normalizeHttpOrigin("ftp://h/a"));
        assertNull(FileSafety.normalizeHttpOrigin("https:///a"));
        assertNull(FileSafety.normalizeHttpOrigin("https://h/a b\\c"));
    }

    @Test
    public void fileNamesAreCleanedAndCut() {
        assertEquals(".._.._etc_passwd", FileSafety.sanitizeFileName("../../etc/passwd", "f"));
        assertEquals("a_b_.txt", FileSafety.sanitizeFileName(" a:b?\u0007.txt. ", "f"));
        assertEquals("f", FileSafety.sanitizeFileName("..", "f"));
        assertEquals("f", FileSafety.sanitizeFileName(null, "f"));
        String cut = FileSafety.sanitizeFileName("\u6587".repeat(100) + ".pdf", "f");
        assertTrue(cut.getBytes(StandardCharsets.UTF_8).length <= 200);
        assertTrue(cut.endsWith("\u6587.pdf"));
    }

    @Test
    public void extensionsAndExecutables() {
        assertArrayEquals(new String[] {"a.tar", ".gz"}, FileSafety.splitExtension("a.tar.gz"));
        assertArrayEquals(new String[] {".profile", ""}, FileSafety.splitExtension(".profile"));
        assertArrayEquals(new String[] {"a", ""}, FileSafety.splitExtension("a"));
        assertTrue(FileSafety.hasExecutableExtension("Setup.APK"));
        assertFalse(FileSafety.hasExecutableExtension("apk.pdf"));
        assertTrue(FileSafety.isExecutableMimeType("application/vnd.android.package-archive"));
        assertFalse(FileSafety.isExecutableMimeType("application/pdf"));
    }
}
