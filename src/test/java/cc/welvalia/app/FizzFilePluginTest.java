/*
 * Tests the FizzFile plugin's remote file opening against a local HTTPS server that serves files
 * from a temporary directory, and its handling of capture files kept in capture prefs. The server
 * starts once per class with a 200 KiB abc.pdf, and tests add files, redirects, declared lengths
 * and slow responses as needed. setUp resets the pending copy counter and clean removes pending.
 * and restored. entries so tests do not see each other's captures.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;


import app.bridge.CaptureSupport;
import app.start.FizzHost;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubHttpsServer;
import support.CaptureEntry;

@RunWith(RobolectricTestRunner.class)
public class FizzFilePluginTest {
    /**
     * Base URL the plugin accepts; a plain http URL or a redirect to another host is refused below
     * as UNTRUSTED.
     */
    private static final String OBJ = "https://object.app-host.example/object/";
    private static StubHttpsServer server;
    private FizzHost host;

    @BeforeClass
    public static void serve() throws Exception {
        File root = Files.createTempDirectory("fz-files").toFile();
        new File(root, "object").mkdirs();
        Files.write(new File(root, "object/abc.pdf").toPath(), new byte[200 * 1024]);
        server = StubHttpsServer.start(root);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void setUp() {
        host = FizzHost.start();
        CaptureSupport.pendingCopies.set(0);
    }

    @After
    public void clean() {
        CaptureSupport.getCapturePrefs(FizzHost.app()).remove("pending.");
        CaptureSupport.getCapturePrefs(FizzHost.app()).remove("restored.");
    }

    private JSONObject open(String url, String name) {
        return host.call("FizzFile", "openRemoteFile", "{id:'d1', url:'" + url + "', fileName:'" + name + "'}");
    }

    /**
     * Idles the host in 20 ms steps until an answer with this callbackId shows up, with no time
     * limit.
     */
    private JSONObject answerTo(String callbackId) {
        while (true) {
            host.idle(20);
            for (JSONObject a : host.received()) if (callbackId.equals(a.optString("callbackId"))) return a;
        }
    }

    /**
     * Reduces an answer to OK or its error code, so refusals compare as short strings.
     */
    private static String code(JSONObject answer) {
        return answer.optBoolean("success") ? "OK" : answer.optJSONObject("error").optString("code");
    }

    @Test
    public void openRemoteFileDownloadsOpensAndReuses() throws Exception {
        String progress = host.listen("FizzFile", "progress");
        JSONObject r = open(OBJ + "abc.pdf", "report.PDF");
        String path = r.getJSONObject("data").getString("path");
        // The file takes the given name with its upper-case extension and all 200 * 1024 = 204800
        // bytes; the last progress event reports the same count.
        assertTrue(path, path.endsWith("/report.PDF"));
        assertEquals(200 * 1024, new File(path).length());
        JSONObject last = host.events(progress).get(host.events(progress).size() - 1);
        assertEquals(200 * 1024, last.getLong("loaded"));
        Intent view = shadowOf(FizzHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        // Opening the same URL and name again returns the same path without any request to the
        // server.
        server.clearLog();
        assertEquals(path, open(OBJ + "abc.pdf", "report.PDF").getJSONObject("data").getString("path"));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void refusalsAndFailuresAnswerTheirCodes() throws Exception {
        // An apk object is BLOCKED even under a pdf name, a foreign http URL or a redirect off
        // host is UNTRUSTED, a missing object gives HTTP, and a body shorter than its declared
        // length gives DOWNLOAD_FAILED.
        assertEquals("BLOCKED", code(open(OBJ + "tool.apk", "x.pdf")));
        assertEquals("UNTRUSTED", code(open("http://evil.example/a", "a.pdf")));
        server.redirect("/object/away.pdf", "https://evil.example/a.pdf");
        assertEquals("UNTRUSTED", code(open(OBJ + "away.pdf", "a.pdf")));
        assertEquals("HTTP", code(open(OBJ + "missing.pdf", "m.pdf")));
        Files.write(new File(server.root(), "object/short.pdf").toPath(), new byte[1000]);
        server.declareLonger("/object/short.pdf", 500);
        assertEquals("DOWNLOAD_FAILED", code(open(OBJ + "short.pdf", "s.pdf")));
    }

    @Test
    public void redirectAndSizeLimits() throws Exception {
        // Chains r0 to r6 with six redirects; starting at r1 takes five hops and succeeds,
        // starting at r0 takes six and fails, so five hops are allowed.
        for (int i = 0; i < 6; i++) server.redirect("/object/r" + i + ".pdf", "/object/r" + (i + 1) + ".pdf");
        Files.write(new File(server.root(), "object/r6.pdf").toPath(), new byte[10]);
        assertEquals("OK", code(open(OBJ + "r1.pdf", "r.pdf")));
        JSONObject tooMany = open(OBJ + "r0.pdf", "q.pdf");
        assertTrue(tooMany.toString(), tooMany.getJSONObject("error").getString("message").contains("too many redirects"));
        Files.write(new File(server.root(), "object/huge.pdf").toPath(), new byte[10]);
        server.declareLonger("/object/huge.pdf", 500L * 1024 * 1024);
        JSONObject huge = open(OBJ + "huge.pdf", "h.pdf");
        assertTrue(huge.toString(), huge.getJSONObject("error").getString("message").contains("too large"));
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePart() throws Exception {
        Files.write(new File(server.root(), "object/slow.pdf").toPath(), new byte[100 * 1024]);
        server.slow("/object/slow.pdf", 4096, 40);
        String progress = host.listen("FizzFile", "progress");
        String id = host.send("FizzFile", "openRemoteFile", "{id:'s1', url:'" + OBJ + "slow.pdf', fileName:'slow.pdf'}");
        while (host.events(progress).isEmpty()) host.idle(20);
        host.call("FizzFile", "cancel", "{id:'s1'}");
        assertEquals("CANCELLED", code(answerTo(id)));
        File base = FizzHost.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The partial file is fileName plus .part, in a Downloads folder named by the hex hashCode
        // of the URL; after cancel it must be gone.
        assertFalse(new File(base, Integer.toHexString((OBJ + "slow.pdf").hashCode()) + "/slow.pdf.part").exists());
    }

    @Test
    public void twoUrlsUnderOneNameDownloadAtOnceEachIntoItsOwnFile() throws Exception {
        String[] ids = new String[2];
        // Two URLs share the name same.pdf and download together; filling each body with index
        // plus one lets the checks tell the files apart at both ends.
        for (int i = 0; i < 2; i++) {
            byte[] body = new byte[64 * 1024];
            java.util.Arrays.fill(body, (byte) (i + 1));
            Files.write(new File(server.root(), "object/same" + i + ".pdf").toPath(), body);
            server.slow("/object/same" + i + ".pdf", 4096, 20);
            ids[i] = host.send("FizzFile", "openRemoteFile", "{id:'p" + i + "', url:'" + OBJ + "same" + i + ".pdf', fileName:'same.pdf'}");
        }
        for (int i = 0; i < 2; i++) {
            byte[] got = Files.readAllBytes(new File(answerTo(ids[i]).getJSONObject("data").getString("path")).toPath());
            assertEquals(64 * 1024, got.length);
            assertEquals(i + 1, got[0]);
            assertEquals(i + 1, got[got.length - 1]);
        }
    }

    @Test
    public void peekPromotesAnAgedPendingCaptureAndAckDeletesIt() throws Exception {
        File file = CaptureSupport.createCaptureFile(FizzHost.app(), false);
        CaptureSupport.getCapturePrefs(FizzHost.app()).store("pending.",
            new CaptureEntry("photo", "image/jpeg", file.getAbsolutePath(), System.currentTimeMillis()));
        // A pending capture whose file is still empty is not promoted; once it has 3 bytes and is
        // back-dated 4 seconds, peek returns it.
        assertFalse(host.call("FizzFile", "peekRestoredCapture", "{}").getJSONObject("data").has("path"));
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        file.setLastModified(System.currentTimeMillis() - 4000);
        JSONObject data = host.call("FizzFile", "peekRestoredCapture", "{}").getJSONObject("data");
        assertEquals(file.getAbsolutePath(), data.getString("path"));
        assertEquals("photo", data.getString("kind"));
        assertEquals(3, data.getLong("size"));
        host.call("FizzFile", "ackRestoredCapture", "{}");
        assertNull(CaptureSupport.getCapturePrefs(FizzHost.app()).find("restored."));
        assertFalse(file.exists());
    }

    @Test
    public void ackKeepsAFileOutsideTheCaptureFolder() throws Exception {
        // The file sits in a subfolder of fz-capture; ack clears the entry but leaves this file in
        // place.
        File outside = new File(FizzHost.app().getCacheDir(), "fz-capture/sub/x.jpg");
        outside.getParentFile().mkdirs();
        Files.write(outside.toPath(), new byte[] {1});
        CaptureSupport.getCapturePrefs(FizzHost.app()).store("restored.",
            new CaptureEntry("photo", "image/jpeg", outside.getAbsolutePath(), System.currentTimeMillis()));
        host.call("FizzFile", "ackRestoredCapture", "{}");
        assertNull(CaptureSupport.getCapturePrefs(FizzHost.app()).find("restored."));
        assertTrue(outside.exists());
    }

    @Test
    public void applyExtensionFromUrlPathTakesTheObjectsExtension() throws Exception {
        Method m = FizzFilePlugin.class.getDeclaredMethod("applyExtensionFromUrlPath", String.class, String.class);
        m.setAccessible(true);
        // Only URLs under OBJ change the name: another host keeps a.pdf, a matching extension
        // keeps its case, an apk object gives a.apk, no extension strips it, and an unparsable URL
        // leaves the name unchanged.
        assertEquals("a.pdf", m.invoke(null, "https://h/files/x.apk", "a.pdf"));
        assertEquals("a.PDF", m.invoke(null, OBJ + "x.pdf", "a.PDF"));
        assertEquals("a.apk", m.invoke(null, OBJ + "x.apk", "a.pdf"));
        assertEquals("a", m.invoke(null, OBJ + "noext", "a.pdf"));
        assertEquals("a.pdf", m.invoke(null, "::bad url", "a.pdf"));
        // 80 three-byte characters plus .docx make 245 bytes; the result is cut to 200, that is 65
        // characters and the 5-byte .docx.
        String longName = (String) m.invoke(null, OBJ + "x.docx", "\u6587".repeat(80) + ".pdf");
        assertEquals(200, longName.getBytes("UTF-8").length);
        assertTrue(longName.endsWith("\u6587.docx"));
    }
}
