package com.velvovia.vpn.ads;

import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.data.VpnData;

import com.velvovia.vpn.app.AppContext;

/**
 * Shows full-screen ads and keeps the next return ad away after a share, an ad click or an ad close.
 */
public class AdManager {
    public static boolean splashAdShowing;
    private static boolean returnAdSuppressed;

    // true when the ad is on screen; VIP users get none
    public static boolean showAd(BaseAd ad) {
        return ad != null && !VpnData.isVip() && ad.show();
    }

    public static void suppressNextAd() {
        returnAdSuppressed = true;
    }

    public static void markAdClicked() {
        returnAdSuppressed = true;
    }

    public static void onAdClosed() {
        returnAdSuppressed = true;
        loadAds();
    }

    // read once when the app comes back: true if the return ad is to be skipped this time
    public static boolean isReturnAdSuppressed() {
        boolean suppressed = returnAdSuppressed;
        returnAdSuppressed = false;
        return suppressed;
    }

    public static void loadAds() {
        if (!VpnData.isVip()) {
            AdLoader.init(AppContext.getInstance());
        }
    }
}
