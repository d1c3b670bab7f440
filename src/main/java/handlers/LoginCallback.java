/*
 * Completes a login: on success keeps uid and token for the next start's early login, records the
 * logged-in user and the login time, then answers the callback.
 */
package handlers;

import app.bridge.OpenImBridge;
import app.bridge.ResultCallback;

import open_im_sdk_callback.Base;

public final class LoginCallback implements Base {
    private final ResultCallback callback;
    private final String uid;
    private final String token;

    public LoginCallback(ResultCallback callback, String uid, String token) {
        this.callback = callback;
        this.uid = uid;
        this.token = token;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        callback.onError(errCode, errMsg);
    }

    @Override
    public void onSuccess(String data) {
        OpenImBridge.secureStore.put("uid", uid);
        OpenImBridge.secureStore.put("tk", token);
        OpenImBridge.currentUserId = uid;
        OpenImBridge.lastLoginTime = System.currentTimeMillis();
        callback.onSuccess(data);
    }
}
