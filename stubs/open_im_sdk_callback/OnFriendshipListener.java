/*
 * A stand-in for the OpenIM SDK's friendship listener (the SDK's native library cannot run here):
 * a friend added, as JSON.
 */
package open_im_sdk_callback;

public interface OnFriendshipListener {
    void onFriendAdded(String friendInfo);
}
