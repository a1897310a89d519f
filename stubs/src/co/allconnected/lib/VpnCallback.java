/* Stand-in for the maker's VPN library: the screen-side callback of VpnManager; every call comes
   on the main thread. */
package co.allconnected.lib;

import android.content.Intent;

public abstract class VpnCallback {
    public abstract void onServersReady();

    // VPN consent is needed: start the intent for a result, then connect again
    public abstract void onAuthRequired(Intent intent);

    // false refuses the chosen node
    public abstract boolean onNodeSelected(VpnNode node);

    public abstract void onConnecting(VpnNode node);

    public abstract void onConnected(VpnNode node);

    public abstract void onTrafficUpdate(long rxSpeed, long txSpeed);

    public abstract void onDisconnected(VpnNode node);

    // true: the library keeps trying the node
    public abstract boolean onConnectFailed(int error, String message);

    public abstract void onError(int error, String message);
}
