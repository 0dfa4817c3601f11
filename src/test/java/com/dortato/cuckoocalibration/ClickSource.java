package com.dortato.cuckoocalibration;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone for the tests: 44100 Hz 16-bit mono, silent but for a click of 20 loud samples
 * every interval (cycled through the given ones). Reads block until a test plays more, so what
 * the app measured can be looked at between plays.
 */
public class ClickSource implements ShadowAudioRecord.AudioRecordSource {
    /** What SoundMeter reads at once: AudioRecord's minimum buffer, 500 ms, under Robolectric. */
    public static final int BUFFER = 22050;
    private static final int CLICK_SAMPLES = 20;

    private final short amplitude;
    private int[] intervals;
    private int nextInterval;
    private long position;
    private long clickAt = 1000;
    private long limit;
    private boolean waiting;

    public ClickSource(int amplitude, int... intervalsMs) {
        this.amplitude = (short) amplitude;
        clicks(intervalsMs);
    }

    /** Clicks from the next one on come at these intervals, in ms. */
    public synchronized void clicks(int... intervalsMs) {
        intervals = new int[intervalsMs.length];
        for (int i = 0; i < intervalsMs.length; i++) {
            intervals[i] = intervalsMs[i] * SoundMeter.SAMPLE_RATE / 1000;
        }
        nextInterval = 0;
    }

    /** The clock misses one beat: the next click does not sound. */
    public synchronized void dropNextClick() {
        clickAt += intervals[nextInterval++ % intervals.length];
    }

    /** Lets the app read this many more buffers, and waits until it has read and handled them. */
    public synchronized void play(int buffers) throws InterruptedException {
        limit += (long) buffers * BUFFER;
        notifyAll();
        long deadline = System.currentTimeMillis() + 20000;
        while (!(waiting && position == limit)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app read " + position + " of " + limit + " samples");
            }
            wait(100);
        }
    }

    /** Lets reads go on without end, so that a sampling thread can finish. */
    public synchronized void release() {
        limit = Long.MAX_VALUE;
        notifyAll();
    }

    @Override
    public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        while (position + size > limit) {
            waiting = true;
            notifyAll();
            try {
                wait();
            } catch (InterruptedException e) {
                return 0;
            }
        }
        waiting = false;
        for (int i = offset; i < offset + size; i++, position++) {
            if (position >= clickAt + CLICK_SAMPLES) {
                clickAt += intervals[nextInterval++ % intervals.length];
            }
            data[i] = position >= clickAt ? amplitude : 0;
        }
        return size;
    }
}
