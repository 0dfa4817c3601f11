/*
 * Stand-in for ArcProgress of the circleprogress library (com.github.lzyzsd), which no registry
 * here serves. It holds only what ProcessCircle sets and draws it: a 270 degree arc, in the
 * finished stroke colour up to the progress and in the unfinished one after it, the progress with
 * its suffix in the middle, and the bottom text under it.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Every setter stores its value and calls invalidate, so the next onDraw repaints from the fields
 * alone; in this stub the maximum is fixed at 100 with no setter, unlike the library's
 * ArcProgress, which lets callers change it.
 */
public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270;
    private static final int MAX = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress;
    private int finishedStrokeColor = Color.WHITE;
    private int unfinishedStrokeColor = Color.GRAY;
    private int textColor = Color.BLACK;
    private float textSize = 40;
    private float bottomTextSize = 40;
    private float strokeWidth = 15;
    private String suffixText = "%";
    private String bottomText = "";

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, MAX));
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setTextSize(float size) {
        textSize = size;
        invalidate();
    }

    public void setBottomTextSize(float size) {
        bottomTextSize = size;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f - strokeWidth / 2;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float start = 270 - ARC_ANGLE / 2;
        float finished = ARC_ANGLE * progress / MAX;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcRect, start + finished, ARC_ANGLE - finished, false, paint);
        paint.setColor(finishedStrokeColor);
        canvas.drawArc(arcRect, start, finished, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
        if (textSize > 0) {
            paint.setTextSize(textSize);
            canvas.drawText(progress + suffixText, centerX, centerY + textSize / 3, paint);
        }
        if (bottomTextSize > 0 && bottomText != null) {
            paint.setTextSize(bottomTextSize);
            canvas.drawText(bottomText, centerX, arcRect.bottom - bottomTextSize / 2, paint);
        }
    }
}
