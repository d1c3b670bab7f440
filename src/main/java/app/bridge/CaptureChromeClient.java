package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import capture.CapturePrefs;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.DeferredTask;
import com.getcapacitor.ActivityResultHandler;
import com.getcapacitor.util.PermissionHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import support.CaptureEntry;

/**
 * The WebView chooser: a photo or video capture request is recorded as "pending." before the
 * camera runs, so a capture outlives the app being killed; every other request stays Capacitor's.
 */
public class CaptureChromeClient extends BridgeWebChromeClient {

    private final Bridge bridge;
    private final ActivityResultLauncher<Intent> cameraLauncher;
    /** The live page callback of the running capture; null after the activity was re-created. */
    private ActivityResultHandler pending;

    public CaptureChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        // Registered in the same order on every start, so a result for a killed activity reaches
        // the new instance's onCaptureResult.
        cameraLauncher = bridge.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onCaptureResult);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams params) {
        List<String> types = Arrays.asList(params.getAcceptTypes());
        boolean video = params.isCaptureEnabled() && types.contains("video/*");
        boolean photo = params.isCaptureEnabled() && types.contains("image/*");
        Context ctx = bridge.getContext();
        // Without the camera permission Capacitor asks for it and captures on its own.
        boolean cameraAllowed = PermissionHelper.hasPermissions(ctx, new String[] { Manifest.permission.CAMERA })
            || !PermissionHelper.hasDefinedPermission(ctx, Manifest.permission.CAMERA);
        if (!(photo || video) || !cameraAllowed) {
            return super.onShowFileChooser(webView, filePathCallback, params);
        }
        CapturePrefs prefs = CaptureSupport.getCapturePrefs(ctx);
        try {
            File file = CaptureSupport.createCaptureFile(ctx, video);
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
            prefs.store("pending.", new CaptureEntry(video ? "video" : "photo",
                video ? "video/mp4" : "image/jpeg", file.getAbsolutePath(), System.currentTimeMillis()));
            Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pending = new ActivityResultHandler(uri, new FileChooserCallback(
                new PendingResult(filePathCallback, new FileChooserLogger())), 1);
            CaptureSupport.traceLog(ctx, "capture start " + file.getName());
            cameraLauncher.launch(intent);
            return true;
        } catch (Exception e) {
            // No capture file, no FileProvider path or no camera app: Capacitor's chooser instead.
            pending = null;
            prefs.remove("pending.");
            CaptureSupport.traceLog(ctx, "capture not started: " + e);
            return super.onShowFileChooser(webView, filePathCallback, params);
        }
    }

    /** The camera's result: to the live page callback, or kept for peekRestoredCapture. */
    private void onCaptureResult(ActivityResult result) {
        Context ctx = bridge.getContext();
        CapturePrefs prefs = CaptureSupport.getCapturePrefs(ctx);
        ActivityResultHandler live = pending;
        pending = null;
        CaptureSupport.traceLog(ctx, "capture result " + result.getResultCode() + (live != null ? " live" : " restored"));
        if (live != null) {
            prefs.remove("pending.");
            live.deliverCapture(result);
            return;
        }
        CaptureEntry entry = prefs.find("pending.");
        Uri returned = result.getData() != null ? result.getData().getData() : null;
        if (result.getResultCode() != Activity.RESULT_OK) {
            prefs.remove("pending.");
        } else if (entry != null && returned != null) {
            // The camera handed back its own Uri: copy it and report it "restored.".
            prefs.remove("pending.");
            CaptureSupport.pendingCopies.incrementAndGet();
            new Thread(new DeferredTask(ctx, entry, returned, prefs, 2), "fz-capture-copy").start();
        }
        // Otherwise the camera wrote into the pending file, which peekRestoredCapture promotes.
    }
}
