/*
 * The WebView start-up callback of the prewarm flag: marks the outcome in the boot trace.
 */
package app.account;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpResult;

import app.bridge.BootTrace;

public final class StartupTask implements WebViewCompat.WebViewStartUpCallback {
    @Override
    public void onSuccess(WebViewStartUpResult result) {
        BootTrace.markNow("native:webview-startup-done");
    }
}
