/*
 * A stand-in for the OpenIM SDK's send callback (the SDK's native library cannot run here): the
 * members the app's send callbacks implement.
 */
package open_im_sdk_callback;

public interface SendMsgCallBack {
    void onError(int errCode, String errMsg);

    void onProgress(long progress);

    void onSuccess(String message);
}
