/*
 * A stand-in for the OpenIM SDK's group listener (the SDK's native library cannot run here): a
 * group's info changed, as JSON.
 */
package open_im_sdk_callback;

public interface OnGroupListener {
    void onGroupInfoChanged(String groupInfo);
}
