/*
 * Shows a progress value from 0 to 100 on an ArcProgress and a CircleProgress, together with a
 * text view. Their colours move from red tones at 0 to green tones at 100. The constructor
 * inflates the layout, styles the arc, draws progress 0, and then reads the optional circleText
 * attribute into the text view. updateProcess stores the value and redraws both widgets through
 * updateDrawProgress, which also reapplies the stroke and text sizes that depend on screen size.
 */
package com.dortato.cuckoocalibration.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.dortato.cuckoocalibration.R;
import com.dortato.cuckoocalibration.ScreenSizeCoasts;

public class ProcessCircle extends RelativeLayout {
    private ArcProgress arcProgress;
    private CircleProgress circleProgress;
    private TextView textView;
    private int process;

    public ProcessCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.process_circle, this);

        arcProgress = findViewById(R.id.arc_progress);
        circleProgress = findViewById(R.id.circle_progress);
        textView = findViewById(R.id.text);

        initViews();
        // Draws the starting colours. At 0 the circle gets processFillColor(0) = rgb(235, 100,
        // 100), and the arc's finished stroke gets processLineColor(0) = rgb(255, 10, 10).
        updateProcess(0);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProcessCircle, 0, 0);
        try {
            // The text is null when the attribute is absent.
            String text = a.getString(R.styleable.ProcessCircle_circleText);
            updateText(text);
        } finally {
            // The recycle call sits in finally so the TypedArray is released even if reading the
            // attribute throws.
            a.recycle();
        }
    }

    private void initViews(){
        arcProgress.setTextColor(Color.BLACK);
        // An empty suffix means no text follows the arc's number.
        arcProgress.setSuffixText("");
        sizeOfScreen();
    }

    public void updateBottomText(String text){
        arcProgress.setBottomText(text);
    }

    public void updateText(Spanned text){
        textView.setText(text);
    }

    public void updateText(String text){
        textView.setText(text);
    }

    public void updateProcess(int process){
        this.process = process;
        updateDrawProgress();
    }

    private void updateDrawProgress(){
        sizeOfScreen();
        arcProgress.setProgress(process);
        circleProgress.setProgress(process);
        arcProgress.setFinishedStrokeColor(processLineColor(process()));
        arcProgress.setUnfinishedStrokeColor(processFillColor(process()));
        // A text size of 0 keeps the arc's own progress number from showing.
        arcProgress.setTextSize(0);
        // The circle's finished and unfinished parts, and its text, all get the same fill colour,
        // so the circle shows one uniform tint. Only the arc shows progress, through the contrast
        // between the line colour and the fill colour.
        circleProgress.setFinishedColor(processFillColor(process()));
        circleProgress.setUnfinishedColor(processFillColor(process()));
        circleProgress.setTextColor(  processFillColor(process()));
    }

    private void sizeOfScreen(){
        // The comparison is exact: only a screenWidth of exactly 1.0f picks the smaller text and
        // stroke, and every other value picks the larger ones.
        if (ScreenSizeCoasts.screenWidth() == 1.0f) {
            arcProgress.setBottomTextSize(25);
            arcProgress.setStrokeWidth(10);
        } else {
            arcProgress.setBottomTextSize(40);
            arcProgress.setStrokeWidth(15);
        }
    }


    private int process(){
        return process;
    }

    /**
     * Below 40 returns low, 40 to 89 returns med, and 90 or more returns high. For example, 39
     * gives low, 40 gives med and 90 gives high.
     */
    public static String levelText(int level, Context context){
        if (level < 40){
            return context.getResources().getString(R.string.low);
        }
        if (level < 90){
            return context.getResources().getString(R.string.med);
        }
        return context.getResources().getString(R.string.high);
    }


    /**
     * Blends each channel linearly as process goes from 0 to 100: r from 235 to 85, g from 100 to
     * 250, b from 100 to 40. At 50, v = 0.5 gives r = 235 - 150 * 0.5 = 160, g = 175 and b = 70.
     * The int casts truncate.
     */
    private static int processFillColor(double process) {
        final double v = process / 100.0;

        final double min_r = 235;
        final double max_r = min_r - 150;
        final int r = (int) (min_r - ((max_r - min_r) * -1) * (v));

        final double min_g = 100;
        final double max_g = min_g + 150;
        final int g = (int) (min_g + ((max_g - min_g) * (v)));

        final double min_b = 100;
        final double max_b = min_b - 60;
        final int b = (int) (min_b - ((max_b - min_b) * (-v)));


        return Color.rgb(r, g, b);
    }

    /**
     * Uses the same blend for the arc's finished stroke: r from 255 to 5, g from 10 to 170, b from
     * 10 to 0. At 50 this gives rgb(130, 90, 5).
     */
    private static int processLineColor(double process) {
        final double v = process / 100.0;

        final double min_r = 255;
        final double max_r = min_r - 250;
        final int r = (int) (min_r - ((max_r - min_r) * -1) * (v));

        final double min_g = 10;
        final double max_g = min_g + 160;
        final int g = (int) (min_g + ((max_g - min_g) * (v)));

        final double min_b = 10;
        final double max_b = min_b - 10;
        final int b = (int) (min_b - ((max_b - min_b) * (-v)));


        return Color.rgb(r, g, b);
    }
}
