/*
 * The Executor that the WebView start-up config runs its background work on: the prewarm
 * thread's ExecutorService.
 */
package app.account;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class ServiceExecutor implements Executor {
    private final ExecutorService service;

    public ServiceExecutor(ExecutorService service) {
        this.service = service;
    }

    @Override
    public void execute(Runnable command) {
        service.execute(command);
    }
}
