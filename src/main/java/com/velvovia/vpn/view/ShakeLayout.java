package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that shakes sideways once every autoShakeTime seconds while shaking is enabled.
 */
public class ShakeLayout extends FrameLayout {
    private int autoShakeTime = 3;
    private boolean shakeEnabled;
    private ObjectAnimator shakeAnimator;

    private Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            shakeAnimator.start();
            postDelayed(this, autoShakeTime * 1000L);
        }
    };

    public ShakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = 6 * getResources().getDisplayMetrics().density;
        shakeAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0, -d, d, -d, d, -d / 2, d / 2, 0);
        shakeAnimator.setDuration(600);
    }

    /**
     * Seconds between two shakes; used from the next scheduled shake on.
     */
    public void setAutoShakeTime(int seconds) {
        autoShakeTime = seconds;
    }

    /**
     * Enabling again while enabled keeps the running schedule; disabling stops at once and puts
     * the layout back in place.
     */
    public void setShakeEnabled(boolean enabled) {
        if (enabled == shakeEnabled) {
            return;
        }
        shakeEnabled = enabled;
        removeCallbacks(shakeRunnable);
        if (enabled) {
            postDelayed(shakeRunnable, autoShakeTime * 1000L);
        } else {
            shakeAnimator.cancel();
            setTranslationX(0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shakeEnabled) {
            removeCallbacks(shakeRunnable);
            postDelayed(shakeRunnable, autoShakeTime * 1000L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(shakeRunnable);
        shakeAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
