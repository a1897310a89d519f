/*
 * setMaxCount and setCurrentCount only store their value and redraw. onDraw paints the full track,
 * then repaints the same rectangle, narrowed, in green with the same corner radius, so the filled
 * part has round ends too.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import usa.vpn.unblock.proxy.usa.R;

/**
 * Horizontal rounded bar: a gray track with a green part of currentCount / maxCount of its width.
 */
public class ProgressView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private float maxCount = 100;
    private float currentCount;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height as the corner radius turns both ends into semicircles.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(0xffcccccc);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The ratio is clamped into 0..1, and a zero or negative maxCount gives 0 instead of
        // dividing: with max 100, current 25 gives 0.25 and current 150 gives 1.
        float ratio = maxCount > 0 ? Math.max(0, Math.min(1, currentCount / maxCount)) : 0;
        // At 0, nothing green is drawn, so no rounded sliver appears at the left end.
        if (ratio > 0) {
            rect.right = getWidth() * ratio;
            paint.setColor(getResources().getColor(R.color.btn_green_normal));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
        invalidate();
    }

    public void setCurrentCount(float currentCount) {
        this.currentCount = currentCount;
        invalidate();
    }

    public float getCurrentCount() {
        return currentCount;
    }
}
