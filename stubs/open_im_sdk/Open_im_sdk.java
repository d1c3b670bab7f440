/*
 * A stand-in for the OpenIM SDK's entry class (a native library with an IM server behind it,
 * neither of which can run here). It keeps only the members the app calls and does their work in
 * process: the config is parsed and checked, the logged-in user is remembered (with the user's
 * database file in dataDir), messages are built from their arguments and "sent" into `sent`, and
 * callbacks are answered on a worker thread of its own, as the library answers from its own
 * threads. Each listener the app sets is kept in a public static field typed by its interface.
 */
package open_im_sdk;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import open_im_sdk_callback.Base;
import open_im_sdk_callback.OnAdvancedMsgListener;
import open_im_sdk_callback.OnConnListener;
import open_im_sdk_callback.OnConversationListener;
import open_im_sdk_callback.OnCustomBusinessListener;
import open_im_sdk_callback.OnFriendshipListener;
import open_im_sdk_callback.OnGroupListener;
import open_im_sdk_callback.OnUserListener;
import open_im_sdk_callback.SendMsgCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Open_im_sdk {
    public static volatile OnConnListener connListener;
    public static volatile OnConversationListener conversationListener;
    public static volatile OnAdvancedMsgListener advancedMsgListener;
    public static volatile OnUserListener userListener;
    public static volatile OnFriendshipListener friendListener;
    public static volatile OnGroupListener groupListener;
    public static volatile OnCustomBusinessListener customBusinessListener;

    /** The config accepted by initSDK, or null before it. */
    public static volatile JSONObject config;
    /** The logged-in user, "" when none. */
    public static volatile String loginUserID = "";
    public static volatile boolean appBackground;
    /** Every message sent, in order, as the JSON that the send callback received. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();
    /** The round trip to the IM server that a login takes (property fizz.im.latencyMs). */
    public static volatile long latencyMs = Long.getLong("fizz.im.latencyMs", 0L);

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "open-im-sdk");
        t.setDaemon(true);
        return t;
    });

    /** Accepts a config with an http(s) apiAddr, a ws(s) wsAddr and a dataDir it can create. */
    public static boolean initSDK(OnConnListener listener, String operationID, String configJson) {
        JSONObject c;
        try {
            c = new JSONObject(configJson);
        } catch (JSONException e) {
            return false;
        }
        String dataDir = c.optString("dataDir", "");
        if (!c.optString("apiAddr").matches("https?://.+") || !c.optString("wsAddr").matches("wss?://.+")
                || dataDir.isEmpty() || !(new File(dataDir).isDirectory() || new File(dataDir).mkdirs())) {
            return false;
        }
        connListener = listener;
        config = c;
        return true;
    }

    public static void setConversationListener(OnConversationListener l) { conversationListener = l; }

    public static void setAdvancedMsgListener(OnAdvancedMsgListener l) { advancedMsgListener = l; }

    public static void setUserListener(OnUserListener l) { userListener = l; }

    public static void setFriendListener(OnFriendshipListener l) { friendListener = l; }

    public static void setGroupListener(OnGroupListener l) { groupListener = l; }

    public static void setCustomBusinessListener(OnCustomBusinessListener l) { customBusinessListener = l; }

    /** Logs in after the server round trip: opens the user's database and tells the connection listener. */
    public static void login(Base callback, String operationID, String uid, String token) {
        worker.execute(() -> {
            try {
                Thread.sleep(latencyMs);
            } catch (InterruptedException ignored) {
            }
            JSONObject c = config;
            if (c == null) {
                callback.onError(10006, "sdk not init");
            } else if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) {
                callback.onError(10001, "args err: uid and token required");
            } else if (!loginUserID.isEmpty()) {
                callback.onError(10102, "user has logged in: " + loginUserID);
            } else {
                try {
                    new File(c.optString("dataDir"), "OpenIM_v3_" + uid + ".db").createNewFile();
                } catch (IOException e) {
                    callback.onError(10000, "open database: " + e.getMessage());
                    return;
                }
                loginUserID = uid;
                connect();
                callback.onSuccess("");
            }
        });
    }

    public static void logout(Base callback, String operationID) {
        worker.execute(() -> {
            if (loginUserID.isEmpty()) {
                callback.onError(10002, "not logged in");
                return;
            }
            loginUserID = "";
            callback.onSuccess("");
        });
    }

    public static String getLoginUserID() {
        return loginUserID;
    }

    public static void setAppBackgroundStatus(Base callback, String operationID, boolean isBackground) {
        worker.execute(() -> {
            if (loginUserID.isEmpty()) {
                callback.onError(10002, "not logged in");
                return;
            }
            appBackground = isBackground;
            callback.onSuccess("");
        });
    }

    /** Reconnects a logged-in session, as after the network comes back. */
    public static void networkStatusChanged(Base callback, String operationID) {
        worker.execute(() -> {
            if (loginUserID.isEmpty()) {
                callback.onError(10002, "not logged in");
                return;
            }
            connect();
            callback.onSuccess("");
        });
    }

    /** A custom message (content type 110) from the logged-in user, as JSON. */
    public static String createCustomMessage(String operationID, String data, String extension, String description) {
        try {
            return new JSONObject()
                    .put("clientMsgID", UUID.randomUUID().toString().replace("-", ""))
                    .put("sendID", loginUserID)
                    .put("createTime", System.currentTimeMillis())
                    .put("contentType", 110)
                    .put("status", 1)
                    .put("customElem", new JSONObject().put("data", data)
                            .put("extension", extension).put("description", description))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends a message made by createCustomMessage to a user or a group and keeps it in `sent`. */
    public static void sendMessage(SendMsgCallBack callback, String operationID, String message, String recvID,
                                   String groupID, String offlinePushInfo, boolean isOnlineOnly) {
        worker.execute(() -> {
            try {
                if (loginUserID.isEmpty()) {
                    callback.onError(10002, "not logged in");
                    return;
                }
                if (recvID.isEmpty() && groupID.isEmpty()) {
                    callback.onError(10001, "args err: recvID or groupID required");
                    return;
                }
                JSONObject msg = new JSONObject(message)
                        .put("recvID", recvID).put("groupID", groupID)
                        .put("sendTime", System.currentTimeMillis()).put("status", 2)
                        .put("isOnlineOnly", isOnlineOnly);
                if (!offlinePushInfo.isEmpty()) msg.put("offlinePush", new JSONObject(offlinePushInfo));
                callback.onProgress(100);
                sent.add(msg.toString());
                callback.onSuccess(msg.toString());
            } catch (JSONException e) {
                callback.onError(10001, "args err: " + e.getMessage());
            }
        });
    }

    private static void connect() {
        OnConnListener l = connListener;
        if (l == null) return;
        l.onConnecting();
        l.onConnectSuccess();
    }
}
