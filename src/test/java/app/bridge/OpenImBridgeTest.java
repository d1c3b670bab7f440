/*
 * Tests OpenImBridge's static IM state in three areas. It covers argument conversion for
 * reflective SDK calls and the session freshness window. It also covers how a finished native
 * early login answers calls that were parked while it ran. resetProcess waits for the bridge
 * executor, then clears the host's process state and the parked callbacks. It sets the fake SDK's
 * latency to zero and calls init again, so each test starts as a fresh process would.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.start.FizzHost;
import open_im_sdk.Open_im_sdk;

@RunWith(RobolectricTestRunner.class)
public class OpenImBridgeTest {
    /** A new process's IM state (statics outlive a Robolectric test), on this test's application. */
    public static void resetProcess() throws Exception {
        // Blocks until an empty task has run on the executor, then sleeps 50 ms before state is
        // cleared.
        OpenImBridge.executor.submit(() -> { }).get();
        Thread.sleep(50);
        FizzHost.resetProcessState();
        OpenImBridge.pendingCallbacks.clear();
        Open_im_sdk.latencyMs = 0;
        OpenImBridge.init(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        resetProcess();
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
        // convertArg is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method m = OpenImBridge.class.getDeclaredMethod("convertArg", Object.class, Class.class);
        m.setAccessible(true);
        try {
            return m.invoke(null, value, type);
        } catch (InvocationTargetException e) {
            // Unwraps InvocationTargetException so that tests see the real NumberFormatException
            // or IllegalArgumentException.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void convertArgNarrowsParsesAndDefaults() throws Exception {
        // Null becomes "" for String, 0 for numbers and false for boolean. 3.9 is truncated to 3,
        // strings are parsed ("TRUE" ignoring case), and a non-zero number such as 2 is true.
        assertEquals("", convert(null, String.class));
        assertEquals("5", convert(5, String.class));
        assertEquals(3, convert(3.9, int.class));
        assertEquals(12L, convert("12", long.class));
        assertEquals(0L, convert(null, long.class));
        assertEquals(2.5, convert("2.5", double.class));
        assertEquals(true, convert("TRUE", boolean.class));
        assertEquals(true, convert(2, boolean.class));
        assertEquals(false, convert(0, boolean.class));
        assertEquals(false, convert(null, boolean.class));
        try {
            convert("x", int.class);
            fail();
        } catch (NumberFormatException expected) {
        }
        try {
            // float is not a supported target and is refused with IllegalArgumentException.
            convert(1, float.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sessionIsFreshAfterALoginOrARetryAtLeast3sOld() {
        long now = System.currentTimeMillis();
        OpenImBridge.lastLoginTime = now;
        // A login at now makes a time 10 ms earlier fresh.
        assertTrue(OpenImBridge.isSessionFresh(now - 10));
        OpenImBridge.lastLoginTime = now - 10_000;
        OpenImBridge.lastRetryTime = now - 1_000;
        // With the login 10 s ago, a retry only counts once it is at least 3 s old. A retry 1 s
        // ago leaves now−5 s stale. A retry 3.1 s ago makes now−5 s fresh but not now−3 s, which
        // comes after that retry.
        assertFalse(OpenImBridge.isSessionFresh(now - 5_000));
        OpenImBridge.lastRetryTime = now - 3_100;
        assertTrue(OpenImBridge.isSessionFresh(now - 5_000));
        assertFalse(OpenImBridge.isSessionFresh(now - 3_000));
    }

    static final class Recorder implements ResultCallback {
        final List<String> got = new ArrayList<>();

        @Override
        public void onSuccess(String data) {
            got.add("ok " + data);
        }

        @Override
        public void onError(int errCode, String errMsg) {
            got.add(errCode + " " + errMsg);
        }
    }

    @Test
    public void onLoginResultAnswersEveryParkedCallOnceEitherWay() {
        Recorder a = new Recorder(), b = new Recorder();
        // Starts from loginState 0 with two callbacks parked.
        OpenImBridge.loginState = 0;
        OpenImBridge.pendingCallbacks.add(a);
        OpenImBridge.pendingCallbacks.add(b);
        OpenImBridge.onLoginResult("u1", true);
        // Even on success, the parked calls get error 10102, saying the native early login already
        // logged in. Each callback is answered exactly once, and the list is emptied.
        assertEquals(List.of("10102 already logged in (native early login)"), a.got);
        assertEquals(a.got, b.got);
        assertEquals("u1", OpenImBridge.currentUserId);
        assertEquals(1, (int) OpenImBridge.loginState);
        assertTrue(OpenImBridge.pendingCallbacks.isEmpty());

        OpenImBridge.currentUserId = null;
        Recorder c = new Recorder();
        OpenImBridge.pendingCallbacks.add(c);
        OpenImBridge.onLoginResult("u1", false);
        // On failure each parked call gets 10000 asking for a retry, currentUserId stays null and
        // loginState becomes 2.
        assertEquals(List.of("10000 native early login failed, retry"), c.got);
        assertNull(OpenImBridge.currentUserId);
        assertEquals(2, (int) OpenImBridge.loginState);
    }
}
