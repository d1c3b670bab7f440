package app.bridge;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** The page's file-chooser callback, settled at most once; each settle's summary goes to the logger. */
public final class PendingResult {
    private final ValueCallback<Uri[]> callback;
    private final Consumer<Object> logger;
    private final AtomicBoolean settled = new AtomicBoolean();

    public PendingResult(ValueCallback<Uri[]> callback, Consumer<Object> logger) {
        this.callback = callback;
        this.logger = logger;
    }

    public void settle(String summary, Uri[] uris) {
        if (!settled.compareAndSet(false, true)) return;
        logger.accept(summary);
        callback.onReceiveValue(uris);
    }
}
