/*
 * Card that shows a native ad in an inflated layout and keeps a pulsing scale animation on its
 * call-to-action text. bindAd takes one of two paths: an AdmobNativeAd renders itself into
 * adLayout from two layouts, while any other ad has its title, body, call to action, icon and
 * image copied into the views and is then registered on adLayout through showAd. The shared
 * adListener reacts to a click by swapping the call to action for a progress bar and reloading the
 * ad, and the non-Admob path of a later bindAd shows the call to action again. The bound ad is
 * released from its views when the layout leaves the window.
 */
package com.velvovia.vpn.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.allconnected.lib.ad.base.AdListener;
import co.allconnected.lib.ad.nativead.AdmobNativeAd;
import co.allconnected.lib.ad.nativead.BaseNativeAd;
import co.allconnected.lib.ad.nativead.FacebookNativeAd;
import co.allconnected.lib.ad.nativead.IconLoadListener;
import co.allconnected.lib.ad.nativead.ImageLoadListener;
import co.allconnected.lib.vip.utils.RoundedBitmapHelper;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.velvovia.vpn.helper.AppUtils;

import usa.vpn.unblock.proxy.usa.R;

public class NativeAdLayout extends LinearLayout {
  private BaseNativeAd ad;
  private Context context;
  private ImageView adIcon;
  private ImageView adImage;
  private LinearLayout adLayout;
  private TextView headlineView;
  private TextView bodyView;
  private TextView callToActionView;
  private ContentLoadingProgressBar progressBar;
  private boolean loading;
  private AnimatorSet ctaAnimator;
  private FrameLayout adChoiceLayout;

  public NativeAdLayout(Context context) {
    this(context, null);
  }

  public NativeAdLayout(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NativeAdLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    initViews();
  }

  private void initViews() {
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    LayoutInflater.from(context).inflate(R.layout.layout_native_ad_view, this, true);
    adImage = (ImageView) findViewById(co.allconnected.lib.vip.R.id.ad_image);
    adIcon = (ImageView) findViewById(co.allconnected.lib.vip.R.id.ad_icon);
    headlineView = (TextView) findViewById(co.allconnected.lib.vip.R.id.ad_headline);
    bodyView = (TextView) findViewById(co.allconnected.lib.vip.R.id.ad_body);
    callToActionView = (TextView) findViewById(co.allconnected.lib.vip.R.id.ad_call_to_action);
    progressBar = (ContentLoadingProgressBar) findViewById(co.allconnected.lib.vip.R.id.progressForwarding);

    adLayout = (LinearLayout) findViewById(R.id.layout_ad);
    adChoiceLayout = (FrameLayout) findViewById(R.id.adChoiceLayout);
  }

  public void bindAd(BaseNativeAd ad) {
    // A null ad is ignored and the ad bound before stays bound.
    if (ad == null) return;
    if (ad instanceof AdmobNativeAd) {
      // Old content is cleared first because showInLayout fills adLayout with the install or the
      // content layout.
      adLayout.removeAllViews();
      ((AdmobNativeAd) ad).showInLayout(adLayout, R.layout.layout_server_admob_ad_install,
          R.layout.layout_server_admob_ad_content);
      ad.setAdListener(adListener);
      this.ad = ad;
      //reset call to action view
      callToActionView = (TextView) findViewById(co.allconnected.lib.vip.R.id.ad_call_to_action);
      // The pulse is built again for the new call-to-action view.
      stopCtaAnimation();
      // Nulling the set makes startCtaAnimation build a new one that targets the call-to-action
      // view just looked up; the cancelled set still targets the old view.
      ctaAnimator = null;
      startCtaAnimation();
    } else {
      // Any AdChoices view left by an earlier ad is removed; only a FacebookNativeAd with a
      // non-null NativeAd gets a new one.
      adChoiceLayout.removeAllViews();
      if (ad instanceof FacebookNativeAd) {
        NativeAd nativeAd = ((FacebookNativeAd) ad).getNativeAd();
        if (nativeAd != null) {
          AdChoicesView adChoicesView =
              new AdChoicesView(context.getApplicationContext(), nativeAd, true);
          adChoiceLayout.addView(adChoicesView);
        }
      }
      // The tag marks that adLayout has already faded in, so the 200 ms fade from alpha 0 to 1
      // runs only on the first non-Admob bind; nothing shown here clears the tag.
      if (adLayout.getTag() == null) {
        adLayout.setTag(0);
        ObjectAnimator animator = ObjectAnimator.ofFloat(adLayout, "alpha", 0F, 1F);
        animator.setDuration(200);
        animator.start();
      }

      // The ad bound before releases adLayout before this one registers on it.
      if (this.ad != null) {
        this.ad.unregisterView();
      }
      this.ad = ad;
      callToActionView.setText(ad.callToAction);
      headlineView.setText(ad.title);
      bodyView.setText(ad.description);
      // Icon source order: a ready bitmap, then a URL loaded asynchronously, then a bundled
      // placeholder; both bitmap paths go through RoundedBitmapHelper with AppUtils.dpToPx(6).
      if (ad.icon != null) {
        Bitmap bitmap = RoundedBitmapHelper.getRoundedBitmap(347120, ad.icon,
            AppUtils.dpToPx(6));
        adIcon.setImageBitmap(bitmap);
      } else if (!TextUtils.isEmpty(ad.iconUrl)) {
        ad.loadIcon(new IconLoadListener() {
          @Override public void onIconLoaded(BaseNativeAd baseAd, Bitmap bitmap) {
            Bitmap roundedIcon = RoundedBitmapHelper.getRoundedBitmap(347120, bitmap,
                AppUtils.dpToPx(6));
            adIcon.setImageBitmap(roundedIcon);
          }
        });
      } else {
        adIcon.setImageResource(R.drawable.ad_load_icon);
      }

      // The image follows the same order, but a URL first shows a default image until loading
      // finishes, and with neither source the image view is set to GONE so it takes no space.
      if (ad.image != null) {
        adImage.setVisibility(VISIBLE);
        adImage.setImageBitmap(ad.image);
      } else if (!TextUtils.isEmpty(ad.imageUrl)) {
        adImage.setVisibility(VISIBLE);
        adImage.setImageResource(R.drawable.native_ad_default_image);
        ad.loadImage(new ImageLoadListener() {
          @Override public void onImageLoaded(BaseNativeAd baseAd, Bitmap bitmap) {
            adImage.setImageBitmap(bitmap);
          }
        });
      } else {
        adImage.setVisibility(GONE);
      }

      showAd(ad);
      loading = false;
      startCtaAnimation();
    }
  }

  /**
   * The ad is unregistered before registerView so it starts from an unregistered state, and this
   * layout's own click listener is cleared.
   */
  private void showAd(BaseNativeAd ad) {
    progressBar.setVisibility(INVISIBLE);
    callToActionView.setVisibility(VISIBLE);
    ad.unregisterView();
    //cancel click action
    setOnClickListener(null);
    ad.setAdListener(adListener);
    ad.registerView(adLayout);
  }

  /**
   * Shared by both bind paths. A click stops the pulse, hides the call to action behind the
   * progress bar and asks the ad to reload; it reads the field ad, so it acts on whichever ad was
   * bound last.
   */
  private AdListener adListener = new AdListener() {
    @Override public void onAdClicked() {
      stopCtaAnimation();
      loading = true;
      callToActionView.setVisibility(INVISIBLE);
      progressBar.setVisibility(VISIBLE);
      ad.unregisterView();
      ad.reload();
    }
  };

  /**
   * Releasing the ad on detach stops it from holding adLayout after the view leaves the window; a
   * later bindAd registers it again.
   */
  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (ad != null) {
      ad.unregisterView();
    }
  }

  private void startCtaAnimation() {
    // Built once and reused, until an Admob bind replaces the call-to-action view. It pulses X
    // 0.9→1 and Y 0.95→1 every 1500 ms, reversing forever.
    if (ctaAnimator == null) {
      ObjectAnimator scaleX =
          ObjectAnimator.ofFloat(callToActionView, View.SCALE_X, 0.9f, 1f);
      ObjectAnimator scaleY =
          ObjectAnimator.ofFloat(callToActionView, View.SCALE_Y, 0.95f, 1f);
      scaleX.setRepeatMode(ValueAnimator.REVERSE);
      scaleX.setRepeatCount(ValueAnimator.INFINITE);
      scaleY.setRepeatMode(ValueAnimator.REVERSE);
      scaleY.setRepeatCount(ValueAnimator.INFINITE);

      ctaAnimator = new AnimatorSet();
      ctaAnimator.playTogether(scaleX, scaleY);
      ctaAnimator.setDuration(1500);
    }

    if (!ctaAnimator.isRunning()) {
      ctaAnimator.start();
    }
  }

  /**
   * Does nothing before startCtaAnimation has built the set; cancel keeps the set, so it can be
   * restarted and reused.
   */
  public void stopCtaAnimation() {
    if (ctaAnimator != null) {
      ctaAnimator.cancel();
    }
  }
}
