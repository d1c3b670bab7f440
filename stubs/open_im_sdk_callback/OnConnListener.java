/*
 * A stand-in for the OpenIM SDK's connection listener (the SDK's native library cannot run here):
 * the events the app reacts to.
 */
package open_im_sdk_callback;

public interface OnConnListener {
    void onConnectFailed(int errCode, String errMsg);

    void onConnectSuccess();

    void onConnecting();

    void onKickedOffline();

    void onUserTokenExpired();
}
