/*
 * Drives the FizzMediaStore plugin through FizzHost and checks what it inserts into MediaStore by
 * reading the last insert statement recorded by Robolectric's content resolver shadow. Saves take
 * either base64 data or a url; url saves are served by a JDK HttpServer on a loopback port,
 * stopped after each test. The checks cover the display name built from fileName and MIME type,
 * the relative path per media kind, MIME normalization, the url scheme check and the download size
 * cap.
 */
package cc.welvalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.provider.MediaStore;

import app.start.FizzHost;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class FizzMediaStorePluginTest {
    /**
     * Base64 payload saved as image data with mimeType image/png.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private FizzHost host;
    /**
     * Created only by the url test; stopServer stops it when set.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        host = FizzHost.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Returns the values of the most recent insert into the content resolver, which is the row the
     * last save wrote.
     */
    private ContentValues lastRow() {
        List<ShadowContentResolver.InsertStatement> rows =
                shadowOf(FizzHost.app().getContentResolver()).getInsertStatements();
        return rows.get(rows.size() - 1).getContentValues();
    }

    private JSONObject save(String method, String options) {
        return host.call("FizzMediaStore", method, options);
    }

    @Test
    public void imageFromDataIsSavedUnderItsName() throws Exception {
        // Options use org.json's lenient syntax with unquoted keys and single-quoted strings.
        JSONObject r = save("saveImage", "{data:'" + PNG + "', mimeType:'image/png', fileName:'a'}");
        assertTrue(r.getJSONObject("data").getString("uri").startsWith("content://media/"));
        // A bare fileName gets its extension from the MIME type, and images go under
        // Pictures/WelvaLia.
        assertEquals("a.png", lastRow().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/WelvaLia", lastRow().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    }

    @Test
    public void urlSaveDownloadsOverHttpWithinTheCap() throws Exception {
        // A url with an ftp scheme is refused with BAD_URL.
        assertEquals("BAD_URL", save("saveImage", "{url:'ftp://x'}").getJSONObject("error").getString("code"));
        // Port 0 lets the OS pick a free loopback port, read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/small.gif", ex -> {
            ex.getResponseHeaders().add("Content-Type", "image/gif");
            // Declares exactly the 3 bytes it writes, with a gif content type; the saved name ends
            // in .gif to match.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write(new byte[] {'G', 'I', 'F'});
            ex.close();
        });
        server.createContext("/big", ex -> {
            // Declares a 60 MiB body without sending it; the save fails with TOO_LARGE, so the cap
            // lies below that length.
            ex.sendResponseHeaders(200, 60L * 1024 * 1024);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONObject r = save("saveImage", "{url:'" + base + "/small.gif', fileName:'s'}");
        assertTrue(r.getJSONObject("data").has("uri"));
        assertEquals("s.gif", lastRow().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("TOO_LARGE", save("saveImage", "{url:'" + base + "/big'}").getJSONObject("error").getString("code"));
    }

    @Test
    public void mimeIsNormalizedAndAKnownExtensionIsKept() throws Exception {
        // The MIME type is lowercased and its parameters dropped; clip.MKV keeps its name because
        // .mkv is accepted as a video extension.
        save("saveVideo", "{data:'AAAA', mimeType:'Video/QuickTime; x=1', fileName:'clip.MKV'}");
        assertEquals("clip.MKV", lastRow().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/quicktime", lastRow().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Movies/WelvaLia", lastRow().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // With no MIME type given, .png is not accepted for a video and .mp4 is appended to the
        // name.
        save("saveVideo", "{data:'AAAA', fileName:'v.png'}");
        assertEquals("v.png.mp4", lastRow().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // HEIC is stored as JPEG: both the name's extension and the stored MIME type become jpeg.
        save("saveImage", "{data:'AAAA', mimeType:'image/heic', fileName:'b'}");
        assertEquals("b.jpg", lastRow().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", lastRow().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }
}
