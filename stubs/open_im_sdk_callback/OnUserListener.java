/*
 * A stand-in for the OpenIM SDK's user listener (the SDK's native library cannot run here): the
 * logged-in user's own info as JSON.
 */
package open_im_sdk_callback;

public interface OnUserListener {
    void onSelfInfoUpdated(String userInfo);
}
