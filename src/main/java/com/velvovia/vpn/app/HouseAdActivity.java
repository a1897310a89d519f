/*
 * Shows an in-house promotion chosen by the "scene" intent extra, and closes at once if none is
 * available. A repeating one-second runnable flips the call-to-action button between two views
 * while the screen is visible. An optional countdown labels the skip button and closes the screen
 * when it ends. Any tap except skip counts as a click, which opens the promoted app's store page,
 * records the click and closes.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import co.allconnected.lib.ad.image.ImageLoader;

import com.velvovia.vpn.ads.AdManager;
import com.velvovia.vpn.ads.HouseAdManager;
import com.velvovia.vpn.helper.AppUtils;

import usa.vpn.unblock.proxy.usa.R;

public class HouseAdActivity extends BaseActivity {
    private TextView contentText;
    private ImageView appIcon;
    private ImageView adPicture;
    private TextView appNameText;
    private ViewSwitcher buttonSwitcher;
    private TextView skipButton;
    private HouseAdManager.HouseAdData adData;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_ad);
        handler = new Handler();

        String scene = getIntent().getStringExtra("scene");
        if ("start".equalsIgnoreCase(scene)) {
            adData = HouseAdManager.getStartAd();
        } else if ("disconnected".equalsIgnoreCase(scene)) {
            adData = HouseAdManager.getDisconnectedAd();
        } else if ("retry".equalsIgnoreCase(scene)) {
            // Retry shares the disconnected ad instead of having its own.
            adData = HouseAdManager.getDisconnectedAd();
        } else if ("speedtest".equalsIgnoreCase(scene)) {
            adData = HouseAdManager.getSpeedTestAd();
        } else {
            // Any other or missing scene falls back to the default ad.
            adData = HouseAdManager.getDefaultAd();
        }

        if (adData == null) {
            finish();
            return;
        }

        // Counted as shown before any view is bound or populated.
        adData.recordShow();

        bindViews();
        populateAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing the callback first stops repeated onStart calls from running two flipping
        // chains at once, and onStop removes it so nothing flips while hidden.
        handler.removeCallbacks(switchRunnable);
        handler.postDelayed(switchRunnable, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(switchRunnable);
    }

    private void bindViews() {
        View rootView = findViewById(R.id.root_view);
        contentText = (TextView) findViewById(R.id.ad_content_text);
        appIcon = (ImageView) findViewById(R.id.app_icon_imageview);
        adPicture = (ImageView) findViewById(R.id.ad_pic_imageview);
        appNameText = (TextView) findViewById(R.id.app_name_textview);
        skipButton = (TextView) findViewById(R.id.skip_ad);
        buttonSwitcher = (ViewSwitcher) findViewById(R.id.ad_button);

        rootView.setOnClickListener(clickListener);
        buttonSwitcher.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
    }

    private void populateAd() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(adData.title);
        }
        contentText.setText(adData.content);
        appNameText.setText(adData.appName);

        if (TextUtils.isEmpty(adData.buttonText)) {
            buttonSwitcher.setVisibility(View.INVISIBLE);
        } else {
            // Two copies of the label are added so showNext has a second child to flip to. With no
            // button text, the switcher is hidden and gets no children.
            View switcherPop = getLayoutInflater().inflate(R.layout.switcher_ad_pop, null);
            View switcherPush = getLayoutInflater().inflate(R.layout.switcher_ad_push, null);
            TextView buttonPop = (TextView) switcherPop.findViewById(R.id.textviewAd);
            TextView buttonPush = (TextView) switcherPush.findViewById(R.id.textviewAd);
            buttonPop.setText(adData.buttonText);
            buttonPush.setText(adData.buttonText);

            buttonSwitcher.addView(switcherPop);
            buttonSwitcher.addView(switcherPush);
            buttonSwitcher.showNext();
        }

        if (adData.fullScreen) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        // A zero or negative skipSeconds hides the skip button and starts no countdown.
        if (adData.skipSeconds > 0) {
            skipButton.setVisibility(View.VISIBLE);
            new SkipCountdownTimer(adData.skipSeconds).start();
        } else {
            skipButton.setVisibility(View.GONE);
        }

        // The placeholders show until each image loads.
        ImageLoader.load(this, adData.iconUrl, appIcon, R.drawable.ad_load_icon);
        ImageLoader.load(this, adData.imageUrl, adPicture, co.allconnected.lib.vip.R.color.color_gray_light);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.skip_ad) {
                finish();
            } else {
                // Root view taps and button taps both end up here, so tapping anywhere on the ad
                // counts as a click.
                AdManager.markAdClicked();
                AppUtils.openMarket(HouseAdActivity.this, adData.packageName);
                adData.recordClick();
                finish();
            }
        }
    };

    private Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            if (buttonSwitcher != null) {
                buttonSwitcher.showNext();
                // Reposts itself, so it runs every second until onStop removes it.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private class SkipCountdownTimer extends CountDownTimer {

        public SkipCountdownTimer(int time) {
            // The extra 800 ms makes the first label show the full count. For 3 seconds the timer
            // spans 3800 ms and the first tick reads 3, where 3000 ms would read 2.
            super((time * 1000 + 800), 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String skipText = HouseAdActivity.this.getString(R.string.house_ad_skip) + " " + millisUntilFinished / 1000;
            skipButton.setText(skipText);
        }

        @Override
        public void onFinish() {
            // Reaching zero closes the ad, so skipSeconds also limits how long the ad stays up.
            finish();
        }
    }
}
