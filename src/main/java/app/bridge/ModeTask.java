/*
 * One IM upkeep job, run on OpenImBridge's worker: 2 = reconnect (a push arrived or the network came
 * back), 3 = the wasm runtime keeps no native session, so the stored native credentials go,
 * 4 = close a native SDK session still open, 5 = delete the push token of a logged-out device.
 */
package app.bridge;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import open_im_sdk.Open_im_sdk;

import util.StatusCallback;

public final class ModeTask implements Runnable {
    private final int mode;

    public ModeTask(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 2:
                OpenImBridge.lastRetryTime = System.currentTimeMillis();
                Open_im_sdk.networkStatusChanged(new StatusCallback(), "reconnect");
                break;
            case 3:
                OpenImBridge.clearCredentials();
                break;
            case 4:
                if (!Open_im_sdk.getLoginUserID().isEmpty()) Open_im_sdk.logout(new StatusCallback(), "close");
                break;
            case 5:
                Context ctx = OpenImBridge.appContext;
                if (ctx != null && !FirebaseApp.getApps(ctx).isEmpty()) FirebaseMessaging.getInstance().deleteToken();
                break;
            default:
                break;
        }
    }
}
