/*
 * onDraw fits the largest square inside the padding and centres it, fills a disc there, then draws
 * the sector over it as a wedge from the centre. Each setter stores its value and calls
 * invalidate, so changes show on the next frame, including values set on every step of an
 * animation of percent.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A disc in bgColor with a filled sector in fgColor that starts at startAngle (canvas degrees,
 * clockwise from 3 o'clock) and covers percent of the full turn.
 */
public class SectorProgressView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();
    private float percent;
    /**
     * -90 degrees puts the start at 12 o'clock.
     */
    private float startAngle = -90;
    private int fgColor = Color.WHITE;
    private int bgColor = Color.LTGRAY;

    public SectorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Side of the largest square inside the padding: width 200, height 120 and padding 10 on
        // each side give min(180, 100) = 100.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centring uses the leftover space: with the numbers above, left = 10 + (180 - 100) / 2 =
        // 50 and top = 10 + 0 = 10.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left, top, left + size, top + size);
        paint.setColor(bgColor);
        canvas.drawOval(oval, paint);
        paint.setColor(fgColor);
        // Sweep is 360 * percent / 100, so 25 covers 90 degrees; useCenter true closes the arc
        // through the centre into a filled wedge.
        canvas.drawArc(oval, startAngle, 360 * percent / 100, true, paint);
    }

    /**
     * setPercent/getPercent form the "percent" property that ConnectFragment animates by name.
     */
    public void setPercent(float percent) {
        this.percent = percent;
        invalidate();
    }

    public float getPercent() {
        return percent;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setFgColor(int color) {
        fgColor = color;
        invalidate();
    }

    public void setBgColor(int color) {
        bgColor = color;
        invalidate();
    }
}
