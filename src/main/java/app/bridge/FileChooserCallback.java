/*
 * Receives the Uri array picked in a WebView chooser and settles the PendingResult with it, plus a
 * short summary: "null", or "uris=" followed by the count.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.ValueCallback;

public final class FileChooserCallback implements ValueCallback {
    public final PendingResult handler;

    public FileChooserCallback(PendingResult handler) {
        this.handler = handler;
    }

    @Override
    public final void onReceiveValue(Object result) {
        Uri[] uris = (Uri[]) result;
        handler.settle(uris == null ? "null" : "uris=" + uris.length, uris);
    }
}
