/*
 * Watches every activity in the app to show a return ad and to keep ad state up to date. On each
 * resume, it first shows a cached "app_return" ad behind a one-second loading dialog when the app
 * context says one is due. Then, if a return is pending and the screen is not an ad or exit
 * screen, it loads the "app_0_return" placement and clears the flag. On each pause, it records the
 * time and, when AdSettings.closeAdOnPause is set, backs out of ad screens.
 */
package com.velvovia.vpn.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.AdSettings;
import co.allconnected.lib.ad.HomeAdActivity;
import co.allconnected.lib.ad.base.AdListener;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.full.FullScreenNativeAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.stat.util.ErrorReporter;

import com.facebook.ads.AudienceNetworkActivity;
import com.google.android.gms.ads.AdActivity;
import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ExitActivity;

import usa.vpn.unblock.proxy.usa.R;

public class ReturnAdLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private AppContext appContext;
    private static ReturnAdLifecycleCallbacks instance;

    public ReturnAdLifecycleCallbacks() {
        appContext = AppContext.getInstance();
    }
    /**
     * The static instance makes this register at most once, so repeated calls do not attach the
     * callbacks twice and fire each event twice.
     */
    public static void register(Application app) {
        if (instance == null) {
            instance = new ReturnAdLifecycleCallbacks();
            app.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // This runs on every resume, ad screens included, and comes before the pending-return
        // check.
        maybeShowReturnAd(activity);
        // Ad and exit screens are excluded, so the pending flag stays set through them until an
        // ordinary screen resumes.
        if (appContext.isReturnPending()
                && !(activity instanceof AdActivity)
                && !(activity instanceof ExitActivity)
                && !(activity instanceof AudienceNetworkActivity)) {
            VpnManager.getInstance().loadAds("app_0_return");
            appContext.setReturnPending(false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The pause time is stamped for every activity, ad screens included.
        AppContext.getInstance().setLastPausedTime(System.currentTimeMillis());
        // Leave ad screens as soon as they are paused while the flag is set
        if ((activity instanceof AdActivity || activity instanceof HomeAdActivity || activity instanceof AudienceNetworkActivity) && AdSettings.closeAdOnPause) {
            try {
                activity.onBackPressed();
            } catch (Exception e) {
                // A failure while backing out of the ad screen is reported instead of escaping the
                // lifecycle callback.
                ErrorReporter.report(e);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    private void maybeShowReturnAd(Activity activity) {
        if (appContext.shouldShowReturnAd()) {
            showReturnAd(activity);
        }
    }

    /**
     * One shared listener is attached to each shown ad, so closing any of them notifies AdManager.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdManager.onAdClosed();
        }
    };
    /**
     * Returns false when no "app_return" ad is cached or the ad is a native ad that is not full
     * screen. Otherwise it returns true, although the ad only appears a second later.
     */
    public boolean showReturnAd(final Activity activity) {
        BaseAd ad = AdLoader.getAd(activity, "app_return");
        if (ad == null) return false;
        // Native ads are only accepted in their full-screen form
        if (ad instanceof BaseNativeAd) {
            if (!(ad instanceof FullScreenNativeAd)) return false;
        }
        showAdWithLoading(activity, ad);
        return true;
    }

    private void showAdWithLoading(final Activity activity, final BaseAd ad) {
        // If the activity is finishing, nothing is shown, yet showReturnAd still returns true.
        if (!activity.isFinishing()) {
            final ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(R.string.loading_text));
            dialog.show();
            // The dialog cannot be cancelled by the user, so it stays up until this runnable
            // dismisses it after 1000 ms, once the ad is shown and the listener is set.
            AppContext.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdManager.showAd(ad);
                        ad.setAdListener(adListener);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }
}
