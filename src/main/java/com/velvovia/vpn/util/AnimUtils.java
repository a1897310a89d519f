package com.velvovia.vpn.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AnimUtils {

    /**
     * Starts moving the view distance pixels to one side, back past its place to the other side
     * and back again, over and over (sideways when horizontal, else up and down). Cancelling the
     * returned animator puts the view back in place.
     */
    public static ValueAnimator scan(final View view, int distance, boolean horizontal) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, horizontal ? View.TRANSLATION_X : View.TRANSLATION_Y,
                0, distance, 0, -distance, 0);
        animator.setDuration(1600);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setTranslationX(0);
                view.setTranslationY(0);
            }
        });
        animator.start();
        return animator;
    }
}
