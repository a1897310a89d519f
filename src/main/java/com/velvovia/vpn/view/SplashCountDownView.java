/*
 * Circular progress ring: a full background circle with a foreground arc starting at the top (-90
 * degrees), plus an optional bitmap at the center. Widths, colors, start progress, rounded caps,
 * direction and bitmap visibility come from XML attributes and can be changed through setters.
 * Progress maps to a sweep of 360 * value / maxProgress, signed by the clockwise flag, and is
 * animated by ObjectAnimator on the "progress" property. The view is measured as a square of its
 * smaller side.
 */
package com.velvovia.vpn.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import usa.vpn.unblock.proxy.usa.R;

public class SplashCountDownView extends View {
    /**
     * viewWidth and viewHeight keep the measured sizes before squaring; updateLayout works from
     * them.
     */
    private int viewWidth;
    private int viewHeight;
    private int radius;
    private int strokeWidth;
    private int circleRadius;
    private int progressSize;

    private Paint bitmapPaint;
    private Paint foregroundPaint = new Paint();
    private Paint backgroundPaint = new Paint();
    private Bitmap bitmap;
    private int bitmapX;
    private int bitmapY;

    /**
     * Default for both stroke widths when their attributes are absent.
     */
    private final int defaultMargin = 10;
    private final int defaultPadding = 10;
    private RectF progressRect = new RectF();

    private int backgroundColor = Color.GRAY;
    private int foregroundColor = Color.WHITE;

    private int backgroundProgressWidth;
    private int foregroundProgressWidth;
    private int backgroundProgressColor;
    private int foregroundProgressColor;

    private float progress = 0;
    private int startAngle = -90;
    /**
     * Signed arc length in degrees that onDraw passes to drawArc; the sign gives the direction.
     */
    private float sweepAngle = 0;
    private float maxProgress = 100;

    private int animDuration = 1500;
    private ObjectAnimator progressAnimator;
    private boolean roundedCorner;
    private boolean clockwise;
    private boolean showBitmap;

    private int bitmapResId;
    {
        // Instance initializers run before the constructor body, so the bitmap id is set when
        // decodeResource reads it; showBitmap is then overwritten by the attribute.
        bitmapResId = R.drawable.ic_cancel_rate_card;
        showBitmap = false;
    }

    public SplashCountDownView(Context context) {
        this(context, null);
    }

    public SplashCountDownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashCountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Width attributes are read as plain integers and used as pixel stroke widths; colors
        // default to gray and white.
        TypedArray a = context.obtainStyledAttributes(attrs,
                free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView, 0, 0);
        backgroundProgressWidth = a.getInteger(
                free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView_backgroundProgressWidth, defaultMargin);
        foregroundProgressWidth = a.getInteger(
                free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView_foregroundProgressWidth, defaultMargin);
        backgroundProgressColor = a.getColor(
                free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView_backgroundProgressColor, backgroundColor);
        foregroundProgressColor = a.getColor(
                free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView_foregroundProgressColor, foregroundColor);

        progress = a.getFloat(free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView_progress, progress);
        roundedCorner = a.getBoolean(
                free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView_roundedCorners, false);
        clockwise = a.getBoolean(free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView_clockwise, false);
        showBitmap = a.getBoolean(free.vpn.unblock.proxy.vpnmaster.R.styleable.SplashCountDownView_showBitmap, false);
        bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResId);
        a.recycle();

        // The setters run after the attributes are read so that their side effects (caps, sweep
        // angle, direction) apply; each is called only for a non-default value.
        initPaints();
        if (roundedCorner) {
            setRoundedCorner(roundedCorner);
        }
        if (progress > 0) {
            setProgress(progress);
        }
        if (clockwise) {
            setClockwise(clockwise);
        }
        if (showBitmap) {
            setShowBitmap(showBitmap);
        }

        initPaints();
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        foregroundPaint.setStrokeWidth(foregroundProgressWidth);
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setColor(foregroundProgressColor);


        backgroundPaint.setStrokeWidth(backgroundProgressWidth);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundProgressColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 在中心绘制圆形背景
        if (showBitmap) {
            canvas.drawBitmap(bitmap, bitmapX, bitmapY, bitmapPaint);
        }
        // The circle center is (radius, radius), which lands in the middle because the measured
        // view is a square whose side is twice radius.
        canvas.drawCircle(radius, radius, circleRadius, backgroundPaint);
        // progressRect runs from half the stroke to progressSize, so the arc sits on the same
        // circle as the background.
        canvas.drawArc(progressRect, startAngle, sweepAngle, false, foregroundPaint);


        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 300 by 200 gives min 200 and a 200 x 200 measured size; with stroke 10,
        // circleRadius is 95 and progressRect spans 5 to 195.
        viewWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        viewHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        radius = Math.min(viewWidth, viewHeight);

        int min = Math.min(viewWidth, viewHeight);
        // The offsets center the bitmap in the square; a bitmap larger than the square gives
        // negative offsets.
        bitmapX = (min - bitmap.getWidth()) / 2;
        bitmapY = (min - bitmap.getHeight()) / 2;

        setMeasuredDimension(min, min);
        updateLayout();
    }

    private void updateLayout() {

        radius = Math.min(viewWidth, viewHeight) / 2;
        // The wider of the two strokes sets the inset, so both rings fit inside the bounds.
        strokeWidth = backgroundProgressWidth > foregroundProgressWidth ? backgroundProgressWidth : foregroundProgressWidth;

        int halfStrokeWidth = strokeWidth / 2;
        circleRadius = Math.min((viewWidth - strokeWidth) / 2, (viewHeight - strokeWidth) / 2);
        progressSize = Math.min(viewWidth - halfStrokeWidth, viewHeight - halfStrokeWidth);
        progressRect.set(strokeWidth / 2, strokeWidth / 2, progressSize, progressSize);
    }

    private void setProgressInternal(float value, boolean internal) {
        // Example: maxProgress 100 and value 25 give a sweep of 90, or -90 when counterclockwise.
        progress = value <= maxProgress ? value : maxProgress;
        sweepAngle = 360 * value / maxProgress;
        // Unless clockwise is set the sweep is negated, which Canvas draws counterclockwise from
        // -90°.
        if (!clockwise && sweepAngle > 0) {
            sweepAngle = -sweepAngle;
        }

        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;

        // The sweep's sign follows the flag: positive (clockwise) when set, negative otherwise.
        sweepAngle = clockwise ? Math.abs(sweepAngle) : -Math.abs(sweepAngle);

        invalidate();
    }

    /**
     * Does not redraw or rescale the current sweep; it applies from the next setProgress.
     */
    public void setMaxProgress(float p) {
        maxProgress = p;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    /**
     * Width changes call requestLayout because updateLayout works out the circle radius and arc
     * rectangle from the widths during measure.
     */
    public void setBackgroundProgressWidth(int w) {
        backgroundProgressWidth = w;
        backgroundPaint.setStrokeWidth(backgroundProgressWidth);
        requestLayout();
        invalidate();
    }

    public int getBackgroundProgressWidth() {
        return backgroundProgressWidth;
    }

    public void setForegroundProgressWidth(int w) {
        foregroundProgressWidth = w;
        foregroundPaint.setStrokeWidth(foregroundProgressWidth);
        requestLayout();
        invalidate();
    }

    public int getForegroundProgressWidth() {
        return foregroundProgressWidth;
    }

    public void setBackgroundProgressColor(int color) {
        backgroundProgressColor = color;
        backgroundPaint.setColor(backgroundProgressColor);
        requestLayout();
        invalidate();
    }

    public int getBackgroundProgressColor() {
        return backgroundProgressColor;
    }

    public void setForegroundProgressColor(int color) {
        foregroundProgressColor = color;
        foregroundPaint.setColor(foregroundProgressColor);
        requestLayout();
        invalidate();
    }

    public int getForegroundProgressColor() {
        return foregroundProgressColor;
    }

    public float getProgress() {
        return progress;
    }


    /**
     * Public because ObjectAnimator sets the "progress" property through this setter and reads its
     * start value from getProgress.
     */
    public void setProgress(float p) {
        setProgressInternal(p, false);
    }

    /**
     * The bitmap is decoded in the constructor whatever this flag is, so toggling it only changes
     * what onDraw draws.
     */
    public void setShowBitmap(boolean show) {
        showBitmap = show;
        invalidate();
    }


    /**
     * With false the caps become SQUARE, which extends each stroke end by half the stroke width.
     */
    public void setRoundedCorner(boolean rounded) {
        if (rounded) {
            foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
            backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            foregroundPaint.setStrokeCap(Paint.Cap.SQUARE);
            backgroundPaint.setStrokeCap(Paint.Cap.SQUARE);
        }

        invalidate();
    }

    public void setProgressWithAnimation(float p) {
        // With a single value, the animator starts from the current getProgress(). It replaces any
        // earlier one, which is cancelled, and cancelAnimation stops it.
        cancelAnimation();
        progressAnimator = ObjectAnimator.ofFloat(this, "progress", p);
        progressAnimator.setDuration(animDuration);
        // Accelerates toward the target over animDuration, 1500 ms.
        progressAnimator.setInterpolator(new AccelerateInterpolator());
        progressAnimator.start();
    }

    public void animateProgress(float end, int duration) {
        // This always restarts from 0. The stored reference replaces any earlier one, which is
        // cancelled first.
        cancelAnimation();
        // Linear over the given duration; for example, end 100 over 3000 ms advances about 3.3
        // progress units every 100 ms.
        progressAnimator = ObjectAnimator.ofFloat(this, "progress", 0F, end);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    /**
     * Cancelling leaves progress at the last value the animator set.
     */
    public void cancelAnimation() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
