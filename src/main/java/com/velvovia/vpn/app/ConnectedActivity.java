/*
 * Post-connection result screen. It shows the server's country flag, then decides what fills the
 * ad container and slides the container into view. After a short delay, non-VIP users may get a
 * full-screen ad. The container then gets a rating prompt, a social-page card or a native ad, in
 * that order of priority. When the slide-in ends, it preloads the ad for the disconnect screen,
 * and the interstitialAd field decides whether showBackAd may offer its own ad.
 */
package com.velvovia.vpn.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import co.allconnected.lib.VpnNode;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.base.AdListener;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.full.FullScreenNativeAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.ad.util.AdUtils;
import co.allconnected.lib.fb.activity.ACFeedbackActivity;
import co.allconnected.lib.rate.RateFragment;
import co.allconnected.lib.rate.RateListener;
import co.allconnected.lib.rate.RateManager;
import co.allconnected.lib.stat.StatTracker;
import co.allconnected.lib.stat.util.ErrorReporter;

import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.fragment.ConnectResultFragment;
import com.velvovia.vpn.fragment.FbCardFragment;
import com.velvovia.vpn.data.ServerHolder;
import com.velvovia.vpn.helper.AppUtils;

import java.util.List;

import usa.vpn.unblock.proxy.usa.R;

public class ConnectedActivity extends BaseActivity {

    private View rootView;
    private ViewGroup adContainer;

    /**
     * Set only by handleConnection. It stays null for VIP users, or when a full ad is not allowed,
     * which is what lets showBackAd try its ad.
     */
    private BaseAd interstitialAd;
    private RateFragment ratingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected_layout);

        ImageView flagView = (ImageView) findViewById(R.id.imageViewFlag);
        VpnNode currentServer = ServerHolder.currentServer;
        // With no chosen server, the flag keeps the layout's default image.
        if (currentServer != null) {
            flagView.setImageResource(AppUtils.getCountryFlagRes(currentServer.getCountry()));
        }

        adContainer = (ViewGroup) findViewById(co.allconnected.lib.ad.R.id.ad_container);
        rootView = findViewById(R.id.root_view);

        // handleConnection reads rootView's height, so it runs a little after creation; the
        // zero-height check there covers a layout not yet measured.
        AppContext.getHandler().postDelayed(showCardRunnable, 200);
    }

    @Override
    protected boolean showBackAd() {
        // On back press, a cached "vpn_connected_return" ad is tried only when no full-screen ad
        // was fetched here. The method returns true only when AdManager reports the ad shown, and
        // only then is the click listener attached.
        if (interstitialAd == null) {
            BaseAd backAd = AdLoader.getAd(this, "vpn_connected_return");
            boolean showAd = backAd != null && AdManager.showAd(backAd);
            if (showAd) {
                backAd.setAdListener(adListener);
            }
            return showAd;
        }
        return false;
    }

    private Runnable showCardRunnable = new Runnable() {
        @Override
        public void run() {
            handleConnection();
        }
    };

    /**
     * 显示全屏广告或调整广告视图位置
     */
    private void handleConnection() {
        boolean premiumUser = VpnData.isVip();
        if (!premiumUser) {
            // Non-VIP users either have the full-screen ad fetched and shown now, or, when that is
            // not allowed, the back-press ad for this screen is preloaded instead.
            if (RateManager.canShowFullAd(this, "main")) {
                interstitialAd = AdLoader.getAd(this, "vpn_connected_full");
                showFullAd();
            } else {
                AdLoader.loadAd(AppContext.getInstance(), "vpn_connected_return", new String[0]);
            }
        }

        ratingFragment = RateManager.createRateFragment(this, "main");
        // Decides where the container stops: a rating prompt sits lower on the screen, and
        // everything else rises to the top.
        boolean showAdTop = false;
        if (ratingFragment != null) {
            showRatingFragment();
            showAdTop = true;
        } else if (premiumUser) {
            showFbCard();
        } else if (AdLoader.queryAd(this, "vpn_connected_native", false, false) == null) {
            showFbCard();
            AdLoader.loadAd(this, "vpn_connected_native", new String[0]);
        } else {
            showNativeAd();
        }

        int parentHeight = rootView.getHeight();
        if (parentHeight == 0) {
            parentHeight = AppUtils.getScreenHeight(this);
        }
        // Integer division: a 1800 px root gives a target of 300, and a 1000 px root gives 166.
        // The container starts one full height below, at translationY equal to parentHeight, and
        // decelerates up over one second.
        float targetY = showAdTop ? parentHeight / 6 : 0f;
        ObjectAnimator animator = ObjectAnimator.ofFloat(adContainer, View.TRANSLATION_Y, parentHeight, targetY);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(1000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                preloadDisconnectAd();
            }
        });
        animator.start();
    }

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // Records clicks on both the full-screen ad and the back-press ad, since both are
            // given this listener.
            AdManager.markAdClicked();
        }
    };

    private void showFullAd() {
        // Among native ads, only a FullScreenNativeAd can be shown full screen. Otherwise, or
        // with nothing cached, an ad is loaded for a later visit and nothing is shown now.
        if (interstitialAd == null || (interstitialAd instanceof BaseNativeAd && !(interstitialAd instanceof FullScreenNativeAd))) {
            AdLoader.loadAd(this, "vpn_connected_full", new String[0]);
            return;
        }

        interstitialAd.setAdListener(adListener);
        AppContext.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AdManager.showAd(interstitialAd);
            }
        }, 200);
    }

    private void showNativeAd() {
        if (isFinishing()) return;

        FragmentManager fm = getSupportFragmentManager();
        // The tag check stops a second native-ad fragment being added if this runs again.
        // removeAllViews clears whatever the container held before.
        Fragment oldFragment = fm.findFragmentByTag("fragment_ad");
        if (oldFragment == null) {
            adContainer.removeAllViews();
            ConnectResultFragment fragment = new ConnectResultFragment();
            fm.beginTransaction().replace(co.allconnected.lib.ad.R.id.ad_container, fragment, "fragment_ad").commitAllowingStateLoss();
            // Runs the transaction now instead of later, so the fragment is attached before this
            // method returns.
            fm.executePendingTransactions();
        }
    }

    public void showFbCard() {
        if (isFinishing()) return;

        FragmentManager fm = getSupportFragmentManager();
        // Follows the same pattern as showNativeAd: at most one card fragment by tag, committed
        // and run at once. Any failure is reported instead of thrown.
        Fragment oldFragment = fm.findFragmentByTag("fragment_fbcard");
        if (oldFragment == null) {
            try {
                adContainer.removeAllViews();
                FbCardFragment fragment = new FbCardFragment();
                fm.beginTransaction().replace(co.allconnected.lib.ad.R.id.ad_container, fragment, "fragment_fbcard").commitAllowingStateLoss();
                // The listener is set after commit but before executePendingTransactions, so it is
                // in place when the fragment attaches.
                fragment.setListener(fbCardListener);
                fm.executePendingTransactions();

                StatTracker.logEvent(ConnectedActivity.this, "s_fb_card_show", "action", "show");
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    private FbCardFragment.OnCardClickListener fbCardListener = new FbCardFragment.OnCardClickListener() {
        @Override
        public void onCardClick() {
            // Logged under the same event name as the show, told apart by the action value.
            StatTracker.logEvent(ConnectedActivity.this, "s_fb_card_show", "action", "click");

            try {
                startActivity(AppUtils.createFacebookPageIntent(ConnectedActivity.this, getString(R.string.facebook_page_id)));
            } catch (Exception e) {
                // If the page cannot be opened, nothing is shown to the user; a stack trace is
                // printed only in debug builds.
                if (ErrorReporter.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void showRatingFragment() {
        if (isFinishing()) return;

        FragmentManager fm = getSupportFragmentManager();
        if (ratingFragment != null) {
            fm.beginTransaction().replace(co.allconnected.lib.ad.R.id.ad_container, ratingFragment, "fragment_rating").commitAllowingStateLoss();
            fm.executePendingTransactions();
            ratingFragment.markShown();
            ratingFragment.setRateListener(new RateListener() {
                @Override
                public void onFeedback() {
                    String region = AppUtils.getCountryCode(AppContext.getInstance());
                    // The in-app feedback screen, given the user's id and token, is used only when
                    // the region is known, is not US, and a user record exists. Otherwise feedback
                    // goes by email to the app's address.
                    if (!"??".equals(region) && !"US".equalsIgnoreCase(region) && VpnData.user != null) {
                        Intent intent = new Intent(ConnectedActivity.this, ACFeedbackActivity.class);
                        intent.putExtra("user_id", VpnData.user.userId);
                        intent.putExtra("token", VpnData.user.token);
                        ConnectedActivity.this.startActivity(intent);
                    } else {
                        AdUtils.sendFeedback(ConnectedActivity.this, AppUtils.getFeedbackEmail());
                    }
                }

                @Override
                public void onClose() {
                    // Closing the rating prompt closes the whole result screen.
                    finish();
                }
            });
        }
    }

    /**
     * 预加载断开连接广告
     */
    private void preloadDisconnectAd() {
        if (!VpnData.isVip()) {
            // Skipped for VIP users. Otherwise, 800 ms later, the first configured id for the
            // "vpn_disconnected" scene is loaded; DisconnectActivity's native ad fragment uses
            // that same scene.
            AppContext.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<String> ids = AdLoader.getAdIds("vpn_disconnected");
                    if (ids != null && !ids.isEmpty()) {
                        AdLoader.loadAdById(AppContext.getInstance(), "vpn_disconnected", ids.get(0));
                    }
                }
            }, 800);
        }
    }
}
