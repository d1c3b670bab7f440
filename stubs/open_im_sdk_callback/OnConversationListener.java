/*
 * A stand-in for the OpenIM SDK's conversation listener (the SDK's native library cannot run
 * here): changed conversations as JSON, and the unread total.
 */
package open_im_sdk_callback;

public interface OnConversationListener {
    void onConversationChanged(String conversationList);

    void onTotalUnreadMessageCountChanged(int totalUnreadCount);
}
