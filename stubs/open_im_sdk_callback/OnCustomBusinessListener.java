/*
 * A stand-in for the OpenIM SDK's custom business listener (the SDK's native library cannot run
 * here): a custom business message, as JSON.
 */
package open_im_sdk_callback;

public interface OnCustomBusinessListener {
    void onRecvCustomBusinessMessage(String businessMessage);
}
