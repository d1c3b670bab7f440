/*
 * Waits for one message send: success marks ok[0], and either outcome counts the latch down.
 */
package messaging;

import java.util.concurrent.CountDownLatch;

import open_im_sdk_callback.SendMsgCallBack;

public final class SendCallback implements SendMsgCallBack {
    private final CountDownLatch latch;
    private final boolean[] ok;

    public SendCallback(CountDownLatch latch, boolean[] ok) {
        this.latch = latch;
        this.ok = ok;
    }

    @Override
    public void onError(int errCode, String errMsg) {
        latch.countDown();
    }

    @Override
    public void onProgress(long progress) {
    }

    @Override
    public void onSuccess(String message) {
        ok[0] = true;
        latch.countDown();
    }
}
