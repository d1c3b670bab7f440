/*
 * A stand-in for the OpenIM SDK's result callback (the SDK's native library cannot run here): the
 * members the app's callbacks implement.
 */
package open_im_sdk_callback;

public interface Base {
    void onError(int errCode, String errMsg);

    void onSuccess(String data);
}
