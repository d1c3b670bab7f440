/*
 * A stand-in for the OpenIM SDK's upload progress callback (the SDK's native library cannot run
 * here): the app only passes a listener proxy of it through.
 */
package open_im_sdk_callback;

public interface UploadFileCallback {
}
