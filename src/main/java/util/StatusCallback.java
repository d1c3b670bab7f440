/*
 * An SDK result callback for calls whose outcome nobody waits for: it drops both.
 */
package util;

import open_im_sdk_callback.Base;

public final class StatusCallback implements Base {
    @Override
    public void onError(int errCode, String errMsg) {
    }

    @Override
    public void onSuccess(String data) {
    }
}
