/*
 * Tests the WebView file-chooser path that opens the camera. A capture request is recorded as a
 * pending entry in CapturePrefs. The result then either settles the page's callback directly or,
 * if the activity was recreated in the meantime, is copied into app storage. That copy is kept as
 * a restored entry, which the page can ask for through the FizzFile bridge. setUp grants the
 * camera permission, starts the host and clears both prefixes and the copy counter, so earlier
 * tests leave nothing behind.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;


import app.start.FizzHost;

import capture.CapturePrefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import support.CaptureEntry;

@RunWith(RobolectricTestRunner.class)
public class CaptureChromeClientTest {
    private FizzHost host;
    private CapturePrefs prefs;

    @Before
    public void setUp() {
        shadowOf(FizzHost.app()).grantPermissions(Manifest.permission.CAMERA);
        host = FizzHost.start();
        prefs = CaptureSupport.getCapturePrefs(FizzHost.app());
        prefs.remove("pending.");
        prefs.remove("restored.");
        CaptureSupport.pendingCopies.set(0);
    }

    private void choose(String type, ValueCallback<Uri[]> page) {
        WebView webView = host.bridge().getWebView();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {type}; }
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
    }

    @Test
    public void photoRequestIsRecordedThenSettlesThePage() {
        Uri[][] got = new Uri[1][];
        choose("image/*", uris -> got[0] = uris);
        // The pending entry is already written when the chooser opens, before any camera result
        // arrives.
        assertEquals("photo", prefs.find("pending.").kind);
        ShadowActivity.IntentForResult camera = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera reports RESULT_OK with no data Intent, so the page is expected to get the
        // EXTRA_OUTPUT Uri that was handed to the camera.
        shadowOf(host.activity()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Lets posted work run before the callback is checked.
        host.idle(50);
        assertArrayEquals(new Uri[] {out}, got[0]);
        // Settling the page also clears the pending entry.
        assertNull(prefs.find("pending."));
    }

    @Test
    public void resultForARecreatedActivityIsCopiedAndRestored() throws Exception {
        File shot = new File(FizzHost.app().getCacheDir(), "camera.mp4");
        Files.write(shot.toPath(), new byte[] {5, 6, 7});
        choose("video/*", uris -> { });
        // The request code is kept so the result can be dispatched to the recreated activity's
        // registry.
        int requestCode = shadowOf(host.activity()).getNextStartedActivityForResult().requestCode;
        // controller is a private field of the host, read by reflection so the activity can be
        // recreated.
        ActivityController<?> controller = ReflectionHelpers.getField(host, "controller");
        controller.recreate();
        host.activity().getActivityResultRegistry().dispatchResult(requestCode, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(shot)));
        host.idle(50);
        while (CaptureSupport.pendingCopies.get() > 0) host.idle(20);
        CaptureEntry restored = prefs.find("restored.");
        assertNull(prefs.find("pending."));
        assertEquals("video", restored.kind);
        // The restored path holds a copy of the picked file's bytes, not the original file.
        assertArrayEquals(new byte[] {5, 6, 7}, Files.readAllBytes(new File(restored.path).toPath()));
        // The bridge call peekRestoredCapture reports the same path under data.path.
        assertEquals(restored.path, host.call("FizzFile", "peekRestoredCapture", "{}").getJSONObject("data").getString("path"));
    }
}
