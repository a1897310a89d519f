/* Stand-in for the AVLoadingIndicatorView library (com.wang.avi), which is not served: a plain
   loading view of three pulsing dots, inflatable from XML. Callers show and hide it with
   setVisibility; it animates while it is drawn. */
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private static final long CYCLE = 750;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Three dots in a row; each shrinks and grows once per cycle, a little after the one before.
        float r = Math.min(getWidth() / 6f, getHeight() / 2f);
        float left = (getWidth() - 6 * r) / 2;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            float phase = ((now + CYCLE - i * 120) % CYCLE) / (float) CYCLE;
            float scale = 0.3f + 0.7f * Math.abs(1 - 2 * phase);
            canvas.drawCircle(left + r * (2 * i + 1), getHeight() / 2f, 0.8f * r * scale, paint);
        }
        // Only a drawn view asks for the next frame, so a hidden one stops animating.
        postInvalidateDelayed(50);
    }
}
