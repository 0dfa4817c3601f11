/*
 * Drives the measuring screen with ClickSource clicks and checks what it shows. The tests cover
 * the microphone permission route, rate and period texts, the consistency arc, the level
 * indicator, the graph's drawing, and the threshold and gain bars. Each test sets `source` before
 * launch() installs it. play() then feeds whole 500 ms buffers and idles the main looper, so every
 * assertion sees the screen after those buffers were handled. Rates follow from the click
 * interval: 500 ms gives 60000 / 500 = 120 BPM and 120 × 60 = 7200 BPH.
 */
package com.dortato.cuckoocalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import com.dortato.cuckoocalibration.activitys.ConfirmPermitionActivity;
import com.dortato.cuckoocalibration.activitys.MainActivity;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * Native graphics make View.draw paint real pixels into a Bitmap, which redLine and greenPixels
 * read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasuringTest extends AppTestCase {

    /**
     * Bitmap.createBitmap rejects a zero width or height, so the graph must already have a size
     * when this is called.
     */
    private static Bitmap drawGraph(MainActivity main) {
        View graph = main.findViewById(R.id.graphView);
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The row of the red threshold line at the graph's left edge. */
    private static int redLine(Bitmap graph) {
        // Scans only column 0 and keeps the row whose red is highest among pixels with no green. A
        // tie keeps the upper row, and -1 means no such pixel.
        int row = -1;
        for (int y = 0, reddest = 0; y < graph.getHeight(); y++) {
            int pixel = graph.getPixel(0, y);
            if (Color.green(pixel) == 0 && Color.red(pixel) > reddest) {
                reddest = Color.red(pixel);
                row = y;
            }
        }
        return row;
    }

    /**
     * Counts every pixel whose green channel is above zero, whatever its red and blue are. The
     * tests only compare two such counts, a drawing before sound and one after.
     */
    private static int greenPixels(Bitmap graph) {
        int count = 0;
        for (int y = 0; y < graph.getHeight(); y++) {
            for (int x = 0; x < graph.getWidth(); x++) {
                count += Color.green(graph.getPixel(x, y)) > 0 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Without RECORD_AUDIO, launch() opens ConfirmPermitionActivity, which asks at once and again
     * on its button. The screen stays up on back and on a denial and finishes only on a grant.
     * Then 3 buffers (1.5 s) of 500 ms clicks must read 120 BPM on the main screen.
     */
    @Test
    public void confirmScreenHoldsTheAppUntilTheMicrophoneIsGranted() throws Exception {
        MainActivity main = launch();
        ConfirmPermitionActivity confirm = follow(main, ConfirmPermitionActivity.class);
        ShadowActivity.PermissionsRequest atStart = shadowOf(confirm).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, atStart.requestedPermissions[0]);
        confirm.findViewById(R.id.ask_permission).performClick();
        assertNotSame(atStart, shadowOf(confirm).getLastRequestedPermission());

        confirm.onBackPressed();
        confirm.onRequestPermissionsResult(587, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(confirm.isFinishing());

        grantMicrophone();
        confirm.onRequestPermissionsResult(587, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(confirm.isFinishing());
        play(3);
        assertEquals("BPM: 120.00", text(main.getWindow().getDecorView(), R.id.bpm_text));
    }

    @Test
    public void clicksShowTheirRateHowSteadyAndHowEvenTheBeatIs() throws Exception {
        grantMicrophone();
        MainActivity main = launch();
        View screen = main.getWindow().getDecorView();
        ArcProgress consistency = screen.findViewById(R.id.beats_consistency_process)
                .findViewById(R.id.arc_progress);
        View isLeveled = screen.findViewById(R.id.is_leveled);
        // Drawn before any buffer is played, as the baseline for the green-pixel count.
        Bitmap silent = drawGraph(main);

        // After 5, 12 and 22 buffers in all, the consistency arc is expected at 15 low, 50 medium
        // and 100 high. The level indicator appears only by the second stage, and with equal
        // intervals it reads 100%.
        play(5);
        assertEquals("BPM: 120.00", text(screen, R.id.bpm_text));
        assertEquals("BPH: 7200.00", text(screen, R.id.bph_text));
        assertEquals("500.00", text(screen, R.id.time));
        assertEquals(15, consistency.getProgress());
        assertEquals(context.getString(R.string.low), consistency.getBottomText());
        assertEquals(View.GONE, isLeveled.getVisibility());
        assertTrue(swings(main) > 0);
        Bitmap heard = drawGraph(main);
        assertTrue(greenPixels(heard) > greenPixels(silent));
        assertTrue(redLine(heard) > 0);

        play(7);
        assertEquals(50, consistency.getProgress());
        assertEquals(context.getString(R.string.med), consistency.getBottomText());
        assertEquals(View.VISIBLE, isLeveled.getVisibility());
        assertEquals("100%", text(isLeveled, R.id.angle));
        assertEquals(context.getString(R.string.level), text(isLeveled, R.id.text_leveled));

        play(10);
        assertEquals(100, consistency.getProgress());
        assertEquals(context.getString(R.string.high), consistency.getBottomText());

        // ClickSource applies the new interval from the next click. 400 ms gives 60000 / 400 = 150
        // BPM and 150 × 60 = 9000 BPH.
        source.clicks(400);
        play(8);
        assertEquals("BPM: 150.00", text(screen, R.id.bpm_text));
        assertEquals("BPH: 9000.00", text(screen, R.id.bph_text));
        assertEquals("400.00", text(screen, R.id.time));
    }

    @Test
    public void unevenTickAndTockShowNotLevel() throws Exception {
        // Replaced before launch(), because launch() hands the current `source` to
        // ShadowAudioRecord. Alternating 480 and 520 ms intervals should read 92% and not level,
        // which agrees with the ratio 480 / 520 ≈ 0.923.
        source = new ClickSource(20000, 480, 520);
        grantMicrophone();
        MainActivity main = launch();

        play(8);
        View isLeveled = main.findViewById(R.id.is_leveled);
        assertEquals(View.VISIBLE, isLeveled.getVisibility());
        assertEquals("92%", text(isLeveled, R.id.angle));
        assertEquals(context.getString(R.string.not_level), text(isLeveled, R.id.text_leveled));
    }

    /**
     * Clicks of 8000 start no swing with the bar at 80 but do with it at 60. By MicDataTest's rule
     * those settings are thresholds of 8000 and 6000. Moving the bar saves its value at once and
     * redraws the red line; a smaller row means higher on the graph.
     */
    @Test
    public void thresholdBarDecidesWhichClicksAreTicks() throws Exception {
        source = new ClickSource(8000, 500);
        grantMicrophone();
        MainActivity main = launch();
        SeekBar levelBar = main.findViewById(R.id.levelBar);
        int defaultLine = redLine(drawGraph(main));

        levelBar.setProgress(80);
        assertEquals(80, preferences().getInt(context.getString(R.string.threshold_value), -1));
        assertTrue(redLine(drawGraph(main)) < defaultLine);
        play(4);
        assertEquals(0, swings(main));

        levelBar.setProgress(60);
        play(3);
        assertTrue(swings(main) > 0);
        assertEquals("BPM: 120.00", text(main.getWindow().getDecorView(), R.id.bpm_text));
    }

    /**
     * Clicks of 4000 start no swing at gain 11. At gain 22, twice 11, the peak sample must be
     * twice as high and the clicks are counted as 120 BPM.
     */
    @Test
    public void gainBarScalesTheSamplesSoQuietClicksAreHeard() throws Exception {
        source = new ClickSource(4000, 500);
        grantMicrophone();
        MainActivity main = launch();
        SeekBar gainBar = main.findViewById(R.id.gainBar);

        gainBar.setProgress(11);
        play(5);
        // The maximum over MicData's values after 5 buffers is the click peak at this gain.
        float atEleven = Collections.max(MicData.instance(context).values());
        assertEquals(0, swings(main));

        gainBar.setProgress(22);
        assertEquals(22, preferences().getInt(context.getString(R.string.gain_value), -1));
        play(5);
        assertEquals(2 * atEleven, Collections.max(MicData.instance(context).values()), 0.001f);
        assertEquals("BPM: 120.00", text(main.getWindow().getDecorView(), R.id.bpm_text));
    }
}
