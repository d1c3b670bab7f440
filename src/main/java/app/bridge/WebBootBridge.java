/*
 * Gives the web page three JavaScript calls: flags returns BootTrace's raw flag string, mark
 * records a boot milestone through BootTrace.writeMark, and runtime reports the CompatUiHelper
 * runtime name.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

/// Boot bridge exposed to the web page through its {@link JavascriptInterface} methods.

public final class WebBootBridge {

    @JavascriptInterface
    public String flags() {
        return BootTrace.flags;
    }

    // The web side passes the time as a double; it is truncated to a long.
    @JavascriptInterface
    public void mark(String name, double time) {
        BootTrace.writeMark(name, (long) time);
        // Reading the volatile listener once keeps the null check and the run on the same object.
        var painted = BootTrace.paintedListener;
        if (painted != null && "web:boot-painted".equals(name)) {
            painted.run();
        }
    }

    /// The runtime name recorded in CompatUiHelper, or "native" when none is set.
    @JavascriptInterface
    public String runtime() {
        var runtime = CompatUiHelper.runtimeName;
        return runtime != null ? runtime : "native";
    }
}
