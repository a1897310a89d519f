/* Stand-in for the maker's VPN library: the action of the VPN status broadcast (int extra
   "status": 8 connected, 0 not), sent by VpnManager to this app only. */
package co.allconnected.lib.utils;

public class VpnStatusAction {
    public static String getAction() {
        return "co.allconnected.lib.VPN_STATUS";
    }
}
