/*
 * Callback type that OpenImBridge hands to SDK wrappers and completes directly.
 */
package app.bridge;

/**
 * Receives the outcome of one bridged call: a success payload, or an error code and message.
 */
public interface ResultCallback {
    void onSuccess(String data);

    void onError(int errCode, String errMsg);
}
