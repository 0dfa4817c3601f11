/*
 * Feeds SoundMeter reads straight into MicData on the test thread, with no screen. Each buffer is
 * added and then processed, in the same order hear() uses. The tests check the lock percentage
 * after rate jumps, late beats and missed beats, the tracked period, and the threshold and gain
 * taken from the preferences.
 */
package com.dortato.cuckoocalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;

/** The lock and scaling rules that the measuring screen rests on, fed as MainActivity feeds them. */
public class MicDataTest extends AppTestCase {
    private SoundMeter microphone;
    private MicData micData;

    @Before
    public void listen() {
        grantMicrophone();
        // Releasing the source lets every read go through at once, so hear() needs no play() and
        // never blocks this thread.
        source.release();
        ShadowAudioRecord.setSource(source);
        microphone = new SoundMeter(context);
        microphone.start();
        micData = MicData.instance(context);
    }

    /**
     * Each pass takes one 22050-sample buffer (500 ms) and processes it before the next one is
     * read.
     */
    private void hear(int buffers) {
        for (int i = 0; i < buffers; i++) {
            micData.addValues(microphone.allAmplitude());
            micData.processingData();
        }
    }

    /**
     * 25% after 7 buffers. Switching to 610 ms is a 610 / 500 = 1.22 jump, over the 20% limit, and
     * within 2 buffers the lock is back at 0.
     */
    @Test
    public void aJumpOverTwentyPercentRestartsTheLock() {
        hear(7);
        assertEquals(25, micData.sequencePercentage());
        source.clicks(610);
        hear(2);
        assertEquals(0, micData.sequencePercentage());
    }

    /** One beat comes 150 ms late. */
    private void offBeat() {
        source.clicks(650);
        hear(1);
        source.clicks(500);
        hear(1);
    }

    /**
     * Once fully locked after 26 buffers, a single late beat keeps 100 but a second one drops to
     * 0. A new full lock tolerates one again.
     */
    @Test
    public void eachLockAllowsOneOffBeat() {
        hear(26);
        offBeat();
        assertEquals(100, micData.sequencePercentage());
        offBeat();
        assertEquals(0, micData.sequencePercentage());
        hear(26);
        offBeat();
        assertEquals(100, micData.sequencePercentage());
    }

    @Test
    public void aMissedBeatAtEachLockedStageKeepsThePeriod() {
        // Each pair is the buffers heard before a click is dropped and the percentage expected 2
        // buffers later: 55 after 14 buffers in all, 90 after 22, 100 after 29. Each time the 1000
        // ms gap must leave the period at 500.
        int[][] stages = {{12, 55}, {6, 90}, {5, 100}};
        for (int[] stage : stages) {
            hear(stage[0]);
            source.dropNextClick();
            hear(2);
            assertEquals(stage[1], micData.sequencePercentage());
            assertEquals(500.0, micData.period(), 1e-9);
        }
        hear(3);
        assertEquals(500.0, micData.period(), 1e-9);
    }

    @Test
    public void aLockedPeriodFollowsAChangedRate() {
        // 510 ms is 2% off the locked 500 ms, so the lock holds at 100 while the period moves past
        // 502.
        hear(26);
        source.clicks(510);
        hear(10);
        assertEquals(100, micData.sequencePercentage());
        assertTrue(micData.period() > 502);
    }

    /**
     * The threshold is the saved percent times 100: 5000 with nothing saved, and 3000 for 30.
     */
    @Test
    public void thresholdIsTheSavedPercentOfTheGraphRange() {
        assertEquals(5000, MicData.threshold(context));
        preferences().edit().putInt(context.getString(R.string.threshold_value), 30).commit();
        assertEquals(3000, MicData.threshold(context));
    }

    /**
     * Against the values at the starting gain, a saved 30 is expected to double the peak and a
     * saved 5 to cut it to a tenth. Each check hears 5 buffers first, so its maximum includes
     * clicks.
     */
    @Test
    public void gainIsTheSavedValueInWholeElevenths() {
        String gain = context.getString(R.string.gain_value);
        hear(5);
        float once = Collections.max(micData.values());
        preferences().edit().putInt(gain, 30).commit();
        hear(5);
        assertEquals(2 * once, Collections.max(micData.values()), 0.001f);
        preferences().edit().putInt(gain, 5).commit();
        hear(5);
        assertEquals(once / 10, Collections.max(micData.values()), 0.01f);
    }
}
