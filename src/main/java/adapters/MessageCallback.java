/*
 * Passes a send's outcome on to a ResultCallback; its progress goes to the session listener as an
 * "onProgress" event keyed by the call's callbackId.
 */
package adapters;

import app.bridge.ListenerProxy;
import app.bridge.ResultCallback;

import open_im_sdk_callback.SendMsgCallBack;

public final class MessageCallback implements SendMsgCallBack {
    private final ResultCallback callback;
    private final String callbackId;

    public MessageCallback(ResultCallback callback, String callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        callback.onError(errCode, errMsg);
    }

    @Override
    public void onProgress(long progress) {
        ListenerProxy.emit(callbackId, "onProgress", new Object[]{progress});
    }

    @Override
    public void onSuccess(String message) {
        callback.onSuccess(message);
    }
}
