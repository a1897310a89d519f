package com.velvovia.vpn.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

/**
 * Toast-like window that stays up for a chosen time. Being a toast window, it shows above other
 * apps' screens such as the system VPN consent dialog (a toast window needs no permission only
 * below Lollipop, where ConnectFragment builds it).
 */
public class ApproveToast {
    private WindowManager windowManager;
    private WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private Handler handler = new Handler(Looper.getMainLooper());
    private View view;
    private long duration;
    private boolean showing;

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public ApproveToast(Context context) {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    public void setDuration(long millis) {
        duration = millis;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        params.gravity = gravity;
        params.x = xOffset;
        params.y = yOffset;
    }

    public void setAnimationStyle(int style) {
        params.windowAnimations = style;
    }

    /**
     * Shows the view until dismiss or until the duration has passed.
     */
    public void show() {
        if (showing || view == null) {
            return;
        }
        windowManager.addView(view, params);
        showing = true;
        handler.postDelayed(dismissRunnable, duration);
    }

    public void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        if (showing) {
            windowManager.removeView(view);
            showing = false;
        }
    }
}
