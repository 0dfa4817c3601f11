/*
 * Wraps the platform AudioRecord to read mono 16-bit microphone samples at 44100 Hz as absolute
 * amplitudes. Without the RECORD_AUDIO permission, the constructor opens the permission screen;
 * otherwise it builds the recorder. start, stop and allAmplitude act only when canRun sees both
 * the permission and a recorder. If permission is granted later, initRecorder must be called
 * before anything records.
 */
package com.dortato.cuckoocalibration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import com.dortato.cuckoocalibration.activitys.ConfirmPermitionActivity;

import java.util.ArrayList;
import java.util.List;

public class SoundMeter {

    private Context context;
    private AudioRecord recorder = null;
    public static final int SAMPLE_RATE = 44100;
    private int minSize;
    private boolean isRunning;

    public SoundMeter(Context context){
        this.context = context;
        this.isRunning = false;
        if(!hasPermission()){
            context.startActivity(new Intent(context, ConfirmPermitionActivity.class));
        }
        else {
            initRecorder();
        }
    }

    public boolean hasRecorder(){
        return recorder != null;
    }

    /**
     * The buffer size is the smallest the platform accepts for this format, and the same number is
     * the read length in allAmplitude.
     */
    public void initRecorder(){
        // We are using 16 bits
        // Calculate the buffer size to use
        minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Create the AudioRecord object
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
    }

    public void start(){
        if(canRun()){
            recorder.startRecording();
            isRunning = true;
        }
    }

    public void stop(){
        if(canRun()){
            recorder.stop();
            isRunning = false;
        }
    }

    /**
     * Blocks on one buffer read and returns each sample's magnitude, so -300 becomes 300. Returns
     * an empty list when the recorder cannot run.
     */
    public List<Float> allAmplitude(){
        List<Float> result = new ArrayList<>();
        if(canRun()) {
            short[] audioBuffer = new short[minSize];
            recorder.read(audioBuffer, 0, audioBuffer.length);
            for(int i = 0; i < minSize; ++i){
                result.add((float) Math.abs(audioBuffer[i]));
            }
        }
        return result;
    }

    public boolean canRun(){
        return hasPermission() && hasRecorder();
    }

    /**
     * Unlike canRun, also requires that start has been called and stop has not been called since.
     */
    public boolean canSample(){
        return canRun() && isRunning;
    }

    public boolean hasPermission(){
        return
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;

    }

}
