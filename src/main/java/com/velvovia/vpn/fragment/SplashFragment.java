/*
 * Shows a splash screen over MainActivity that counts down, tries to display a loaded "splash"
 * native ad, and then shrinks or fades itself away. onCreate starts the ad load and schedules the
 * first ad check, and onViewCreated binds the views and starts the countdown. Both feed one
 * Handler whose messages drive ad polling, the countdown tick and a one-time P2P toast. showAd
 * sends each ad to a renderer by type, and currentAd records which ad owns the registered click
 * views. animateExit either shrinks the view toward a point and keeps it for showSplashView to
 * restore, or, once showingHome is set, fades it out and asks the activity to remove the fragment.
 */
package com.velvovia.vpn.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import co.allconnected.lib.VpnManager;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.base.AdListener;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.ad.nativead.CloudTechNativeAd;
import co.allconnected.lib.ad.nativead.FacebookNativeAd;
import co.allconnected.lib.ad.nativead.HomeAd;
import co.allconnected.lib.ad.nativead.IconLoadListener;
import co.allconnected.lib.ad.nativead.ImageLoadListener;
import co.allconnected.lib.ad.nativead.ViewNativeAd;
import co.allconnected.lib.net.NetworkChecker;
import co.allconnected.lib.rate.RateManager;
import co.allconnected.lib.stat.config.RemoteConfig;

import com.cloudtech.ads.core.CTAdvanceNative;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.helper.SettingsStore;
import com.velvovia.vpn.helper.ToastUtils;
import com.velvovia.vpn.view.SplashCountDownView;

import org.json.JSONObject;

import usa.vpn.unblock.proxy.usa.R;

public class SplashFragment extends Fragment implements View.OnClickListener {
    /**
     * Message codes for the Handler below; hasMessages and removeMessages use them to avoid
     * queuing duplicate ticks or ad checks.
     */
    private static final int MSG_SHOW_AD_IMAGE = 0;
    private static final int MSG_COUNT_DOWN = 1;
    private static final int MSG_ANIM_EXIT = 2;
    private static final int MSG_SHOW_P2P_TIP = 3;
    private View rootView;
    private Context context;

    private LinearLayout adLayout;
    private FrameLayout adChoiceLayout;
    private FrameLayout adContainer;

    private View adPicLayout;
    private ImageView adPicImage;
    private ImageView adIconImage;
    private TextView appNameText;
    private TextView appDescText;
    private TextView actionText;
    private ContentLoadingProgressBar progressBar;
    private RatingBar ratingBar;

    private LinearLayout noImageLayout;
    private ImageView emptyAdIcon;
    private TextView emptyAdNameText;
    private TextView emptyAdDescText;
    private ContentLoadingProgressBar emptyProgress;
    private TextView emptyActionText;
    private ImageView homeAdImage;

    private SplashCountDownView skipProgress;

    /**
     * Remaining one-second ticks before the automatic exit; restartCountdown resets it to 3 and
     * onCreate sets it to 2 for VIP users.
     */
    private int countdown = 3;
    /**
     * Time onCreate started the ad load; it stays 0 for VIP users, so the 6500 ms check in
     * animateExit passes at once.
     */
    private long startTime;
    /**
     * Set when the shown ad is clicked; the shrink exit then clears adLayout's tag and hides it so
     * the next ad fades in again.
     */
    private boolean adDisplayed = false;
    /**
     * Records which layout showAd chose, so the click handler swaps the action text for the
     * spinner in the right one.
     */
    private boolean useSplashLayout;
    /**
     * Once true, animateExit fades the splash out and removes the fragment instead of shrinking it
     * for later reuse.
     */
    private boolean showingHome = false;
    /**
     * Time of the last exit animation, used to drop repeat calls within 500 ms (fade) or 1000 ms
     * (shrink).
     */
    private long lastAnimTime = 0L;
    /**
     * tryRefreshConnect runs only while this is true; the shrink exit clears it, the fade exit
     * calls it but leaves it set.
     */
    private boolean firstLaunch = true;

    /**
     * Set by setAdMode; mode 1 triggers the app wall splash and a countdown restart, mode 2 fills
     * the skip progress in showSplashView, and -1 does neither.
     */
    private int adMode = -1;
    /**
     * Time the view was created; the home ad limit in the ad check is measured from it.
     */
    private long viewCreateTime;
    /**
     * Keeps the fade exit from calling showConnectedAds again once an ad check has already called
     * it.
     */
    private boolean homeAdShown;

    /**
     * The ad whose views are registered; async icon and image callbacks compare against it so late
     * loads for a replaced ad are ignored.
     */
    private BaseNativeAd currentAd;
    /**
     * Bound to the looper of the thread that constructs the fragment; it drives ad polling, the
     * countdown and the P2P tip.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_AD_IMAGE:
                    // Polls the loader for an ad ready under the splash placement; with none ready
                    // and the fragment visible, it retries every 300 ms.
                    BaseAd ad = AdLoader.getLoadedAd(context, "splash");
                    if (ad != null) {
                        JSONObject result = RemoteConfig.getConfig("splash_home_ad_limit");
                        // Limit defaults to 5000 ms. Example: view created at t=0, this check runs
                        // at t=3000 with a HomeAd, so the delay is 0+5000+1-3000 = 2001 ms and the
                        // retry lands at t=5001, just past the limit, where the ad is shown.
                        long value = 5000;
                        if (result != null) {
                            value = result.optInt("time", 5000);
                        }
                        // A home ad skipped on this pass is checked again once the limit runs out;
                        // showConnectedAds still runs either way.
                        if (ad instanceof HomeAd && System.currentTimeMillis() - viewCreateTime <= value) {
                            // a home ad is only shown once the configured time since view creation has passed
                            handler.sendEmptyMessageDelayed(MSG_SHOW_AD_IMAGE, viewCreateTime + value + 1 - System.currentTimeMillis());
                        } else {
                            showAd((BaseNativeAd) ad);
                        }

                        // Also marks homeAdShown, so the fade exit will not preload the connected
                        // ads a second time.
                        showConnectedAds();
                    } else {
                        // isVisible stops polling while the splash is hidden or detached;
                        // startSplashAd can restart it.
                        if (isVisible()) {
                            handler.sendEmptyMessageDelayed(MSG_SHOW_AD_IMAGE, 300);
                        }
                    }
                    break;

                case MSG_COUNT_DOWN:
                    // The first tick reveals the skip control and fills it over 3000 ms, matching
                    // the three ticks that follow before the exit.
                    if (skipProgress.getVisibility() != View.VISIBLE) {
                        skipProgress.setVisibility(View.VISIBLE);
                        skipProgress.animateProgress(100, 3000);
                    }

                    // With countdown 3, ticks fire 0, 1, 2 and 3 seconds after the first, the last
                    // one exiting; onViewCreated posts the first at 3000 ms, so the exit comes
                    // about 6 seconds after the view appears.
                    if (countdown > 0) {
                        countdown--;
                        handler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    } else {
                        // No ad was shown in time, so the splash switches to the fade-and-remove
                        // exit and the pending splash load is dropped.
                        if (currentAd == null) {
                            showingHome = true;
                            AdLoader.cancelLoad(context, "splash");
                        }
                        // force skips the 6500 ms minimum in animateExit; the target is the
                        // activity's bird center.
                        animateExit(((MainActivity) context).getBirdCenterX(),
                                ((MainActivity) context).getBirdCenterY(), true);
                    }
                    break;

                case MSG_SHOW_P2P_TIP:
                    // The stored flag stops onCreate from scheduling the tip on later launches.
                    ToastUtils.show(context, R.string.main_notify_no_p2p);
                    SettingsStore.getInstance().setP2pNoticeShown(true);
                    break;

                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Click listener shared by ads drawn in the two layouts and by ViewNativeAd; the image-only
     * home ad gets its own listener in showAd.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // A click stops the countdown so the splash stays while the ad reloads.
            handler.removeMessages(MSG_COUNT_DOWN);
            adDisplayed = true;

            // Unregistering keeps further taps from reaching the old ad while the spinner replaces
            // the action text; showNoImageAd and showNativeAd restore the action text on their
            // next call.
            currentAd.unregisterView();
            if (useSplashLayout) {
                actionText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                emptyActionText.setVisibility(View.INVISIBLE);
                emptyProgress.setVisibility(View.VISIBLE);
            }

            currentAd.reload();
        }

    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is cached here and cast to MainActivity throughout; without it nothing is
        // scheduled.
        context = getActivity();
        if (context == null) {
            return;
        }
        if (!AppUtils.isNetworkConnected(context)) {
            VpnManager.getInstance().logEvent("vpn_0_network_not_available");
        }
        // 检查 p2p 提示
        if (!SettingsStore.getInstance().isP2pNoticeShown()) {
            // Delayed one second so the toast appears after the splash starts.
            handler.sendEmptyMessageDelayed(MSG_SHOW_P2P_TIP, 1000);
        }
        // VIP users skip ad loading entirely; a countdown of 2 makes the exit about a second
        // earlier, and startTime stays 0.
        if (VpnData.isVip()) {
            countdown = 2;
            return;
        }

        // The loader is initialised lazily when the splash placement has no configuration yet.
        if (AdLoader.getPlacementConfig("splash") == null) {
            AdLoader.init(context);
        }

        // While the network checker runs, only the native_home source is requested; otherwise the
        // placement is loaded without a source list.
        if (NetworkChecker.isRunning()) {
            String[] pos = {"native_home"};
            AdLoader.load(context, "splash", pos);
        } else {
            AdLoader.load(context, "splash");
        }

        // The first ad check comes 3 seconds after creation to give the load time; later checks
        // are rescheduled by the handler.
        handler.sendEmptyMessageDelayed(MSG_SHOW_AD_IMAGE, 3000);
        startTime = System.currentTimeMillis();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns the view kept from an earlier creation when one exists instead of inflating a
        // new layout.
        return rootView != null ? rootView : inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Starts the countdown 3 seconds after the view exists, independent of the ad check posted
        // in onCreate; the drawer stays locked until an exit unlocks it.
        handler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 3000);

        ((MainActivity) context).lockDrawer();
        // Views are bound only here; every show and animate method assumes they are set, so none
        // may run before onViewCreated.
        adLayout = rootView.findViewById(R.id.splash_ad_layout);
        adPicLayout = rootView.findViewById(R.id.splash_ad_pic_layout);
        adPicImage = rootView.findViewById(R.id.splash_ad_pic_iv);
        adIconImage = rootView.findViewById(R.id.splash_ad_icon_iv);
        appNameText = rootView.findViewById(R.id.splash_app_name_tv);
        appDescText = rootView.findViewById(R.id.splash_app_desc_tv);
        actionText = rootView.findViewById(R.id.splash_action_tv);
        progressBar = rootView.findViewById(R.id.splash_progress_bar);

        adChoiceLayout = view.findViewById(R.id.splash_ad_choice_layout);
        adContainer = view.findViewById(R.id.splash_ad_container);
        ratingBar = view.findViewById(R.id.splash_rating_bar);

        noImageLayout = view.findViewById(R.id.layout_no_image);
        emptyAdIcon = view.findViewById(R.id.empty_ad_app_ic_iv);
        emptyAdNameText = view.findViewById(R.id.empty_ad_app_name_tv);
        emptyAdDescText = view.findViewById(R.id.empty_ad_app_desc_tv);
        emptyProgress = view.findViewById(R.id.empty_progressbar);
        emptyActionText = view.findViewById(R.id.emtpy_action_tv);
        homeAdImage = view.findViewById(R.id.splash_home_ad_iv);

        skipProgress = view.findViewById(R.id.splash_skip_progress);
        // Skip taps are handled by this fragment in onClick.
        skipProgress.setOnClickListener(this);

        viewCreateTime = System.currentTimeMillis();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Only pending exit messages are dropped on stop; countdown ticks and ad checks stay
        // queued.
        handler.removeMessages(MSG_ANIM_EXIT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every pending message so no tick or ad check touches views after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Draws an ad in the splash container, choosing by type: a CloudTech view is inserted
     * directly, a HomeAd without an icon URL shows as a single image, ViewNativeAd renders itself,
     * and others use the image or no-image layout. VIP users never see an ad.
     */
    private void showAd(BaseNativeAd ad) {
        if (VpnData.isVip()) {
            return;
        }

        // Leaving a CloudTech ad for another type detaches adLayout from its parent before it is
        // re-added below.
        if (!(ad instanceof CloudTechNativeAd) && currentAd != null && currentAd instanceof CloudTechNativeAd) {
            ((ViewGroup) adLayout.getParent()).removeView(adLayout);
        }
        // Ad choices are cleared for every ad and re-added only for Facebook ads.
        adChoiceLayout.removeAllViews();
        if (ad instanceof CloudTechNativeAd) {
            CTAdvanceNative nativeAd = ((CloudTechNativeAd) ad).getNativeAd();
            // A View can have only one parent, so the CloudTech view leaves any previous container
            // before becoming this container's only child.
            ViewParent parent = nativeAd.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(nativeAd);
            }
            adContainer.removeAllViews();
            adContainer.addView(nativeAd);
        } else {
            // Image-only path; it returns before the shared unregister step below and uses its own
            // click listener.
            if (ad instanceof HomeAd && TextUtils.isEmpty(ad.iconUrl)) {
                // homeAdImage and adLayout take turns as the container's child; whichever is
                // absent is swapped in.
                if (adContainer.indexOfChild(homeAdImage) == -1) {
                    adContainer.removeAllViews();
                    adContainer.addView(homeAdImage);
                } else {
                    adContainer.removeView(adLayout);
                }

                homeAdImage.setVisibility(View.VISIBLE);
                homeAdImage.setImageBitmap(ad.image);

                // A non-null tag marks a view that has already faded in; the 200 ms fade runs only
                // the first time, and not when adLayout already faded in.
                if (homeAdImage.getTag() == null && adLayout.getTag() == null) {
                    homeAdImage.setTag(0);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(homeAdImage, "alpha", 0, 1);
                    anim.setDuration(200);
                    anim.start();
                }

                ad.registerView(homeAdImage);
                // A click reloads the ad and stops both the skip animation and the countdown,
                // keeping the splash on screen.
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        adDisplayed = true;
                        ad.reload();

                        skipProgress.cancelAnimation();
                        handler.removeMessages(MSG_COUNT_DOWN);
                    }

                });

                currentAd = ad;
                // Mode 1 flags the splash ad as showing in AdManager and asks the activity for its
                // app wall splash.
                if (adMode == 1) {
                    AdManager.splashAdShowing = true;
                    ((MainActivity) context).showAppWallSplash();
                }
                return;
            }

            if (ad instanceof FacebookNativeAd) {
                NativeAd nativeAd = ((FacebookNativeAd) ad).getNativeAd();
                if (nativeAd != null) {
                    adChoiceLayout.addView(new AdChoicesView(context, nativeAd, true));
                }
            }
            // Makes adLayout the container's child, removing the home ad image if both were
            // present.
            if (adContainer.indexOfChild(adLayout) == -1) {
                adContainer.removeAllViews();
                adContainer.addView(adLayout);
            } else {
                adContainer.removeView(homeAdImage);
            }
        }

        // currentAd still holds the previous ad here, so its registration is released before the
        // new ad registers.
        if (currentAd != null) {
            currentAd.unregisterView();
        }
        if (adMode == 1) {
            AdManager.splashAdShowing = true;
            ((MainActivity) context).showAppWallSplash();
        }

        // ViewNativeAd renders into the container itself, so the title, icon and image views
        // are not filled in.
        if (ad instanceof ViewNativeAd) {
            ((ViewNativeAd) ad).show(adContainer);
            // This path leaves adDisplayed as it was.
            ad.setAdListener(adListener);
            currentAd = ad;
            return;
        }

        // Ads with neither a bitmap nor an image URL use the compact layout; an ad with only an
        // icon goes to showNoImageAd.
        useSplashLayout = false;
        if (ad.image == null && TextUtils.isEmpty(ad.imageUrl)) {
            useSplashLayout = false;
            showNoImageAd(ad);
        } else {
            useSplashLayout = true;
            showNativeAd(ad);
        }

        // currentAd is assigned after the renderers, so inside them it still refers to the
        // previous ad.
        adDisplayed = false;
        currentAd = ad;
        ad.setAdListener(adListener);
    }

    /**
     * Fills the compact layout for an ad without a large image, hiding adLayout and undoing the
     * spinner left by an earlier click.
     */
    private void showNoImageAd(BaseNativeAd ad) {
        // Fades in once, and not at all if the home ad image already faded in.
        if (noImageLayout.getTag() == null && homeAdImage.getTag() == null) {
            noImageLayout.setTag(0);
            ObjectAnimator anim = ObjectAnimator.ofFloat(noImageLayout, "alpha", 0, 1);
            anim.setDuration(200);
            anim.start();
        }
        adLayout.setVisibility(View.GONE);
        noImageLayout.setVisibility(View.VISIBLE);
        emptyProgress.setVisibility(View.INVISIBLE);
        emptyActionText.setVisibility(View.VISIBLE);

        emptyAdNameText.setText(ad.title);
        if (!TextUtils.isEmpty(ad.description)) {
            emptyAdDescText.setText(ad.description);
            emptyAdDescText.setVisibility(View.VISIBLE);
        } else {
            emptyAdDescText.setVisibility(View.INVISIBLE);
        }
        // Line count is known only after layout, so the check waits 200 ms; a single-line
        // description is centred.
        emptyAdDescText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (emptyAdDescText.getLineCount() == 1) {
                    emptyAdDescText.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        }, 200);

        emptyActionText.setText(ad.callToAction);
        // Icon order: loaded bitmap, the app default when there is no URL, else a loading
        // placeholder replaced when the icon arrives.
        if (ad.icon != null) {
            emptyAdIcon.setImageBitmap(ad.icon);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            emptyAdIcon.setImageResource(R.drawable.ad_load_icon);
        } else {
            emptyAdIcon.setImageResource(co.allconnected.lib.ad.R.drawable.native_ad_load_icon);
            ad.loadIcon(new IconLoadListener() {
                @Override
                public void onIconLoaded(BaseNativeAd ad, Bitmap icon) {
                    // Icons arriving after another ad replaced this one are ignored.
                    if (currentAd == ad) {
                        emptyAdIcon.setImageBitmap(icon);
                    }
                }
            });
        }

        // Clears any earlier listener so clicks reach the ad only through its registered view.
        noImageLayout.setOnClickListener(null);

        if (currentAd != null) {
            currentAd.unregisterView();
        }

        // Facebook ads register only the action text as clickable; other ads register the whole
        // layout.
        if (ad instanceof FacebookNativeAd) {
            ad.registerView(emptyActionText);
        } else {
            ad.registerView(noImageLayout);
        }
    }

    /**
     * Fills the large layout with title, description or rating, action text, icon and main image,
     * then registers the ad for clicks.
     */
    private void showNativeAd(BaseNativeAd ad) {
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator anim = ObjectAnimator.ofFloat(adLayout, "alpha", 0, 1);
            anim.setDuration(200);
            anim.start();
        }

        noImageLayout.setVisibility(View.GONE);
        adLayout.setVisibility(View.VISIBLE);
        adPicLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        actionText.setVisibility(View.VISIBLE);

        appNameText.setText(ad.title);
        // Description and rating are exclusive: the rating appears only when the description is
        // empty.
        if (!TextUtils.isEmpty(ad.description)) {
            appDescText.setText(ad.description);
            appDescText.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
        } else {
            ratingBar.setRating(ad.rating);
            ratingBar.setVisibility(View.VISIBLE);
            appDescText.setVisibility(View.INVISIBLE);
        }
        actionText.setText(ad.callToAction);
        if (ad.icon != null) {
            adIconImage.setImageBitmap(ad.icon);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIconImage.setImageResource(R.drawable.ad_load_icon);
        } else {
            adIconImage.setImageResource(co.allconnected.lib.ad.R.drawable.native_ad_load_icon);
            ad.loadIcon(new IconLoadListener() {
                @Override
                public void onIconLoaded(BaseNativeAd ad, Bitmap icon) {
                    if (currentAd == ad) {
                        adIconImage.setImageBitmap(icon);
                    }
                }
            });
        }

        // The main image follows the icon's order: bitmap, default image without a URL, or
        // placeholder plus an async load guarded by currentAd.
        if (ad.image != null) {
            adPicImage.setImageBitmap(ad.image);
        } else if (TextUtils.isEmpty(ad.imageUrl)) {
            adPicImage.setImageResource(R.drawable.native_ad_default_image);
        } else {
            adPicImage.setImageResource(co.allconnected.lib.ad.R.drawable.native_ad_load_image);
            ad.loadImage(new ImageLoadListener() {
                @Override
                public void onImageLoaded(BaseNativeAd ad, Bitmap image) {
                    if (currentAd == ad) {
                        adPicImage.setImageBitmap(image);
                    }
                }
            });
        }

        adLayout.setOnClickListener(null);

        if (currentAd != null) {
            currentAd.unregisterView();
        }

        if (ad instanceof FacebookNativeAd) {
            ad.registerView(actionText);
        } else {
            ad.registerView(adLayout);
        }
    }

    public void setAdMode(int mode) {
        adMode = mode;
    }

    /**
     * Starts ad display at once unless a check is already queued; in mode 1 it also restarts the
     * countdown and skip animation.
     */
    public void startSplashAd() {
        if (!handler.hasMessages(MSG_SHOW_AD_IMAGE)) {
            handler.sendEmptyMessage(MSG_SHOW_AD_IMAGE);
        }
        if (adMode == 1) {
            restartCountdown();
            skipProgress.animateProgress(100, 3000);
        }
    }

    public void restartCountdown() {
        // A queued tick means a countdown is running and it is left alone; otherwise it restarts
        // from 3, ticking now and exiting about 3 seconds later.
        if (!handler.hasMessages(MSG_COUNT_DOWN)) {
            countdown = 3;
            handler.sendEmptyMessage(MSG_COUNT_DOWN);
        }
    }

    /**
     * After showingHome, a 230 ms fade hides the splash and removes the fragment; otherwise a 300
     * ms shrink toward (centerX, centerY) keeps the fragment for showSplashView. Without force,
     * the shrink waits until 6500 ms after onCreate.
     */
    public void animateExit(float centerX, float centerY, boolean force) {
        handler.removeMessages(MSG_ANIM_EXIT);
        if (showingHome) {
            if (rootView == null || System.currentTimeMillis() - lastAnimTime <= 500L) {
                return;
            }
            lastAnimTime = System.currentTimeMillis();

            // Both the view animator and the ObjectAnimator fade to 0; only the ObjectAnimator's
            // end triggers the removal.
            rootView.animate().alpha(0f).setDuration(230L);
            ObjectAnimator anim = ObjectAnimator.ofFloat(rootView, "alpha", 1, 0);
            anim.setDuration(230);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (context != null && context instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) context;
                        mainActivity.hideSplash();
                        mainActivity.unlockDrawer();
                        mainActivity.removeSplashFragment();
                        if (firstLaunch) {
                            mainActivity.tryRefreshConnect();
                        }
                    }

                    // Preloads the connected-screen ads if no ad check already did.
                    if (!homeAdShown) {
                        showConnectedAds();
                    }
                }
            });
            anim.start();
        } else {
            // Unforced calls before 6500 ms are dropped; a call at 5000 ms returns without
            // animating.
            if (!force && System.currentTimeMillis() - startTime < 6500L) {
                return;
            }

            // Ad polling stops before the debounce check, so even a dropped call ends pending ad
            // checks.
            handler.removeMessages(MSG_SHOW_AD_IMAGE);
            if (rootView == null || System.currentTimeMillis() - lastAnimTime <= 1000L) {
                return;
            }
            lastAnimTime = System.currentTimeMillis();

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(rootView, "scaleX", 1, 0);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(rootView, "scaleY", 1, 0);
            scaleXAnim.setDuration(300);
            scaleYAnim.setDuration(300);

            // Moves the view's center to the target: with width 1080 and centerX 900, dx = 900 -
            // 540 = 360; the halving is integer division.
            float dx = centerX - rootView.getWidth() / 2;
            ObjectAnimator transXAnim = ObjectAnimator.ofFloat(rootView, "translationX", 0, dx);
            float dy = centerY - rootView.getHeight() / 2;
            ObjectAnimator transYAnim = ObjectAnimator.ofFloat(rootView, "translationY", 0, dy);
            transXAnim.setDuration(200);
            transYAnim.setDuration(200);
            // Translation starts 100 ms in and runs 200 ms, ending together with the 300 ms scale.
            transXAnim.setStartDelay(100);
            transYAnim.setStartDelay(100);

            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rootView, "alpha", 1, 0.7f);
            alphaAnim.setDuration(300);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    skipProgress.setVisibility(View.INVISIBLE);
                    // Hidden, not removed, so showSplashView can grow it back from the same
                    // offset.
                    rootView.setVisibility(View.INVISIBLE);
                    if (adDisplayed) {
                        adLayout.setTag(null);
                        adLayout.setVisibility(View.INVISIBLE);
                    }

                    if (context != null && context instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) context;
                        mainActivity.hideSplash();
                        mainActivity.unlockDrawer();

                        if (firstLaunch) {
                            mainActivity.tryRefreshConnect();
                            // Cleared so later shrink exits do not refresh the connection again.
                            firstLaunch = false;
                        }
                    }

                }

            });
            animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim, transXAnim, transYAnim);
            animatorSet.start();
        }
    }

    /**
     * Reverses the shrink exit, growing the view from scale 0, alpha 0.7 and its current offset
     * back into place. It sets showingHome, so the next exit fades and removes the fragment.
     */
    public void showSplashView() {
        if (rootView == null) {
            return;
        }

        showingHome = true;
        rootView.setVisibility(View.VISIBLE);

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(rootView, "scaleX", 0, 1);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(rootView, "scaleY", 0, 1);
        scaleXAnim.setDuration(300);
        scaleYAnim.setDuration(300);

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rootView, "alpha", 0.7f, 1);
        alphaAnim.setDuration(300);
        float posX = rootView.getTranslationX();
        ObjectAnimator transXAnim = ObjectAnimator.ofFloat(rootView, "translationX", posX, 0);
        float posY = rootView.getTranslationY();
        ObjectAnimator transYAnim = ObjectAnimator.ofFloat(rootView, "translationY", posY, 0);
        transXAnim.setDuration(200);
        transYAnim.setDuration(200);
        transXAnim.setStartDelay(100);
        transYAnim.setStartDelay(100);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnim, scaleYAnim, alphaAnim, transXAnim, transYAnim);
        animatorSet.start();
        ((MainActivity) context).lockDrawer();

        skipProgress.setVisibility(View.VISIBLE);
        // In mode 2 the skip control is shown already full.
        if (adMode == 2) {
            skipProgress.setProgress(100);
        }
    }

    @Override
    public void onClick(View v) {
        // Skipping stops the countdown and forces an immediate shrink exit; with no ad shown, the
        // pending splash load is cancelled.
        if (v.getId() == R.id.splash_skip_progress) {
            handler.removeMessages(MSG_COUNT_DOWN);
            skipProgress.cancelAnimation();
            animateExit(((MainActivity) context).getBirdCenterX(), ((MainActivity) context).getBirdCenterY(), true);
            if (currentAd == null) {
                AdLoader.cancelLoad(context, "splash");
            }
        }
    }

    /**
     * Marks homeAdShown first, even for VIP users, then preloads the full-screen ad when ads are
     * enabled for main and the native ad when no rating prompt is due.
     */
    private void showConnectedAds() {
        homeAdShown = true;
        if (VpnData.isVip()) {
            return;
        }

        AppContext application = AppContext.getInstance();
        if (RateManager.isAdEnabled(application, "main")) {
            AdLoader.preload(application, "vpn_connected_full", "full_admob");
        }

        if (!RateManager.shouldShowRate(application, "main")) {
            AdLoader.preload(application, "vpn_connected_native", "native_advanced_admob");
        }
    }
}
