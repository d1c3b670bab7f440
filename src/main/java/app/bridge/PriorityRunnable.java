/*
 * Wraps a Runnable and chooses how to run it by an integer mode. Mode 0 first sets the calling
 * thread to priority 0, the default, and leaves it set afterwards. Mode 1 catches any Exception
 * and logs it rather than letting it reach the executor. Other modes run the task plainly, and
 * mode 2 also makes toString delegate to the task.
 */
package app.bridge;

import android.os.Process;

import intents.IntentSignature;

public final class PriorityRunnable implements Runnable {
    public final int mode;
    public final Runnable task;

    public PriorityRunnable(Runnable runnable, int mode) {
        this.mode = mode;
        this.task = runnable;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Process.setThreadPriority(0);
                this.task.run();
                break;
            case 1:
                try {
                    this.task.run();
                    break;
                } catch (Exception e) {
                    IntentSignature.logError("Executor", "Background execution failure.", e);
                    break;
                }
            default:
                this.task.run();
                break;
        }
    }

    @Override
    public String toString() {
        switch (this.mode) {
            case 2:
                return this.task.toString();
            default:
                return super.toString();
        }
    }
}
