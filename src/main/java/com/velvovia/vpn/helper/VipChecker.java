package com.velvovia.vpn.helper;

import co.allconnected.lib.data.VpnData;

public class VipChecker {

    /**
     * A VIP user whose VIP servers were not refreshed yet.
     */
    public static boolean shouldRefreshForVip() {
        return VpnData.isVip() && !SettingsStore.getInstance().isVipServersRefreshed();
    }
}
