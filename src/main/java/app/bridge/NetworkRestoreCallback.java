/*
 * When the network comes back while a user is logged in, asks the IM SDK to reconnect.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

public final class NetworkRestoreCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public void onAvailable(Network network) {
        if (OpenImBridge.currentUserId != null) OpenImBridge.executor.execute(new ModeTask(2));
    }
}
