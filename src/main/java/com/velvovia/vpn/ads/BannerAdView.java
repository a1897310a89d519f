/*
 * Builds a horizontal row of a 40dp icon and a title, asks the ad library to load the "banner"
 * placement and, if a native ad comes back at construction, fills the row with it. The loaded flag
 * and the listener are set only after the title is set and, when the ad has an icon URL, after its
 * bitmap arrives. Callers can poll isLoaded or register a listener.
 */
package com.velvovia.vpn.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.allconnected.lib.ad.AdLoader;
import co.allconnected.lib.ad.base.BaseAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.ad.nativead.IconLoadListener;

import com.velvovia.vpn.helper.AppUtils;

/**
 * Banner fallback: the ad stand-in's "banner" ad as an icon and a title. It keeps its space, and
 * counts as loaded once the ad and its icon are there.
 */
public class BannerAdView extends LinearLayout {
    private static final String PLACEMENT = "banner";
    private final ImageView iconView;
    private final TextView titleView;
    private boolean loaded;
    private AdLoadedListener adLoadedListener;

    public interface AdLoadedListener {
        void onAdLoaded();
    }

    public BannerAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        // The 50dp minimum height keeps the row's space even when no ad fills it.
        setMinimumHeight(AppUtils.dpToPx(50));
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(AppUtils.dpToPx(40), AppUtils.dpToPx(40)));
        titleView = new TextView(context);
        titleView.setPadding(AppUtils.dpToPx(8), 0, 0, 0);
        // Zero width with weight 1 lets the title take all the width left beside the icon.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        AdLoader.load(context, PLACEMENT);
        // Only an ad returned here is shown, and this view makes no later request. If none comes
        // back or it is not a native ad, the row stays empty and isLoaded stays false.
        BaseAd ad = AdLoader.getAd(context, PLACEMENT);
        if (ad instanceof BaseNativeAd) {
            showAd((BaseNativeAd) ad);
        }
    }

    private void showAd(BaseNativeAd ad) {
        titleView.setText(ad.title);
        ad.registerView(this);
        if (TextUtils.isEmpty(ad.iconUrl)) {
            onLoaded();
        } else {
            // Loaded is reported from the icon callback, so an ad with an icon URL counts as
            // loaded only once its bitmap is set.
            ad.loadIcon(new IconLoadListener() {
                @Override
                public void onIconLoaded(BaseNativeAd ad, Bitmap icon) {
                    iconView.setImageBitmap(icon);
                    onLoaded();
                }
            });
        }
    }

    private void onLoaded() {
        loaded = true;
        // A listener set after this ran gets no call, so check isLoaded as well.
        if (adLoadedListener != null) {
            adLoadedListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdLoadedListener(AdLoadedListener listener) {
        adLoadedListener = listener;
    }
}
