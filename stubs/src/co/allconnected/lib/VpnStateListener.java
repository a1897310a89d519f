/* Stand-in for the maker's VPN library: the service-side state listener of VpnManager; every call
   comes on the main thread. */
package co.allconnected.lib;

import android.content.Intent;

public interface VpnStateListener {
    void onStart();

    void onRequestPermission(Intent intent);

    boolean shouldConnect(VpnNode node);

    void onConnecting(VpnNode node);

    void onConnected(VpnNode node);

    // true: the library keeps trying the node
    boolean shouldHandleError(int error, String message);

    void onError(int error, String message);

    void onTrafficUpdate(long duration, long traffic);

    void onDisconnected(VpnNode node);
}
