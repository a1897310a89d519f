/*
 * Each setDownloadSpeed or setUploadSpeed call appends one sample to its own queue, drops the
 * oldest sample once the queue passes the limit and asks for a redraw. onDraw then finds one
 * maximum over both queues and reuses a single Paint and Path for the grid and both lines. The two
 * queues fill independently, so they can hold different counts, yet both lines end at the right
 * edge.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

import usa.vpn.unblock.proxy.usa.R;

/**
 * Line chart of the last MAX_POINTS download and upload speeds, the newest at the right edge, both
 * scaled to the highest value shown. The lines are coloured while the VPN is connected and gray
 * otherwise.
 */
public class ChartView extends View {
    /**
     * Also sets the horizontal spacing: 30 points leave 29 gaps across the width.
     */
    private static final int MAX_POINTS = 30;
    private LinkedList<Long> downloadSpeeds = new LinkedList<>();
    private LinkedList<Long> uploadSpeeds = new LinkedList<>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private float density;
    private boolean connected;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setDownloadSpeed(long speed) {
        addSpeed(downloadSpeeds, speed);
    }

    public void setUploadSpeed(long speed) {
        addSpeed(uploadSpeeds, speed);
    }

    public void setSpeedColor(boolean connected) {
        this.connected = connected;
        invalidate();
    }

    private void addSpeed(LinkedList<Long> speeds, long speed) {
        speeds.add(speed);
        if (speeds.size() > MAX_POINTS) {
            speeds.removeFirst();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 4 * density;
        // The drawing height leaves 4dp at the top and bottom, so lines at zero or at the maximum
        // sit inside the edges.
        float height = getHeight() - 2 * pad;
        // Four grid lines split the height into thirds.
        paint.setStrokeWidth(1);
        paint.setColor(0xffe0e0e0);
        for (int i = 0; i < 4; i++) {
            // With i from 0 to 3, y falls at pad, pad + height/3, pad + 2height/3 and pad +
            // height.
            float y = pad + height * i / 3;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
        // Starting at 1 keeps the division in drawLine defined when the queues are empty or all
        // zero; zero speeds then sit on the bottom line.
        long max = 1;
        for (long speed : downloadSpeeds) {
            max = Math.max(max, speed);
        }
        for (long speed : uploadSpeeds) {
            max = Math.max(max, speed);
        }
        paint.setStrokeWidth(2 * density);
        paint.setColor(connected ? getResources().getColor(R.color.btn_green_normal) : 0xff9e9e9e);
        drawLine(canvas, downloadSpeeds, max, pad, height);
        paint.setColor(connected ? 0xffff9800 : 0xffcccccc);
        drawLine(canvas, uploadSpeeds, max, pad, height);
    }

    private void drawLine(Canvas canvas, LinkedList<Long> speeds, long max, float pad, float height) {
        // The width is split into 29 gaps, so a full queue spans the whole width; for a width of
        // 290 the step is 10.
        float step = getWidth() / (float) (MAX_POINTS - 1);
        // The line starts far enough left to end exactly at the right edge: 5 samples at step 10
        // start at 250 and end at 290; one sample starts at the edge and draws only a point.
        float x = getWidth() - (speeds.size() - 1) * step;
        path.reset();
        boolean first = true;
        for (long speed : speeds) {
            // Speed 0 maps to pad + height, the bottom, and speed == max maps to pad, the top;
            // with height 100 and max 2000, a speed of 500 gives pad + 75.
            float y = pad + height - height * speed / max;
            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
            x += step;
        }
        canvas.drawPath(path, paint);
    }
}
