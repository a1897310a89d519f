/*
 * Frame container that blocks its own taps while VpnManager reports a connection in progress: on
 * ACTION_DOWN it either shows a toast and consumes the event or calls performClick, and every
 * other action goes to the default FrameLayout handling.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import co.allconnected.lib.VpnManager;

import com.velvovia.vpn.helper.ToastUtils;

import usa.vpn.unblock.proxy.usa.R;

public class AppWallFrameLayout extends FrameLayout {

    public AppWallFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public AppWallFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppWallFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On ACTION_DOWN performClick runs at once, on press rather than on release, and consumed
        // stays false; by the Android touch rules, returning false for ACTION_DOWN means the rest
        // of that gesture is not sent to this view.
        boolean consumed = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (VpnManager.getInstance().isConnecting()) {
                ToastUtils.show(getContext(), getContext().getString(R.string.connecting_click));
                consumed = true;
            } else {
                performClick();
            }
        } else {
            consumed = super.onTouchEvent(event);
        }

        return consumed;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
