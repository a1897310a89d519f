/* Stand-in for the maker's VPN library: its user settings ("vpn.prefs" key
   "show_notification"). */
package co.allconnected.lib.common;

import co.allconnected.lib.VpnManager;

public class VpnSettings {
    private static final VpnSettings instance = new VpnSettings();

    public static VpnSettings getInstance() {
        return instance;
    }

    public boolean isShowNotification(boolean def) {
        return VpnManager.getPrefs().getBoolean("show_notification", def);
    }

    public void setShowNotification(boolean show) {
        VpnManager.getPrefs().edit().putBoolean("show_notification", show).apply();
    }
}
