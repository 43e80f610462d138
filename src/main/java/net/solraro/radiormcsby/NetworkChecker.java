/*
 * A static check for network connectivity: it asks the ConnectivityManager from AppContext for the
 * active network, and reports false when either is missing or the network is not connected.
 */
package net.solraro.radiormcsby;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected to a network now.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both nulls are handled: no manager or no active network gives false rather than an
        // exception.
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return info != null && info.isConnected();
    }
}
