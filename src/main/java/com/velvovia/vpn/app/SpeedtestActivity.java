/*
 * Hosts the speed test screen and handles its back ad: the ad is loaded in onCreate for non-VIP
 * users and shown through showBackAd.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.base.AdListener;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.data.VpnData;

import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.fragment.SpeedTestFragment;

import usa.vpn.unblock.proxy.usa.R;

public class SpeedtestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        // The same placement key is read back in showBackAd.
        if (!VpnData.isVip()) AdLoader.loadAd(this, "net_test_return", new String[0]);
    }

    @Override
    protected boolean showBackAd() {
        BaseAd ad = AdLoader.getAd(this, "net_test_return");
        // Returns true only when an ad exists and AdManager.showAd reports it shown, and the close
        // listener is attached only in that case.
        boolean shown = ad != null && AdManager.showAd(ad);
        if (shown) {
            ad.setAdListener(adListener);
        }
        return shown;
    }

    @Override
    protected boolean canFinish() {
        if (!VpnData.isVip()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentSpeedtest);
            // For non-VIP users this is true when the speed-test fragment is absent or is testing;
            // VIP users always get false.
            return !(fragment instanceof SpeedTestFragment) || ((SpeedTestFragment) fragment).isTesting();
        }
        return false;
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Closing the back ad calls AdManager.suppressNextAd, as the share clicks do.
            AdManager.suppressNextAd();
        }
    };
}
