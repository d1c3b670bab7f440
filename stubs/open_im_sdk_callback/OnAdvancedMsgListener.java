/*
 * A stand-in for the OpenIM SDK's message listener (the SDK's native library cannot run here): a
 * new message arrives as its JSON.
 */
package open_im_sdk_callback;

public interface OnAdvancedMsgListener {
    void onRecvNewMessage(String message);
}
