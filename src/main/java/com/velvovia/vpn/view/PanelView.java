/*
 * Speed gauge drawn on a canvas as an arc of 240 degrees starting at 150 degrees. While testing is
 * off, only a gray track and a center line are drawn; while it is on, the speed from setSpeed
 * fills part of the arc in green and the rest in gray, with a needle and a hub at the center. The
 * size comes only from exact measure specs.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import usa.vpn.unblock.proxy.usa.R;

public class PanelView extends View {
    int viewWidth;
    int viewHeight;
    int centerX;
    int centerY;
    Paint paint;

    /**
     * In testing mode onDraw replaces speedRatio with speed / maxSpeed, the filled fraction of the
     * arc.
     */
    float maxSpeedAngle = 60f;
    float maxSpeed = 2000f;
    float speedRatio = maxSpeedAngle / maxSpeed;
    float startAngle = 150;
    float sweepAngle = 240f;
    float density;
    float speed;
    private boolean testing = false;


    public PanelView(Context context) {
        this(context, null);
    }

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        density = this.getResources().getDisplayMetrics().density;
    }

    public PanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        density = this.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = measureWidth;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = measureHeight;
        }
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!testing) {
            drawBackground(canvas);
        } else {
            // Stroke of 8/3 dp; the arc rectangle is inset by half of it so the stroke stays
            // inside the view bounds.
            float strokeWidth = 8f * density / 3;
            float arcHalfWidth = strokeWidth / 2;
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            // Example: speed 500 gives ratio 0.25, so green sweeps 60 degrees from 150 and gray
            // covers the remaining 180 degrees from 210.
            speedRatio = speed / maxSpeed;
            RectF colorRectF;
            if (speedRatio != 0) {
                //draw value
                paint.setColor(getResources().getColor(R.color.btn_green_normal));
                colorRectF = new RectF(arcHalfWidth, arcHalfWidth, viewWidth - arcHalfWidth, viewHeight - arcHalfWidth);
                canvas.drawArc(colorRectF, startAngle, sweepAngle * speedRatio, false, paint);
            }

            //draw rest gray
            paint.setColor(0xffcccccc);
            colorRectF = new RectF(arcHalfWidth, arcHalfWidth, viewWidth - arcHalfWidth, viewHeight - arcHalfWidth);
            canvas.drawArc(colorRectF, startAngle + sweepAngle * speedRatio, sweepAngle * (1 - speedRatio), false, paint);

            canvas.save();
            paint.setStrokeWidth(arcHalfWidth);
            paint.setColor(getResources().getColor(co.allconnected.lib.vip.R.color.colorPrimary));
            // The needle is drawn pointing down (90 degrees), so a rotation of 60 at speed 0
            // points it at 150, the arc start; at full speed 60 + 240 = 300 turns it to 390, the
            // arc end.
            canvas.rotate(maxSpeedAngle + sweepAngle * speedRatio, centerX, centerY);
            canvas.drawLine(centerX, centerY, centerX, 2 * (centerY - strokeWidth), paint);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, strokeWidth, paint);
        }
    }

    /**
     * Caps at 2000, the maxSpeed value, so the filled sweep never exceeds 240 degrees; invalidate
     * redraws with the new value.
     */
    public void setSpeed(float speed) {
        this.speed = speed > 2000f ? 2000f : speed;
        invalidate();
    }

    /**
     * Does not invalidate; the mode change shows on the next draw.
     */
    public void setIsTesting(boolean isTesting) {
        this.testing = isTesting;
    }

    private void drawBackground(Canvas canvas) {
        paint.setColor(0xffcccccc);
        paint.setStrokeWidth(8);
        paint.setStyle(Paint.Style.STROKE);
        RectF rectFOut = new RectF(8, 8, viewWidth - 8, viewHeight - 8);
        canvas.drawArc(rectFOut, startAngle, sweepAngle, false, paint);
        paint.setStrokeWidth(5f);
        paint.setColor(Color.BLUE);//draw center line
        canvas.drawLine(centerX, centerY, centerX, 68 - centerY, paint);
    }
}
