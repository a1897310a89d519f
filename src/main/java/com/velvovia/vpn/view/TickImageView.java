package com.velvovia.vpn.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.widget.ImageView;

import usa.vpn.unblock.proxy.usa.R;

/**
 * ImageView that draws a tick over its image. The tick is drawn up to tickProgress percent of its
 * stroke, so animating the progress draws it in from the short arm to the tip of the long one.
 */
public class TickImageView extends ImageView {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path tickPath = new Path();
    private Path drawPath = new Path();
    private PathMeasure pathMeasure = new PathMeasure();
    // -1 draws no tick, 0 to 100 the share of the stroke.
    private int tickProgress = -1;
    private ValueAnimator tickAnimator;

    public TickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        paint.setColor(getResources().getColor(R.color.btn_green_normal));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The tick takes the middle 60% of the view: down to the bottom point, then up to the
        // top right.
        float size = Math.min(w, h) * 0.6f;
        float left = (w - size) / 2;
        float top = (h - size) / 2;
        tickPath.reset();
        tickPath.moveTo(left, top + size * 0.55f);
        tickPath.lineTo(left + size * 0.38f, top + size * 0.9f);
        tickPath.lineTo(left + size, top + size * 0.15f);
        pathMeasure.setPath(tickPath, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tickProgress < 0) {
            return;
        }
        drawPath.reset();
        pathMeasure.getSegment(0, pathMeasure.getLength() * tickProgress / 100f, drawPath, true);
        canvas.drawPath(drawPath, paint);
    }

    /**
     * Also stops a running animateTick, so the value set here stays.
     */
    public void setTickProgress(int progress) {
        if (tickAnimator != null) {
            tickAnimator.cancel();
            tickAnimator = null;
        }
        tickProgress = progress;
        invalidate();
    }

    public void animateTick(long duration) {
        setTickProgress(0);
        tickAnimator = ValueAnimator.ofInt(0, 100).setDuration(duration);
        tickAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tickProgress = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        tickAnimator.start();
    }
}
