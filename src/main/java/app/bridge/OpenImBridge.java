/*
 * Drives the OpenIM SDK from the app: init stores the application context and credential store,
 * initSdk and initNative start the SDK and attach listener proxies, and callNative invokes any
 * static SDK method by name with JSON arguments. Two login paths share state under lock.
 * tryAutoLogin starts an early login on the worker thread and sets loginState to 0, login parks
 * its callback while that runs, and onLoginResult settles the state and answers the parked
 * callbacks. logout resets that state and clears stored data. init must run before initSdk and
 * login, since both read appContext.
 */
package app.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import open_im_sdk.Open_im_sdk;

import open_im_sdk_callback.Base;
import open_im_sdk_callback.OnAdvancedMsgListener;
import open_im_sdk_callback.OnConnListener;
import open_im_sdk_callback.OnConversationListener;
import open_im_sdk_callback.OnCustomBusinessListener;
import open_im_sdk_callback.OnFriendshipListener;
import open_im_sdk_callback.OnGroupListener;
import open_im_sdk_callback.OnUserListener;
import open_im_sdk_callback.SendMsgCallBack;
import open_im_sdk_callback.UploadFileCallback;
import open_im_sdk_callback.UploadLogProgress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.MessageCallback;
import callbacks.BaseCallback;
import handlers.EventHandler;
import handlers.LoginCallback;
import handlers.DeleteUserDatabaseTask;
import core.AppContext;
import util.SecureStore;
import util.StatusCallback;

/**
 * Static host for the OpenIM SDK bindings: initializes the SDK, registers listener proxies and
 * dispatches bridged calls to {@link Open_im_sdk} by method name.
 */
public abstract class OpenImBridge {

    // Single worker thread for SDK login work.
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new CoreThreadFactory());

    // Volatile so that reads outside the lock see the latest value.
    public static volatile String currentUserId;
    /**
     * Set only by initNative, after initSDK succeeds and the listeners are attached.
     */
    public static volatile boolean initialized;
    public static volatile EventHandler sessionListener;
    public static final Object lock = new Object();
    /**
     * Login callbacks parked while an early login runs; guarded by lock and drained by
     * onLoginResult.
     */
    public static final ArrayList<ResultCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Uid of the early login started by tryAutoLogin; login compares against it under lock.
     */
    public static String pendingUserId;
    /**
     * Millisecond timestamps read by isSessionFresh; lastRetryTime is compared against
     * System.currentTimeMillis.
     */
    public static volatile long lastLoginTime = 0;
    public static volatile long lastRetryTime = 0;
    private static final int RETRY_COOLDOWN_MS = 3000;

    // Early-login state: 0 = in flight, 1 = succeeded, 2 = failed.
    public static Integer loginState;

    /**
     * Guarded by the OpenImBridge class lock in initNative, so the network callback is registered
     * at most once.
     */
    public static boolean networkCallbackRegistered = false;
    /**
     * Application context set once by init; null until then, which makes clearCredentials a no-op.
     */
    public static Context appContext;
    // Store holding the uid/tk credentials.
    public static SecureStore secureStore;

    // Static methods of Open_im_sdk by name, built on first use.
    public static HashMap<String, Method> nativeMethods;

    /**
     * Clears the session state, stored credentials, push preferences and notifications, then queues
     * the cleanup tasks; the user-specific and final tasks run only when {@code propagate} is set.
     */
    public static void logout(String userId, boolean propagate) {
        synchronized (lock) {
            // Clearing currentUserId first makes updateBackgroundStatus stop calling the SDK and
            // lets tryAutoLogin start again; under lock, no early login result can set it again.
            currentUserId = null;
            // Resetting under lock means a following login or tryAutoLogin sees no early login in
            // flight, and the result of one still running is dropped by onLoginResult.
            loginState = null;
            pendingUserId = null;
        }
        clearCredentials();
        AppContext.context.getSharedPreferences("fz_push_prefs", Context.MODE_PRIVATE).edit().clear().apply();
        Context context = appContext;
        NotificationManagerCompat.from(context).cancelAll();
        NotificationChannelSetup.reset(context);
        SessionFiles.clear(appContext);
        // The single worker thread runs these tasks in submission order, so ModeTask(4) always
        // precedes the user task and ModeTask(5).
        Executor worker = executor;
        worker.execute(new ModeTask(4));
        if (propagate && userId != null && !userId.isEmpty()) {
            worker.execute(new DeleteUserDatabaseTask(userId));
        }
        if (propagate) {
            worker.execute(new ModeTask(5));
        }
    }

    /**
     * Runs one call from the page (DeferredTask case 5): initSDK, login and logout by their own paths,
     * any other name through callNative; failures reach the callback.
     */
    public static void dispatch(String method, JSONArray args, PluginResultCallback callback, String progressKey) {
        new com.getcapacitor.DeferredTask(method, args, callback, progressKey, 5).run();
    }

    /**
     * Synchronized and idempotent: the first context passed wins, and later calls change nothing.
     */
    public static synchronized void init(Context context) {
        if (appContext == null) appContext = context.getApplicationContext();
        if (secureStore == null) secureStore = new SecureStore(appContext, 3);
    }

    /**
     * Calls the static {@link Open_im_sdk} method named {@code methodName}. Callback parameters are
     * filled with wrappers around {@code resultCallback}; the other parameters are taken in order
     * from {@code jsonArray}. Methods without a Base or SendMsgCallBack parameter report their
     * return value directly.
     */
    public static void callNative(String methodName, JSONArray jsonArray, String callbackId,
                                  ResultCallback resultCallback)
            throws IllegalAccessException, InvocationTargetException {
        // The name-to-method table is built once from public static methods; overloads sharing a
        // name keep only whichever getMethods lists last.
        if (nativeMethods == null) {
            HashMap<String, Method> methods = new HashMap<>();
            for (Method m : Open_im_sdk.class.getMethods()) {
                int mods = m.getModifiers();
                if (Modifier.isStatic(mods)) {
                    methods.put(m.getName(), m);
                }
            }
            nativeMethods = methods;
        }
        Method method = nativeMethods.get(methodName);
        if (method == null) {
            resultCallback.onError(10000,"native bridge: no such method " + methodName);
            return;
        }
        Class<?>[] paramTypes = method.getParameterTypes();
        Object[] params = new Object[paramTypes.length];

        // argIdx advances only for plain parameters, so callback parameters do not use up JSON
        // arguments. Example: for a method taking (Base, String, long) and jsonArray ["op", 5],
        // params become a BaseCallback, "op" and 5L.
        int argIdx = 0;
        // Set when a Base or SendMsgCallBack wrapper will report the result, so the return value
        // is then not reported a second time.
        boolean asyncCompleted = false;
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> type = paramTypes[i];
            if (type == Base.class) {
                params[i] = new BaseCallback(resultCallback);
                asyncCompleted = true;
            } else if (type == SendMsgCallBack.class) {
                params[i] = new MessageCallback(resultCallback, callbackId);
                asyncCompleted = true;
            } else if (type == UploadFileCallback.class) {
                // Upload progress goes to a listener proxy keyed by callbackId; it does not set
                // asyncCompleted, so the return value is still reported.
                params[i] = createListenerProxy(type, callbackId);
            } else if (type == UploadLogProgress.class) {
                params[i] = createListenerProxy(type, callbackId);
            } else {
                // Missing trailing arguments and JSON null both reach convertArg as null and take
                // its defaults.
                Object arg = (argIdx < jsonArray.length()) ? jsonArray.opt(argIdx) : null;
                params[i] = convertArg(arg == JSONObject.NULL ? null : arg, type);
                argIdx++;
            }
        }

        // An exception thrown by the SDK method reaches the caller wrapped in
        // InvocationTargetException, and this method completes no callback then.
        Object methodResult = method.invoke(null, params);
        if (!asyncCompleted) {
            // No callback parameter: the return value is the result.
            resultCallback.onSuccess(methodResult == null ? "" : String.valueOf(methodResult));
        }
    }

    /**
     * Maps a JSON value to a parameter type: null becomes "", 0, 0.0 or false, numbers are
     * narrowed, and strings are parsed. Example: 3.9 for an int gives 3, "TRUE" for a boolean
     * gives true, and 2 gives true. Unparsable strings throw NumberFormatException, and any other
     * parameter type throws IllegalArgumentException before the SDK is called.
     */
    private static Object convertArg(Object value, Class<?> targetType) {
        if (targetType == String.class) {
            return value == null ? "" : (value instanceof String ? value : value.toString());
        }
        if (targetType == long.class) {
            return value instanceof Number ? ((Number) value).longValue()
                : value == null ? 0L : Long.parseLong(value.toString());
        }
        if (targetType == int.class) {
            return value instanceof Number ? ((Number) value).intValue()
                : value == null ? 0 : Integer.parseInt(value.toString());
        }
        if (targetType == double.class) {
            return value instanceof Number ? ((Number) value).doubleValue()
                : value == null ? 0d : Double.parseDouble(value.toString());
        }
        if (targetType == boolean.class) {
            return value instanceof Boolean ? value
                : value instanceof Number ? ((Number) value).intValue() != 0
                : value != null && Boolean.parseBoolean(value.toString());
        }
        throw new IllegalArgumentException("unsupported param type " + targetType.getName());
    }

    public static void initSdk(String apiAddr, String initConfig, PluginResultCallback callback) throws JSONException {
        // Already initialized: report success without initializing again.
        if (initialized) {
            callback.onSuccess("true");
        } else {
            JSONObject configObj = new JSONObject(initConfig);
            // Paths that are empty or "./" are replaced with openim and openim/logs under the
            // app's files directory, which mkdirs creates first.
            File baseDir = new File(appContext.getFilesDir(), "openim");
            File logsDir = new File(baseDir, "logs");
            logsDir.mkdirs();
            String dataDir = configObj.optString("dataDir", "");
            if (dataDir.isEmpty() || dataDir.equals("./")) configObj.put("dataDir", baseDir.getAbsolutePath());
            String logDir = configObj.optString("logFilePath", "");
            if (logDir.isEmpty() || logDir.equals("./")) configObj.put("logFilePath", logsDir.getAbsolutePath());
            if (!configObj.has("systemType")) configObj.put("systemType", "android");
            boolean res = initNative(apiAddr, configObj.toString());
            // Saving only after success means a config rejected here is not stored for replay.
            if (res) {
                // Persist the config for the early init in tryAutoLogin.
                appContext.getSharedPreferences("fz_native_im", Context.MODE_PRIVATE)
                    .edit().putString("config", configObj.toString()).apply();
            }
            if (res) {
                callback.onSuccess("true");
            } else {
                callback.onError(10000,"initSDK returned false");
            }
        }
    }

    /**
     * Requires a non-null uid and init to have run. Only a parked or refused call returns early; a
     * failed early login, a different uid or no early login falls through to a fresh SDK login.
     */
    public static void login(String apiAddr, String uid, String token, PluginResultCallback callback) {
        synchronized (lock) {
            if (loginState != null && uid.equals(pendingUserId)) {
                if (loginState == 0) {
                    // Native early-login in flight: park the callback, complete when the result lands.
                    pendingCallbacks.add(callback);
                    return;
                }
                if (loginState == 1 && uid.equals(currentUserId)) {
                    // Native early-login already succeeded for this uid.
                    callback.onError(10102, "already logged in (native early login)");
                    return;
                }
            }
        }
        // Delete the database files of other users.
        File[] files = new File(appContext.getFilesDir(), "openim").listFiles();
        // listFiles returns null when the directory is missing, and nothing is deleted then.
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // A prefixed file is kept only when its name starts with this uid's database name,
                // so names extending it survive. Example for uid 42: OpenIM_v3_42.db-wal is kept
                // and OpenIM_v3_7.db is deleted.
                if (name.startsWith("OpenIM_v3_") && !name.startsWith("OpenIM_v3_" + uid + ".db")) {
                    file.delete();
                }
            }
        }
        Open_im_sdk.login(new LoginCallback(callback, uid, token), apiAddr, uid, token);
    }

    /**
     * Starts a login on the worker thread from the stored config and credentials.
     * @return true when a user is already logged in or a login is running or started, false when
     * the config or credentials are missing
     */
    public static boolean tryAutoLogin(ContextWrapper contextWrapper) {
        // Returns true without any work when currentUserId is already set.
        init(contextWrapper);
        if (currentUserId != null) return true;
        android.content.SharedPreferences prefs =
            appContext.getSharedPreferences("fz_native_im", Context.MODE_PRIVATE);
        String config = prefs.getString("config", null);
        String uid = secureStore.get(KEY_UID);
        String tk = secureStore.get(KEY_TK);
        // The config comes from preferences saved by initSdk and the uid and token from
        // secureStore; if any is missing no login starts.
        if (config == null || uid == null || tk == null) return false;
        synchronized (lock) {
            // Claiming state 0 under lock before submitting the task makes a concurrent login for
            // this uid park its callback instead of starting a second login, and makes a second
            // tryAutoLogin return at once.
            if (loginState != null && loginState == 0) return true;
            pendingUserId = uid;
            loginState = 0;
        }
        executor.execute(() -> {
            // The early login: init from the stored config unless already done, then log in.
            if (!initialized && !initNative("auto-login", config)) {
                onLoginResult(uid, false);
                return;
            }
            // The uid and token are already stored; onLoginResult records the login.
            Open_im_sdk.login(new Base() {
                @Override
                public void onSuccess(String data) {
                    onLoginResult(uid, true);
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    onLoginResult(uid, false);
                }
            }, "auto-login", uid, tk);
        });
        return true;
    }

    private static final String KEY_UID = "uid", KEY_TK = "tk";

    public static void clearCredentials() {
        // The keys are removed from secureStore and from the fz_native_im preferences, so neither
        // store keeps them.
        if (appContext == null) return;
        // Remove the stored uid/tk.
        secureStore.remove(KEY_UID, KEY_TK);
        appContext.getSharedPreferences("fz_native_im", Context.MODE_PRIVATE)
            .edit().remove(KEY_UID).remove(KEY_TK).apply();
    }

    public static boolean initNative(String apiAddr, String initConfig) {
        // The connection listener proxy has a null id; the other listeners are attached only when
        // initSDK succeeds.
        boolean res = Open_im_sdk.initSDK((OnConnListener) createListenerProxy(OnConnListener.class, null), apiAddr, initConfig);
        if (res) {
            Open_im_sdk.setConversationListener((OnConversationListener) createListenerProxy(OnConversationListener.class, null));
            Open_im_sdk.setAdvancedMsgListener((OnAdvancedMsgListener) createListenerProxy(OnAdvancedMsgListener.class, null));
            Open_im_sdk.setUserListener((OnUserListener) createListenerProxy(OnUserListener.class, null));
            Open_im_sdk.setFriendListener((OnFriendshipListener) createListenerProxy(OnFriendshipListener.class, null));
            Open_im_sdk.setGroupListener((OnGroupListener) createListenerProxy(OnGroupListener.class, null));
            Open_im_sdk.setCustomBusinessListener((OnCustomBusinessListener) createListenerProxy(OnCustomBusinessListener.class, null));
            initialized = true;
            // Registered once per process.
            synchronized (OpenImBridge.class) {
                if (!networkCallbackRegistered && appContext != null) {
                    // The flag is set before registering, so a registration that throws is not
                    // tried again.
                    networkCallbackRegistered = true;
                    AppContext.listener = inForeground -> updateBackgroundStatus(!inForeground);
                    try {
                        ConnectivityManager cm = appContext.getSystemService(ConnectivityManager.class);
                        if (cm != null) cm.registerDefaultNetworkCallback(new NetworkRestoreCallback());
                    } catch (Exception _e) {
                        // Registration failures are ignored.
                    }
                }
            }
        }
        return res;
    }

    /**
     * Builds a dynamic proxy that implements only listenerClass; every interface call goes to a
     * ListenerProxy holding the class and listenerId.
     */
    public static Object createListenerProxy(Class<?> listenerClass, String listenerId) {
        ListenerProxy handler = new ListenerProxy(listenerClass, listenerId);
        return Proxy.newProxyInstance(
            listenerClass.getClassLoader(),
            new Class<?>[]{listenerClass},
            handler
        );
    }

    /**
     * Passes the foreground/background state to the SDK; does nothing until a login has succeeded.
     */
    public static void updateBackgroundStatus(boolean isOnBackground) {
        // currentUserId gates the call, so before a successful onLoginResult or after logout no
        // state is sent.
        if (currentUserId == null) return;
        // Errors from the SDK must not reach the caller.
        try {
            Open_im_sdk.setAppBackgroundStatus(new StatusCallback(), "app-bg", isOnBackground);
        } catch (Throwable _ignore) {
        }
    }

    /**
     * Records the early-login result, unless a logout came since it started, and answers every
     * login call parked while it was running.
     */
    public static void onLoginResult(String uid, boolean ok) {
        ArrayList<ResultCallback> waiters;
        boolean stale;
        // The waiters are copied and cleared under lock, then answered outside it, so no callback
        // runs while lock is held.
        synchronized (lock) {
            // logout resets loginState to null: a result that lands after it sets no state, closes
            // the session the SDK opened for it and fails the parked calls.
            stale = loginState == null;
            if (!stale) loginState = ok ? 1 : 2;
            if (ok && !stale) currentUserId = uid;
            waiters = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        if (ok && stale) executor.execute(new ModeTask(4));
        ok = ok && !stale;
        if (ok) {
            lastLoginTime = System.currentTimeMillis();
            // Background means no counted activity: activityCount 0 sends true, and 2 sends false.
            updateBackgroundStatus(!(AppContext.activityCount > 0));
        }
        for (ResultCallback callback : waiters) {
            if (ok) {
                // Parked callers get an error even on success, so they do not report a login of
                // their own.
                callback.onError(10102, "already logged in (native early login)");
            } else {
                callback.onError(10000, "native early login failed, retry");
            }
        }
    }

    /**
     * True when {@link #lastLoginTime} is at or after {@code since}, or when {@link #lastRetryTime}
     * is at or after it and at least {@link #RETRY_COOLDOWN_MS} in the past.
     */
    public static boolean isSessionFresh(long since) {
        // Example: since 1000, lastLoginTime 900, lastRetryTime 1500. At time 4600 the retry is
        // 3100 ms old and counts; at 4000 it is only 2500 ms old and does not.
        if (lastLoginTime >= since) return true;
        return lastRetryTime >= since && System.currentTimeMillis() - lastRetryTime >= RETRY_COOLDOWN_MS;
    }
}
