/*
 * Stand-in for CircleProgress of the circleprogress library (com.github.lzyzsd), which no registry
 * here serves. It holds only what ProcessCircle sets and draws it: a circle in the unfinished
 * colour, filled from the bottom up to the progress in the finished colour, with the progress as
 * text in the middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {
    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private int finishedColor = Color.GREEN;
    private int unfinishedColor = Color.GRAY;
    private int textColor = Color.BLACK;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, MAX));
        invalidate();
    }

    public void setFinishedColor(int color) {
        finishedColor = color;
        invalidate();
    }

    public void setUnfinishedColor(int color) {
        unfinishedColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(unfinishedColor);
        canvas.drawCircle(centerX, centerY, radius, paint);

        canvas.save();
        canvas.clipRect(0, centerY + radius - 2 * radius * progress / MAX, getWidth(), getHeight());
        paint.setColor(finishedColor);
        canvas.drawCircle(centerX, centerY, radius, paint);
        canvas.restore();

        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius / 2);
        canvas.drawText(progress + "%", centerX, centerY + radius / 6, paint);
    }
}
