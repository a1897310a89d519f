/*
 * Shows one native ad on the connection result screen. It falls back to a self-loading banner when
 * no ad is available, and hides itself entirely for VIP users. On each start it fetches the ad for
 * the "vpn_connected_native" placement into currentAd, and updateAdState then chooses between
 * hiding, the banner fallback and showAd, which binds the ad into containerLayout. previousAd
 * remembers the last ad shown, so the next showAd can unregister it and late image or icon loads
 * for a replaced ad are dropped. Closing the ad runs onAdClosed, which releases it, clears
 * currentAd and requests new ads.
 */
package com.velvovia.vpn.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.TextView;

import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.base.AdListener;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.ad.nativead.CloudTechNativeAd;
import co.allconnected.lib.ad.nativead.DuappsNativeAd;
import co.allconnected.lib.ad.nativead.FacebookNativeAd;
import co.allconnected.lib.ad.nativead.IconLoadListener;
import co.allconnected.lib.ad.nativead.ImageLoadListener;
import co.allconnected.lib.ad.nativead.ViewNativeAd;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.vip.receiver.DuappsAdReceiver;

import com.cloudtech.ads.core.CTAdvanceNative;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.ads.BannerAdView;
import com.velvovia.vpn.app.AppContext;

import java.util.ArrayList;
import java.util.List;

import usa.vpn.unblock.proxy.usa.R;

public class ConnectResultFragment extends Fragment {
    private FrameLayout adPicLayout;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private LinearLayout adInfoLayout;

    private ContentLoadingProgressBar progressBar;
    private TextView actionView;
    private View installLayout;

    /**
     * The ad to show; null when none was available or after it was closed. It is released in
     * onAdClosed and onDestroy.
     */
    private BaseNativeAd currentAd;
    /**
     * The ad last bound by showAd, set at its end. The async image and icon callbacks compare
     * against it, and it is unregistered before the next ad is bound.
     */
    private BaseNativeAd previousAd;

    private FrameLayout choiceLayout;
    private LinearLayout adLayout;
    /**
     * Banner fallback, created lazily the first time no native ad is present and added to
     * adLayout.
     */
    private BannerAdView adLoadingView;
    private ImageView shadowView;

    /**
     * showAd clears it before adding either a CloudTech ad's own view or adLayout.
     */
    private FrameLayout containerLayout;

    /**
     * Routes the ad's close event to this fragment's own onAdClosed; it is set on each native ad
     * taken in onStart.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ConnectResultFragment.this.onAdClosed();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_connect_result, null);
        adPicLayout = (FrameLayout) root.findViewById(R.id.connect_ad_pic_layout);
        adPicView = (ImageView) root.findViewById(R.id.connect_ad_pic_iv);
        adIconView = (ImageView) root.findViewById(R.id.connect_ad_icon_iv);
        appNameView = (TextView) root.findViewById(R.id.connect_app_name_tv);
        appDescView = (TextView) root.findViewById(R.id.connect_app_desc_tv);
        adInfoLayout = (LinearLayout) root.findViewById(R.id.connect_ad_info_layout);
        progressBar = (ContentLoadingProgressBar) root.findViewById(R.id.connect_progress_bar);
        actionView = (TextView) root.findViewById(R.id.connect_action_tv);
        installLayout = root.findViewById(R.id.connect_install_layout);
        adLayout = (LinearLayout) root.findViewById(R.id.connect_ad_layout);
        shadowView = (ImageView) root.findViewById(R.id.connect_ad_shadow_iv);
        choiceLayout = (FrameLayout) root.findViewById(R.id.connect_ad_choice_layout);
        containerLayout = (FrameLayout) root.findViewById(R.id.connect_ad_container);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asked on every start, so a restarted fragment can pick up a newer ad; a null or
        // non-native result leaves currentAd as it was.
        BaseAd ad = AdLoader.getAd(AppContext.getInstance(), "vpn_connected_native");
        if (ad != null && ad instanceof BaseNativeAd) {
            currentAd = (BaseNativeAd) ad;
            currentAd.setAdListener(adListener);
        }
        updateAdState();
    }

    /**
     * Order matters: VIP wins over everything, and a view that is already GONE (not created yet,
     * or hidden for VIP earlier) is left alone.
     */
    private void updateAdState() {
        if (VpnData.isVip()) {
            setViewVisibility(View.GONE);
            return;
        }
        if (getViewVisibility() == View.GONE) {
            return;
        }
        if (currentAd == null) {
            adPicLayout.setVisibility(View.GONE);
            adInfoLayout.setVisibility(View.GONE);

            // Created once; later calls reuse the same banner.
            if (adLoadingView == null) {
                initAdLoadingView();
            }

            // INVISIBLE keeps the layout space while the banner loads; its loaded callback reruns
            // this method through updateRunnable, which then makes the view VISIBLE.
            if (adLoadingView.isLoaded()) {
                setViewVisibility(View.VISIBLE);
            } else {
                setViewVisibility(View.INVISIBLE);
            }
        } else {
            showAd();
        }
    }

    public void showAd() {
        if (currentAd == null) {
            adPicLayout.setVisibility(View.GONE);
            adInfoLayout.setVisibility(View.GONE);
            return;
        }

        // When switching away from a CloudTech ad, adLayout is detached from any parent it still
        // has so it can be put back into the container below.
        if (!(currentAd instanceof CloudTechNativeAd) && previousAd != null && previousAd instanceof CloudTechNativeAd) {
            ViewParent adParent = adLayout.getParent();
            if (adParent != null) {
                ((ViewGroup) adParent).removeView(adLayout);
            }
        }

        setViewVisibility(View.VISIBLE);

        // A view can have only one parent, so the ad's own view is detached from wherever it was
        // before going into the cleared container.
        if (currentAd instanceof CloudTechNativeAd) {
            CTAdvanceNative nativeAdView = ((CloudTechNativeAd) currentAd).getNativeAd();
            ViewParent parent = nativeAdView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(nativeAdView);
            }
            containerLayout.removeAllViews();
            containerLayout.addView(nativeAdView);
        } else {
            // adLayout is re-added only when missing, so consecutive non-CloudTech ads keep the
            // same layout in place.
            if (containerLayout.indexOfChild(adLayout) == -1) {
                ViewParent parent = adLayout.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(adLayout);
                }
                containerLayout.removeAllViews();
                containerLayout.addView(adLayout);
            }
        }

        // Releases the click registration of the ad shown before, so that only the new ad is
        // registered.
        if (previousAd != null) {
            previousAd.unregisterView();
        }

        // this ad type renders its own view into the container
        if (currentAd instanceof ViewNativeAd) {
            ((ViewNativeAd) currentAd).show(containerLayout);
            // Recorded before returning so the next call unregisters this ad; the title, image and
            // icon binding below is skipped for this type.
            previousAd = currentAd;
            return;
        }

        if (currentAd.image != null || !TextUtils.isEmpty(currentAd.imageUrl)) {
            adPicLayout.setVisibility(View.VISIBLE);

            // A ready bitmap is used at once; otherwise it is loaded and applied only if this ad
            // is still the last one shown, since previousAd is set to it at the end of this
            // method.
            if (currentAd.image != null) {
                adPicView.setImageBitmap(currentAd.image);
                shadowView.setImageBitmap(currentAd.image);
            } else if (!TextUtils.isEmpty(currentAd.imageUrl)) {
                currentAd.loadImage(new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(BaseNativeAd ad, Bitmap bitmap) {
                        if (previousAd == ad) {
                            adPicView.setImageBitmap(bitmap);
                            shadowView.setImageBitmap(bitmap);
                        }
                    }
                });
            } else {
                adPicView.setImageResource(R.drawable.native_ad_default_image);
            }

            // Cleared first so repeated calls never stack AdChoices views.
            choiceLayout.removeAllViews();
            if (currentAd instanceof FacebookNativeAd) {
                NativeAd nativeAd = ((FacebookNativeAd) currentAd).getNativeAd();
                if (nativeAd != null) {
                    AdChoicesView adChoiceView = new AdChoicesView(getContext(), nativeAd, true);
                    choiceLayout.addView(adChoiceView);
                }
                // For this type only the install button is registered as clickable; other types
                // register the picture and the install button inside adLayout.
                currentAd.registerView(installLayout);
            } else {
                List<View> clickViews = new ArrayList<>();
                clickViews.add(adPicLayout);
                clickViews.add(installLayout);
                currentAd.registerView(adLayout, clickViews);
            }
        } else {
            adPicLayout.setVisibility(View.GONE);
            // Without a picture, the whole ad layout is registered.
            currentAd.registerView(adLayout);
        }

        adInfoLayout.setVisibility(View.VISIBLE);
        // Hides the banner fallback if it was created earlier, now that a native ad takes the
        // space.
        if (adLoadingView != null) {
            adLoadingView.setVisibility(View.GONE);
        }
        // The progress bar shown by onAdClosed gives way to the install button again.
        progressBar.setVisibility(View.GONE);
        installLayout.setVisibility(View.VISIBLE);

        appNameView.setText(currentAd.title);
        appDescView.setText(currentAd.description);
        actionView.setText(currentAd.callToAction);

        // center the description once it has been laid out on a single line
        appDescView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (appDescView.getLineCount() == 1) {
                    appDescView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        }, 500);

        if (currentAd.icon != null) {
            adIconView.setImageBitmap(currentAd.icon);
        } else if (!TextUtils.isEmpty(currentAd.iconUrl)) {
            // Placeholder shown until the icon arrives; the callback applies the icon only if this
            // ad is still previousAd.
            adIconView.setImageResource(co.allconnected.lib.ad.R.drawable.native_ad_load_icon);
            currentAd.loadIcon(new IconLoadListener() {
                @Override
                public void onIconLoaded(BaseNativeAd ad, Bitmap bitmap) {
                    if (previousAd == ad) {
                        adIconView.setImageBitmap(bitmap);
                    }
                }
            });
        } else {
            adIconView.setImageResource(R.drawable.ad_load_icon);
        }

        try {
            // Clears any click listener on adLayout; a failure is logged and previousAd is still
            // recorded.
            adLayout.setOnClickListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        previousAd = currentAd;
    }

    /**
     * Builds the banner fallback. When it finishes loading, updateAdState is rerun on the UI
     * thread, unless the fragment no longer has an activity.
     */
    private void initAdLoadingView() {
        adLoadingView = new BannerAdView(getActivity());
        adLoadingView.setAdLoadedListener(new BannerAdView.AdLoadedListener() {
            @Override
            public void onAdLoaded() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(updateRunnable);
                }
            }
        });
        adLayout.addView(adLoadingView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adLayout.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onAdClosed clears currentAd once it has released it, so that ad is not released here
        // again.
        if (currentAd != null) {
            currentAd.unregisterView();
            currentAd.destroy();
        }
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateAdState();
        }
    };

    /**
     * Does nothing before the view is created or after it is gone.
     */
    public void setViewVisibility(int visibility) {
        if (getView() != null) {
            getView().setVisibility(visibility);
        }
    }

    public int getViewVisibility() {
        // Reports GONE when there is no view, which makes updateAdState return early.
        return getView() != null ? getView().getVisibility() : View.GONE;
    }

    /**
     * Releases and forgets the closed ad, shows the progress bar in place of the install button
     * and asks for fresh ads. An exception stops the remaining steps and is logged instead of
     * reaching the caller.
     */
    private void onAdClosed() {
        try {
            currentAd.unregisterView();
            currentAd.destroy();
            installLayout.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // This must run before currentAd is cleared, because getAdRank reads it. Only a
            // DuappsNativeAd with a positive placement id reports the state; other types give -1
            // and are skipped.
            if (getAdRank() > 0) {
                DuappsAdReceiver.notifyAdState("vpn_connected_native", false);
            }
            // The closed ad is gone: the next start shows a fresh ad or the banner fallback.
            currentAd = null;
            AdManager.loadAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Placement id of a DuappsNativeAd cast to int, or -1 for any other ad type or for null.
     */
    public int getAdRank() {
        return currentAd instanceof DuappsNativeAd ? (int) ((DuappsNativeAd) currentAd).getPlacementId() : -1;
    }
}
