/*
 * Passes an SDK result callback on to a ResultCallback unchanged.
 */
package callbacks;

import app.bridge.ResultCallback;

import open_im_sdk_callback.Base;

/**
 * Error codes and messages, and the success payload, pass through as given, so the wrapped
 * ResultCallback alone decides how to read them.
 */
public final class BaseCallback implements Base {
    private final ResultCallback callback;

    public BaseCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        callback.onError(errCode, errMsg);
    }

    @Override
    public void onSuccess(String data) {
        callback.onSuccess(data);
    }
}
