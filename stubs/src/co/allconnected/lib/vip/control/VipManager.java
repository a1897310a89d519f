/* Stand-in for the maker's VIP library: whether the privacy-policy line is still to be shown
   ("vpn.prefs" key "show_policy", true at first). */
package co.allconnected.lib.vip.control;

import co.allconnected.lib.VpnManager;

public class VipManager {
    private static final VipManager instance = new VipManager();

    public static VipManager getInstance() {
        return instance;
    }

    public boolean shouldShowPolicy() {
        return VpnManager.getPrefs().getBoolean("show_policy", true);
    }

    public void setShowPolicy(boolean show) {
        VpnManager.getPrefs().edit().putBoolean("show_policy", show).apply();
    }
}
