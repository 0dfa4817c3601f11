/*
 * Draws a line graph of microphone amplitudes on black, with a red horizontal threshold line. Each
 * onDraw reads the queue from MicData.instance(context).valuesToScreen() and scales every value
 * between the MIN_GRAPH_VALUE and MAX_GRAPH_VALUE resources into the drawable height. It then
 * joins neighbouring points with green segments. The threshold comes from shared preferences and
 * falls back to the DEFAULT_THRESHOLD resource.
 */
package com.dortato.cuckoocalibration.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dortato.cuckoocalibration.MicData;
import com.dortato.cuckoocalibration.R;

import java.util.Queue;

public class MyGraphView extends View {
    private static final int DEFAULT_LEVEL = 50;
    private Paint paint;
    private Context context;
    private SharedPreferences sharedPreferences;

    public MyGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences_key), Context.MODE_PRIVATE);
        paint = new Paint();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        context = getContext();
        float h = getHeight();
        float w = getWidth();
        final int max_value = context.getResources().getInteger(R.integer.MAX_GRAPH_VALUE);
        final int min_value = context.getResources().getInteger(R.integer.MIN_GRAPH_VALUE);
        final float value_range = max_value - min_value;

        // Points are drawn at y = 15 + graph_height - coordinate, so min_value lands at h - 15 and
        // max_value at 15, leaving a 15 px margin above and below.
        float graph_height = h - 30;
        float border_width = 0;
        float graph_x = border_width + 1;
        float coordinate_prev = 0;

        canvas.drawColor(Color.BLACK);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL);

        Queue<Float> amplitudes = MicData.instance(context).valuesToScreen();
        final float spaceX = w - 2 * border_width - 30;
        // Each sample gets an equal slice of the width minus 30 px. With w = 330 and 30 samples,
        // width is 10. For an empty queue the float division gives Infinity, and the loop draws
        // nothing.
        final float width = spaceX / amplitudes.size();

        int counter = 0;

        for (float amplitude : amplitudes) {
            final float val = (amplitude - min_value)/value_range;
            float coordinate = graph_height * val;
            // Segments are drawn only from the third sample on, each running from the previous
            // point to the current one, so samples 0 and 1 are not joined.
            if (counter > 1) {
                // The offset shifts every segment right by half a slice plus 30 px. With width 10,
                // a segment ending at graph_x = 31 ends at x = 66.
                final float offset = width / 2 + 30;
                canvas.drawLine(graph_x - width + offset, 15 - coordinate_prev + graph_height, graph_x + offset, 15 - coordinate + graph_height, paint);
            }
            graph_x += width;
            counter++;
            coordinate_prev = coordinate;

        }

        int threshold = sharedPreferences.getInt(context.getString(R.string.threshold_value),
                context.getResources().getInteger(R.integer.DEFAULT_THRESHOLD));
        // The threshold uses a 0 to 100 scale, not min_value to max_value. With h = 400,
        // graph_height is 370, so threshold = 50 gives y1 = 185 + 3 = 188.
        final int y1 = (int)((100 - threshold)*(graph_height/100)) + 3;
        paint.setColor(Color.RED);
        canvas.drawLine(0, y1, w, y1, paint);
    }
}
