/*
 * Makes OpenImBridge's worker thread, named so it shows in traces.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

public final class CoreThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "fz-im-core");
    }
}
