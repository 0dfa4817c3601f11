/*
 * Turns raw microphone amplitude buffers into a filtered, gained history and detects clock ticks
 * in it to estimate the tick period. A recording loop hands a buffer to addValues. processingData
 * then filters it with clearNoise, scales it with addGain, appends it to the capped history and
 * scans it in countTicks, which calls foundTick on each new tick. foundTick notifies TicksObserver
 * and advances a staged lock, whose stage is sequence, tightening tolerance and averaging as
 * consistent intervals arrive. The single shared instance holds all this state, and history reads
 * go through synchronized copies.
 */
package com.dortato.cuckoocalibration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MicData {

    private static MicData instance;

    private Context context;
    private SharedPreferences sharedPreferences;
    private Queue<Float> values;
    /**
     * Samples left in the quiet window after the last loud sample; a tick fires only when this is
     * zero.
     */
    private int silentCount;
    /**
     * Rejected intervals since the lock last restarted at stage 0; a second one restarts it.
     */
    private int missPeriod;
    /**
     * Current period estimate in milliseconds.
     */
    private double period;
    /**
     * Lock stage: counts accepted intervals and picks the tolerance band in foundTick.
     */
    private int sequence;
    /**
     * Running sum of the accepted periods in stages 1 to 5, divided by six at stage 6.
     */
    private double meanPeriod;
    /**
     * Sum of the intervals behind the running mean from stage 20 on.
     */
    private double totalPeriod;
    /**
     * Smaller of the last two periods as a percent of the larger, set on every tick.
     */
    private int leveledPercentage;
    /**
     * Latest buffer from addValues, waiting for processingData; set to null once taken.
     */
    private List<Float> newBuffer;

    /**
     * Samples counted since the last tick; calculatePeriod converts this count to milliseconds.
     */
    private int samplesSinceLastTick;

    private static final int SEQUENCE_MAX = 20;
    private static final int DOWN_SAMPLE_AMOUNT = 100;
    private static final int MAX_AMOUNT_OF_POINTS = 100000;
    private static final int MAX_AMOUNT_OF_POINTS_ON_SCREEN = 1000;
    private static final int DEFAULT_GAIN = 11;

    private MicData(Context context){
        this.context = context;
        this.values = new LinkedList<>();
        this.sharedPreferences =
                context.getSharedPreferences(context.getString(R.string.preferences_key),
                        Context.MODE_PRIVATE);
        this.period = 0;
        this.sequence = 0;
        this.silentCount = 0;
    }

    /**
     * Only the first call's context is kept; later arguments are ignored once the instance exists.
     */
    public static MicData instance(Context context){
        if(instance == null){
            instance = new MicData(context);
        }
        return instance;
    }

    public int sequencePercentage(){
        // Lock progress at 5% per stage, capped at 100, so stage 20 reads 100.
        return sequence * 5 > 100 ? 100 : sequence * 5;
    }

    public int leveledPercentage(){
        return leveledPercentage;
    }

    public double period(){
        return period;
    }

    private void updatePeriod(double newPeriod){
        period = newPeriod;
    }

    public double beatsPerSecond(){
        try{
            // The period is in milliseconds, so a 500 ms period gives 2 beats per second.
            return 1000 / period();
        }
        catch (ArithmeticException e){
            return 0;
        }
    }

    public double beatsPerMinute(){
        return beatsPerSecond() * 60.0;
    }

    public double beatsPerHour(){
        return beatsPerMinute() * 60.0;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while processingData appends.
     */
    public synchronized Queue<Float> values(){
        try{
            return new LinkedList<>(values);
        }
        catch (Exception e){
            Log.i("MicData", "values unaccessible");
            return new LinkedList<>();
        }
    }

    public Queue<Float> valuesToScreen(){
        try{
            return downSample(values());
        }
        catch (Exception e){
            Log.i("MicData", "values unaccessible");
            return new LinkedList<>();
        }
    }

    /**
     * Expects a non-empty queue, because the average starts from its first sample. signal is an
     * exponential average (90% old, 10% new). Each output is the sample minus that average, minus
     * half the previous output, plus a quarter of the one before.
     */
    private Queue<Float> clearNoise(Queue<Float> toClear){
        Queue<Float> result = new LinkedList<>();
        float signal = toClear.peek();
        float noise;
        float last = 0;
        float beforeLast = 0;
        float temp;
        for(Float f: toClear){
            signal = signal * 0.9f + f * 0.1f ;
            noise = f - signal;
            temp = noise - (0.5f * last - 0.25f * beforeLast);
            result.add(temp);
            beforeLast = last;
            last = temp;
        }
        return result;
    }

    /**
     * Keeps one peak per 100 samples for drawing. Index 0 is emitted alone, then the maximum of
     * indexes 1 to 100, 101 to 200 and so on; a trailing partial block is dropped.
     */
    private Queue<Float> downSample(Queue<Float> sample){
        Queue<Float> result = new LinkedList<>();
        int i = 0;
        float max = 0;
        for(Float amplitude : sample){
            max = Math.max(max, amplitude);
            if(i % DOWN_SAMPLE_AMOUNT == 0){
                result.add(max);
                max = 0;
            }
            ++i;
        }
        return result;
    }

    private Queue<Float> addGain(Queue<Float> buffer){
        String gainKey = context.getString(R.string.gain_value);
        // The stored gain is divided by 11 in integer arithmetic, so 22 gives 2 and 5 gives 0,
        // which is raised to 0.1 below.
        double gain = sharedPreferences.getInt(gainKey, DEFAULT_GAIN) / DEFAULT_GAIN;
        if(gain == 0){
            gain = 0.1;
        }
        Queue<Float> res = new LinkedList<>();
        for(Float amplitude : buffer){
            res.add((float) (amplitude * gain));
        }
        return res;
    }

    /**
     * Drops the oldest samples from the head until at most 100000 remain.
     */
    private void clearRest(){
        while (values.size() > MAX_AMOUNT_OF_POINTS){
            values.poll();
        }
    }

    /**
     * Replaces rather than appends, so a buffer not yet processed is dropped if another one
     * arrives.
     */
    public void addValues(List<Float> newBuffer){
        synchronized (this){
            this.newBuffer = newBuffer;
        }
    }

    /**
     * Must follow addValues, since a null pending buffer makes the copy throw. Tick counting runs
     * outside the lock on the local sample, so history reads are not blocked while it scans.
     */
    public void processingData(){
        Queue<Float> sample;
        synchronized (this){
            LinkedList<Float> buffer = new LinkedList<>(newBuffer);
            newBuffer = null;
            sample = addGain(clearNoise(buffer));
            values.addAll(sample);
            clearRest();
        }
        countTicks(sample);
    }

    /**
     * A tick only counts after 1500 samples (about 34 ms) below the threshold, so one loud click
     * is not counted twice.
     */
    public void countTicks(Queue<Float> sample){
        List<Float> buffer = new ArrayList<>(sample);
        // The threshold is read from preferences once per buffer.
        int threshold = threshold(context);
        for(int i = 0; i < sample.size(); ++i){
            if(buffer.get(i) >= threshold){
                if(silentCount == 0){
                    foundTick();
                    // Reset right after the tick; the increment below makes the tick sample itself
                    // count as one.
                    samplesSinceLastTick = 0;
                }
                // Any loud sample restarts the full quiet window, so the next tick needs 1500
                // quiet samples after the last loud one.
                silentCount = 1500;
            }
            else if (silentCount > 0){
                --silentCount;
            }
            ++samplesSinceLastTick;
        }
    }

    /**
     * Compares the new interval with the previous period to advance the lock. Stages 1 to 6 accept
     * within 20% and average. Stages 7 to 15 accept within 10% and blend in a tenth. Stages 16 to
     * 20 accept within 5% and blend in a twentieth. From stage 21 on, the band is 4% with a
     * running mean.
     */
    private void foundTick(){
        TicksObserver.instance().tickHappened();
        double lastPeriod = period();
        double currentPeriod = calculatePeriod(samplesSinceLastTick);
        double difference = Math.abs(currentPeriod - lastPeriod);
        // Relative change against the previous period: 1000 ms then 1150 ms gives 0.15.
        double differencePercentage = (difference / lastPeriod);

        // Example: 1000 ms then 800 ms gives 80.
        leveledPercentage = (int) HelpFunctions.calculatePercent(lastPeriod, currentPeriod);

        // Stage 0 starts a fresh lock from the raw interval and clears the sums and the miss
        // count.
        if(sequence == 0){
            meanPeriod = 0;
            totalPeriod = 0;
            missPeriod = 0;
            ++sequence;
            updatePeriod(currentPeriod);
        }
        else if (sequence < 6) {
            if(differencePercentage <= 0.2){
                updatePeriod(currentPeriod);
                meanPeriod += period();
                ++sequence;
            }
            else{
                sequence = 0;
            }
        }
        else if (sequence == 6){
            if(differencePercentage <= 0.2){
                // meanPeriod holds stages 1 to 5, so adding the current interval averages six
                // intervals.
                updatePeriod((currentPeriod + meanPeriod) / 6);
                ++sequence;
            }
            else{
                sequence = 0;
            }
        }
        else if (sequence < 16){
            if(differencePercentage <= 0.1){
                // Blends in a tenth of the new interval: period 1000 and current 1050 give 1005.
                updatePeriod((currentPeriod + 9 * period()) / 10);
                ++sequence;
            }
            else if(differencePercentage >= 0.9 && differencePercentage <= 1.1){
                updatePeriod((currentPeriod + 8 * period()) / 10);
                ++sequence;
            }
            else{
                // An interval outside both bands counts as a miss; once missPeriod exceeds 1, the
                // lock restarts. Stage 0 clears the count, so each lock allows one miss.
                ++missPeriod;
                if(missPeriod > 1){
                    sequence = 0;
                }
            }
        }
        else if (sequence < 21){
            if(differencePercentage <= 0.05){
                updatePeriod((currentPeriod + 19 * period()) / 20);
                ++sequence;
            }
            else if(differencePercentage >= 0.95 && differencePercentage <= 1.05){
                updatePeriod((currentPeriod + 18 * period()) / 20);
                ++sequence;
            }
            else{
                ++missPeriod;
                if(missPeriod > 1){
                    sequence = 0;
                }
            }
            if(sequence == SEQUENCE_MAX){
                // Seeds the running sum as if twenty intervals of the current period had been
                // seen.
                totalPeriod = SEQUENCE_MAX * period();
            }
        }
        else {
            if(differencePercentage <= 0.04){
                totalPeriod += currentPeriod;
                // Running mean over sequence intervals: with totalPeriod 20000 and a 1021 ms
                // interval at stage 21, the period becomes 21021 / 21 = 1001.
                updatePeriod(totalPeriod / sequence);
                ++sequence;
            }
            else if(differencePercentage >= 0.96 && differencePercentage <= 1.04){
                totalPeriod += currentPeriod;
                // A doubled interval counts as two: the stage is raised before dividing and again
                // after, so it moves up by two.
                updatePeriod(totalPeriod / ++sequence);
                ++sequence;
            }
            else{
                ++missPeriod;
                if(missPeriod > 1){
                    sequence = 0;
                }
            }
        }
    }

    /**
     * Maps the stored threshold, as a percent, onto the graph's amplitude range. The range is
     * divided by 100 in integer math first: with min 0, max 32000 and a setting of 50, the result
     * is 50 × 320 = 16000.
     */
    public static int threshold(Context context){
        int maxAmp = context.getResources().getInteger(R.integer.MAX_GRAPH_VALUE);
        int minAmp = context.getResources().getInteger(R.integer.MIN_GRAPH_VALUE);
        SharedPreferences sp =
                context.getSharedPreferences(context.getString(R.string.preferences_key),
                        Context.MODE_PRIVATE);
        int top = sp.getInt(
                context.getString(R.string.threshold_value),
                context.getResources().getInteger(R.integer.DEFAULT_THRESHOLD)
        );
        return (top * ((maxAmp - minAmp) / 100)) + minAmp;
    }

    /**
     * Converts samples to milliseconds at 44100 Hz: 22050 samples give 500 ms.
     */
    private double calculatePeriod(int samples) {
        return (1000.0 * samples)
                / SoundMeter.SAMPLE_RATE;
    }
}
