/*
 * Shows one ad slot for a scene and picks its look from the type of ad the loader has ready: a
 * library-drawn Admob layout, a native ad filled into the fragment's own image, icon and text
 * views or supplied as a ready view, or a banner fallback when no native ad is available. onStart
 * fetches the ready ad for the scene, or asks the loader for one, then calls updateAdView, which
 * decides content and visibility. onStop releases whatever was shown, or requests a fresh load.
 * When the ad is closed, the listener swaps the button for a progress bar and asks AdManager to
 * load ads.
 */
package com.velvovia.vpn.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.base.AdListener;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.extra.ExtraNativeAd;
import co.allconnected.lib.ad.nativead.AdmobNativeAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.ad.nativead.DuappsNativeAd;
import co.allconnected.lib.ad.nativead.FacebookNativeAd;
import co.allconnected.lib.ad.nativead.IconLoadListener;
import co.allconnected.lib.ad.nativead.ImageLoadListener;
import co.allconnected.lib.ad.nativead.ViewNativeAd;
import co.allconnected.lib.data.VpnData;
import co.allconnected.lib.vip.receiver.DuappsAdReceiver;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.ads.BannerAdView;
import com.velvovia.vpn.app.AppContext;

import usa.vpn.unblock.proxy.usa.R;

public class NativeAdFragment extends Fragment {

    private ImageView adImageView;
    private ImageView adIconView;
    private TextView headlineView;
    private TextView bodyView;
    private TextView callToActionView;
    private View picLayout;
    private View infoLayout;
    private ContentLoadingProgressBar progressBar;

    private BannerAdView bannerAdView;
    private LinearLayout adLayout;

    /**
     * Key passed to AdLoader; it stays "unknown" until setScene or the scene argument replaces it.
     */
    private String scene;

    /**
     * The ad the loader returned at the last onStart, possibly null; its runtime type picks the
     * branch in updateAdView.
     */
    private BaseAd currentAd;
    /**
     * The ad whose data is bound to the views; it keeps its value when the new currentAd is an
     * ExtraNativeAd, and onStop clears it together with shownAd.
     */
    private BaseNativeAd nativeAd;
    private FrameLayout choiceLayout;
    private FrameLayout containerLayout;

    private boolean adRequested = false;

    /**
     * Last ad put on screen by either the Admob or the native branch; onStop releases it, and a
     * non-null value there means no new load is requested.
     */
    private BaseNativeAd shownAd;

    public NativeAdFragment() {
        scene = "unknown";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_native_ad_layout, null);

        adLayout = (LinearLayout) parentView.findViewById(R.id.layout_ad);

        picLayout = parentView.findViewById(R.id.native_ad_pic_layout);
        infoLayout = parentView.findViewById(R.id.native_ad_info_layout);

        adImageView = (ImageView) parentView.findViewById(co.allconnected.lib.vip.R.id.ad_image);
        adIconView = (ImageView) parentView.findViewById(co.allconnected.lib.vip.R.id.ad_icon);
        headlineView = (TextView) parentView.findViewById(co.allconnected.lib.vip.R.id.ad_headline);
        bodyView = (TextView) parentView.findViewById(co.allconnected.lib.vip.R.id.ad_body);
        callToActionView = (TextView) parentView.findViewById(co.allconnected.lib.vip.R.id.ad_call_to_action);
        progressBar = (ContentLoadingProgressBar) parentView.findViewById(R.id.action_progress);

        choiceLayout = (FrameLayout) parentView.findViewById(R.id.native_ad_choice_layout);
        containerLayout = (FrameLayout) parentView.findViewById(R.id.native_ad_container);
        return parentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (null != arguments) {
            // When arguments exist, the scene argument replaces the default; a missing key makes
            // getString return null, so scene becomes null.
            scene = arguments.getString("scene");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Taken fresh on every start, so returning to the screen can show a different kind of ad
        // than before.
        currentAd = AdLoader.getAd(AppContext.getInstance(), scene);

        if (currentAd != null) {
            // Only a ready ad gets the listener. The load requested otherwise is not awaited, so
            // updateAdView below runs with a null currentAd and falls to the banner branch.
            currentAd.setAdListener(adListener);
        } else {
            AdLoader.loadAd(AppContext.getInstance(), scene, new String[0]);
        }

        updateAdView();
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A shown ad is released on stop, and is not drawn again. When nothing was shown and the
        // user is not VIP, a load is requested so an ad can be ready at the next start.
        if (shownAd != null) {
            shownAd.unregisterView();
            shownAd.destroy();
            shownAd = null;
            nativeAd = null;
        } else if (!VpnData.isVip()) {
            AdLoader.loadAd(AppContext.getInstance(), scene, new String[0]);
        }
    }

    /**
     * Closing is the only ad event handled here; it routes to onAdDismissed.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            onAdDismissed();
        }
    };

    /**
     * Wraps updateAdView so the banner's load callback can hand it to runOnUiThread and have the
     * views changed on the UI thread.
     */
    private Runnable updateAdTask = new Runnable() {
        @Override
        public void run() {
            updateAdView();
        }
    };

    public void setBackgroundRes(int resId) {
        // Before onCreateView returns, or once the view is gone, getView is null and the call does
        // nothing.
        if (getView() != null) {
            getView().setBackgroundResource(resId);
        }
    }

    public void setContentVisibility(int visibility) {
        if (getView() != null) {
            getView().setVisibility(visibility);
        }
    }

    public int getContentVisibility() {
        // With no view, GONE is reported, which makes updateAdView return early.
        return getView() != null ? getView().getVisibility() : View.GONE;
    }

    private void createBannerView() {
        bannerAdView = new BannerAdView(getActivity());
        bannerAdView.setAdLoadedListener(new BannerAdView.AdLoadedListener() {
            @Override
            public void onAdLoaded() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(updateAdTask);
                }
            }
        });
        // The banner fills adLayout's width, so it shows in the same container slot as native ads.
        adLayout.addView(bannerAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void updateAdView() {
        // VIP is checked first, so the slot is hidden even when an earlier call made it visible.
        if (VpnData.isVip()) {
            setContentVisibility(View.GONE);
            return;
        }

        // A GONE slot is left untouched, whether it was hidden by VIP, by a caller or has no view
        // yet; INVISIBLE, the state while a banner waits to load, still passes.
        if (getContentVisibility() == View.GONE) {
            return;
        }

        // An Admob native ad draws itself into adLayout from one of two layouts, after clearing
        // whatever adLayout held, the banner included.
        if (currentAd != null && currentAd instanceof AdmobNativeAd) {
            adLayout.removeAllViews();
            ((AdmobNativeAd) currentAd)
                    .showInLayout(adLayout, R.layout.layout_server_admob_ad_install, R.layout.layout_server_admob_ad_content);
            setContentVisibility(View.VISIBLE);
            currentAd.setAdListener(adListener);
            // Recorded so onStop can unregister and destroy it.
            shownAd = (BaseNativeAd) currentAd;
        } else if (currentAd != null && currentAd instanceof BaseNativeAd) {
            // A native ad uses the picture and info sections and hides any banner.
            picLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            if (bannerAdView != null) {
                bannerAdView.setVisibility(View.GONE);
            }

            // An ExtraNativeAd leaves the previous nativeAd in place, so the old ad is drawn
            // again. With no previous one, as after a stop, nothing is drawn.
            if (currentAd instanceof BaseNativeAd && !(currentAd instanceof ExtraNativeAd)) {
                nativeAd = (BaseNativeAd) currentAd;
            }

            if (nativeAd != null) {
                if (!(nativeAd instanceof ViewNativeAd) && shownAd != null && shownAd instanceof ViewNativeAd) {
                    ((ViewGroup) adLayout.getParent()).removeView(adLayout);
                }
                setContentVisibility(View.VISIBLE);

                // Old ad-choices badges are cleared on every bind; only a Facebook ad with a
                // non-null inner ad adds a new one.
                choiceLayout.removeAllViews();
                // A ViewNativeAd supplies a whole view that replaces the container's content;
                // other native ads are drawn by filling adLayout.
                if (nativeAd instanceof ViewNativeAd) {
                    ViewNativeAd startAppNativeAd = (ViewNativeAd) nativeAd;
                    containerLayout.removeAllViews();
                    containerLayout.addView(startAppNativeAd.getAdView());
                } else {

                    if (nativeAd instanceof FacebookNativeAd) {
                        NativeAd facebookAd = ((FacebookNativeAd) nativeAd).getNativeAd();
                        if (facebookAd != null)
                            choiceLayout.addView(new AdChoicesView(getContext(), facebookAd, true));
                    }
                    // adLayout is put back only when it is missing from the container, so repeated
                    // binds of data ads keep the same view in place.
                    if (containerLayout.indexOfChild(adLayout) == -1) {
                        containerLayout.removeAllViews();
                        containerLayout.addView(adLayout);
                    }
                }

                // Undoes onAdDismissed's swap of the call-to-action for the progress bar.
                progressBar.setVisibility(View.GONE);
                callToActionView.setVisibility(View.VISIBLE);

                headlineView.setText(nativeAd.title);
                bodyView.setText(nativeAd.description);
                callToActionView.setText(nativeAd.callToAction);

                // A loaded bitmap is used at once; with no URL the app's fixed icon is shown;
                // otherwise a placeholder stays until the icon loads.
                if (nativeAd.icon != null) {
                    adIconView.setImageBitmap(nativeAd.icon);
                } else if (TextUtils.isEmpty(nativeAd.iconUrl)) {
                    adIconView.setImageResource(R.drawable.ad_load_icon);
                } else {
                    adIconView.setImageResource(co.allconnected.lib.ad.R.drawable.native_ad_load_icon);
                    nativeAd.loadIcon(new IconLoadListener() {
                        @Override
                        public void onIconLoaded(BaseNativeAd ad, Bitmap bmp) {
                            // The callback arrives later: if another ad was bound in the meantime,
                            // nativeAd no longer equals ad and the late bitmap is dropped.
                            if (nativeAd == ad) {
                                adIconView.setImageBitmap(bmp);
                            }
                        }
                    });
                }

                // Same three-way choice as for the icon, with the same check against a stale
                // callback.
                if (nativeAd.image != null) {
                    adImageView.setImageBitmap(nativeAd.image);
                } else if (TextUtils.isEmpty(nativeAd.imageUrl)) {
                    adImageView.setImageResource(R.drawable.native_ad_default_image);
                } else {
                    adImageView.setImageResource(co.allconnected.lib.ad.R.drawable.native_ad_load_image);
                    nativeAd.loadImage(new ImageLoadListener() {
                        @Override
                        public void onImageLoaded(BaseNativeAd ad, Bitmap bmp) {
                            if (nativeAd == ad) {
                                adImageView.setImageBitmap(bmp);
                            }
                        }
                    });
                }

                try {
                    // The click listener is cleared and the ad unregistered before registerView,
                    // so a rebind starts from an unregistered layout; any failure is printed and
                    // binding ends there.
                    adLayout.setOnClickListener(null);
                    nativeAd.unregisterView();
                    nativeAd.registerView(adLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set even when registration failed, so onStop still releases this ad.
                shownAd = nativeAd;
            }
        } else {
            // Without a native ad, the picture and info sections are hidden and the banner takes
            // the slot.
            picLayout.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            // The banner is built once and reused on later updates.
            if (null == bannerAdView) {
                createBannerView();
            } else if (bannerAdView.getParent() == null) {
                // An Admob ad cleared adLayout, the banner with it.
                adLayout.addView(bannerAdView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            bannerAdView.setVisibility(View.VISIBLE);
            // A view native ad took adLayout's place in the container.
            if (containerLayout.indexOfChild(adLayout) == -1) {
                containerLayout.removeAllViews();
                containerLayout.addView(adLayout);
            }

            // Until the banner has loaded, the slot stays INVISIBLE and keeps its space. Once the
            // banner loads, its callback reruns this method, which then makes the slot VISIBLE.
            if (bannerAdView.isLoaded()) {
                setContentVisibility(View.VISIBLE);
            } else {
                setContentVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only a DuappsNativeAd yields a value, its placement id cast from long to int; any other
     * type, or no ad, gives -1.
     */
    public int getAdValue() {
        if (currentAd instanceof DuappsNativeAd) {
            return (int) (((DuappsNativeAd) currentAd).getPlacementId());
        }

        return -1;
    }

    /**
     * Swaps the call-to-action for the progress bar until a later updateAdView hides the bar
     * again. A null shownAd throws inside the try, which skips the remaining steps.
     */
    private void onAdDismissed() {
        try {
            shownAd.unregisterView();
            callToActionView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // getAdValue looks at currentAd, not shownAd, so the receiver is notified only when
            // the current ad is a DuappsNativeAd with a positive placement id.
            if (getAdValue() > 0) {
                DuappsAdReceiver.notifyAdState(scene, false);
            }

            AdManager.loadAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
