/*
 * Completes a logout: once the SDK's logout succeeds, clears the session locally (with the user's
 * cleanup tasks), then answers the callback.
 */
package app.bridge;

public final class LogoutCallback implements ResultCallback {
    private final String userId;
    private final ResultCallback callback;

    public LogoutCallback(String userId, ResultCallback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String data) {
        OpenImBridge.logout(userId, true);
        callback.onSuccess(data);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        callback.onError(errCode, errMsg);
    }
}
