/*
 * Launches the measuring screen with the microphone granted. Checks its starting state and the
 * route to the info screen and back. Also checks that a destroyed first screen, once its sampling
 * threads are joined, no longer reacts to clicks while a second launch does.
 */
package com.dortato.cuckoocalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.dortato.cuckoocalibration.activitys.InfoActivity;
import com.dortato.cuckoocalibration.activitys.MainActivity;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensTheMeasuringScreen() throws Exception {
        grantMicrophone();
        MainActivity main = launch();

        assertEquals(View.GONE, main.findViewById(R.id.is_leveled).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.move_pendulum).getVisibility());
        assertFalse(main.findViewById(R.id.clear_ref).isEnabled());
        assertTrue(main.findViewById(R.id.graphView).isShown());
    }

    @Test
    public void infoItemOpensInfoWhichTheUpArrowCloses() throws Exception {
        grantMicrophone();
        MainActivity main = launch();

        shadowOf(main).clickMenuItem(R.id.info);
        InfoActivity info = follow(main, InfoActivity.class);
        TextView version = info.findViewById(R.id.version);
        assertTrue(version.getText().toString().endsWith(BuildConfig.VERSION_NAME));

        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    /**
     * Destroying the first screen and then releasing the source lets its blocked reads return, so
     * its threads can end and be joined before the second launch.
     */
    @Test
    public void reopeningTheAppLeavesOnlyTheNewScreenListening() throws Exception {
        grantMicrophone();
        MainActivity first = launch();
        play(1);
        closeMain();
        source.release();
        for (Thread thread : samplingThreads()) {
            thread.join(5000);
        }
        assertTrue(samplingThreads().isEmpty());

        // A fresh source is needed because the released one has an unlimited read limit, so play()
        // on it would wait for a position it never reaches and time out.
        source = new ClickSource(20000, 500);
        MainActivity second = launch();
        int firstSwings = swings(first);
        play(2);
        assertEquals(firstSwings, swings(first));
        assertTrue(swings(second) > 0);
    }
}
