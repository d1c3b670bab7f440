/*
 * Checks how PriorityRunnable treats its integer mode: with mode 1 an exception from the task is
 * logged at error level under the Executor tag instead of escaping, with mode 2 it reaches the
 * caller, and mode 0 runs the task at thread priority 0.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Process;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PriorityRunnableTest {
    @Test
    public void mode1LogsTheFailure_otherModesLetItThrough() {
        Runnable failing = () -> {
            throw new IllegalStateException("boom");
        };
        // Clearing the shadow log first makes index 0 the entry from this run.
        ShadowLog.clear();
        new PriorityRunnable(failing, 1).run();
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Executor").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("boom", item.throwable.getMessage());
        assertThrows(IllegalStateException.class, () -> new PriorityRunnable(failing, 2).run());
    }

    @Test
    public void mode0RunsAtDefaultPriority() {
        // Priority 10 is set first so that a reading of 0 inside the task shows mode 0 changed it.
        Process.setThreadPriority(10);
        int[] seen = new int[1];
        new PriorityRunnable(() -> seen[0] = Process.getThreadPriority(Process.myTid()), 0).run();
        assertEquals(0, seen[0]);
    }
}
