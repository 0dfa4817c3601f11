/*
 * Main calibration screen: a background thread repeatedly reads amplitudes from SoundMeter into
 * the MicData singleton, then posts a UI update that runs the tick listeners, redraws the graph
 * and refreshes the BPM, BPH and period readouts, the consistency circle, the level indicator and
 * the reference-match hint. A tick listener swings the pendulum image left and right. Threshold
 * and gain sliders and the saved reference all live in one SharedPreferences file, which onCreate
 * opens before any slider or the sampling thread reads it. onResume starts the meter and rebinds
 * the buttons, onPause stops it, and onDestroy ends the sampling loop.
 */
package com.dortato.cuckoocalibration.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortato.cuckoocalibration.HelpFunctions;
import com.dortato.cuckoocalibration.MicData;
import com.dortato.cuckoocalibration.R;
import com.dortato.cuckoocalibration.ScreenSizeCoasts;
import com.dortato.cuckoocalibration.SoundMeter;
import com.dortato.cuckoocalibration.TickListener;
import com.dortato.cuckoocalibration.TicksObserver;
import com.dortato.cuckoocalibration.views.IsLeveled;
import com.dortato.cuckoocalibration.views.MovePendulum;
import com.dortato.cuckoocalibration.views.MyGraphView;
import com.dortato.cuckoocalibration.views.ProcessCircle;

import java.text.DecimalFormat;

public class MainActivity extends AppCompatActivity {
    /**
     * Written by the sampling thread and by onDestroy on the main thread; volatile so the loop
     * sees the false value without other synchronization.
     */
    private volatile boolean running;
    /**
     * Kept in a field so onDestroy can remove the same listener instance it registered.
     */
    private TickListener pendulumListener;
    private MyGraphView myGraphView;
    private SoundMeter soundMeter;
    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by the slider, clear-reference and other listeners; each change is
     * committed on the spot.
     */
    private SharedPreferences.Editor editor;

    /**
     * Steps run in order: preferences and the sound meter must exist before the sliders restore
     * values and before the sampling thread starts.
     */
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Dark status bar icons on a light background
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        sharedPreferences = getSharedPreferences(getString(R.string.preferences_key), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        soundMeter = new SoundMeter(this);
        initScreenConst();
        initGraph();
        initThresholdBar();
        initGainBar();
        initPendulumMove();
        initSamplingThread();
    }

    private void initScreenConst() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Scale factors are relative to a 720x1920 layout; for example, a 1080x1920 screen gives a
        // height factor of 1.0 and a width factor of 1.5.
        ScreenSizeCoasts.updateScreenHeight((float) size.y / 1920);
        ScreenSizeCoasts.updateScreenWidth((float) size.x / 720);
    }

    private void initPendulumMove() {
        final ImageView pendulum = findViewById(R.id.pendulum);
        // Pivot is the horizontal center of the top edge, so the image swings from its top like a
        // hanging pendulum.
        final RotateAnimation swingLeft = new RotateAnimation(0, 25, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        // Out-swing and return take 193 ms each, so one full swing to one side lasts 386 ms.
        swingLeft.setDuration(193);
        swingLeft.setInterpolator(new LinearInterpolator());

        final RotateAnimation swingBackFromLeft = new RotateAnimation(25, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        swingBackFromLeft.setDuration(193);
        swingBackFromLeft.setInterpolator(new LinearInterpolator());
        swingLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the return half so the image goes back to 0 degrees after reaching 25.
                pendulum.startAnimation(swingBackFromLeft);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final RotateAnimation swingRight = new RotateAnimation(0, -25, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        swingRight.setDuration(193);
        swingRight.setInterpolator(new LinearInterpolator());

        final RotateAnimation swingBackFromRight = new RotateAnimation(-25, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        swingBackFromRight.setDuration(193);
        swingBackFromRight.setInterpolator(new LinearInterpolator());
        swingRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pendulum.startAnimation(swingBackFromRight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Alternates sides on each tick: the first tick plays swingRight, the next plays
        // swingLeft, and so on.
        pendulumListener = new TickListener() {
            boolean isSideLeft = false;

            @Override
            public void run() {
                if (isSideLeft) {
                    pendulum.startAnimation(swingLeft);
                } else {
                    pendulum.startAnimation(swingRight);
                }
                isSideLeft = !isSideLeft;
            }
        };
        TicksObserver.instance().addListener(pendulumListener);
    }


    /**
     * Runs from onResume, so the clear button's enabled state is refreshed each time the screen
     * comes back, for example after choosing a reference.
     */
    private void initButtons() {
        final Button chooseRef = findViewById(R.id.choose_ref);
        final Button clearRef = findViewById(R.id.clear_ref);

        chooseRef.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ChooseReferenceActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        clearRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets every reference key; position -1 and the zero floats mark no reference,
                // and the null name is what hasReference checks.
                editor.putInt(getString(R.string.reference_posision), -1);
                editor.putString(getString(R.string.reference_name), null);
                editor.putFloat(getString(R.string.reference_bph), 0);
                editor.putFloat(getString(R.string.reference_bpm), 0);
                editor.putFloat(getString(R.string.reference_period), 0);
                // commit writes synchronously, so the hasReference call below already sees the
                // cleared name and disables the button.
                editor.commit();
                clearRef.setEnabled(hasReference());
            }
        });

        clearRef.setEnabled(hasReference());
    }

    /**
     * A reference counts as present only when its name is stored; the numeric reference keys are
     * not checked.
     */
    private boolean hasReference() {
        return sharedPreferences.getString(getString(R.string.reference_name), null) != null;
    }


    private void initGraph() {
        myGraphView = findViewById(R.id.graphView);
    }

    private void initThresholdBar() {
        SeekBar levelBar = findViewById(R.id.levelBar);
        levelBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        setupThumb(levelBar, Color.RED);
        // Restored before the listener is attached, so restoring the saved value does not trigger
        // a write-back.
        levelBar.setProgress(sharedPreferences.getInt(getString(R.string.threshold_value), 0));

        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Called for both user and programmatic changes; every step is saved immediately with
            // commit.
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                editor.putInt(getString(R.string.threshold_value), progressValue);
                editor.commit();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Replaces the default thumb with a 75x75-pixel oval tinted the same color as its bar.
     */
    private static void setupThumb(SeekBar levelBar, int color) {
        ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
        thumb.setIntrinsicHeight(75);
        thumb.setIntrinsicWidth(75);
        thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        levelBar.setThumb(thumb);
    }

    private void initGainBar() {
        SeekBar levelBar = findViewById(R.id.gainBar);
        levelBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        setupThumb(levelBar, Color.GREEN);
        levelBar.setProgress(sharedPreferences.getInt(getString(R.string.gain_value), 0));

        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                editor.putInt(getString(R.string.gain_value), progressValue);
                editor.commit();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void initSamplingThread() {
        // Two decimal places; for example 3600 prints as "3600.00" and 0.5 as "0.50".
        final DecimalFormat decimalFormat = new DecimalFormat("0.00");
        final TextView bphText = findViewById(R.id.bph_text);
        final TextView bpmText = findViewById(R.id.bpm_text);
        final TextView textTime = findViewById(R.id.time);
        final ProcessCircle processCircle = findViewById(R.id.beats_consistency_process);
        final ProcessCircle referenceProcess = findViewById(R.id.reference_period_process);
        final IsLeveled isLeveled = findViewById(R.id.is_leveled);
        final MovePendulum movePendulum = findViewById(R.id.move_pendulum);
        final MainActivity context = this;
        new Thread(new Runnable() {
            public void run() {
                running = true;
                // Loops without sleeping until onDestroy clears running; each pass either takes a
                // sample or tries to set up the recorder.
                while (running) {
                    if (soundMeter.canSample()) {
                        // Both calls run on this background thread; only the view updates below
                        // are posted to the main thread.
                        MicData.instance(context).addValues(soundMeter.allAmplitude());
                        MicData.instance(context).processingData();

                        // Views may be changed only on the main thread, so all UI work for this
                        // sample is posted there.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Tick listeners, including the pendulum animation, run on the
                                // main thread because they start view animations.
                                TicksObserver.instance().runAll();
                                myGraphView.invalidate();

                                int sequencePercentage = MicData.instance(context).sequencePercentage();

                                updateTextViews();
                                updateProgressCircle(sequencePercentage);
                                updateIsLeveledView(sequencePercentage);
                                updateReferenceProgress(sequencePercentage);
                            }

                            private void updateTextViews() {
                                bpmText.setText("BPM: " + decimalFormat.format(MicData.instance(context).beatsPerMinute()));
                                bphText.setText("BPH: " + decimalFormat.format(MicData.instance(context).beatsPerHour()));
                                textTime.setText(decimalFormat.format(MicData.instance(context).period()));
                            }

                            private void updateProgressCircle(int sequencePercentage) {
                                processCircle.updateProcess(sequencePercentage);
                                processCircle.updateBottomText(ProcessCircle.levelText(sequencePercentage, context));
                            }

                            private void updateIsLeveledView(int sequencePercentage) {
                                // The level indicator is shown only when the sequence percentage
                                // is above 25; otherwise it is hidden.
                                if (sequencePercentage > 25) {
                                    isLeveled.updateLeveledPercentage(MicData.instance(context).leveledPercentage());
                                } else {
                                    isLeveled.hide();
                                }
                            }

                            // Uses three tiers of sequencePercentage: at 65 or below no match is
                            // shown; above 65 the match percent is shown; the pendulum hint also
                            // needs more than 90. At 80, for example, the match percent appears
                            // but updatePendulum hides the hint.
                            private void updateReferenceProgress(int sequencePercentage) {
                                String referenceText;
                                if (hasReference()) {
                                    // Values are wrapped in b tags so they render bold once the
                                    // text goes through Html.fromHtml.
                                    referenceText = "Reference\nPeriod/BPH" +
                                            "\n<b>" + sharedPreferences.getFloat(getString(R.string.reference_period), 0) + " </b>ms" +
                                            "\n<b>" + sharedPreferences.getFloat(getString(R.string.reference_bph), 0) + "</b>";
                                    if (sequencePercentage > 65) {
                                        double referencePeriod = sharedPreferences.getFloat(getString(R.string.reference_period), 0);
                                        double currentPeriod = MicData.instance(context).period();
                                        double matchPercent = HelpFunctions.calculatePercent(referencePeriod, currentPeriod);
                                        referenceProcess.updateBottomText(decimalFormat.format(matchPercent) + "%");
                                        // The cast truncates, so a match of 99.9 fills the circle
                                        // to 99.
                                        referenceProcess.updateProcess((int) matchPercent);
                                        updatePendulum(sequencePercentage, referencePeriod, currentPeriod, matchPercent);

                                    } else {
                                        referenceProcess.updateBottomText("");
                                        referenceProcess.updateProcess(0);
                                        movePendulum.hide();
                                    }

                                } else {
                                    // With no reference, the title is kept, the value lines are
                                    // blank, and the match display and pendulum hint are cleared.
                                    referenceText = "Reference\nPeriod/BPH" + "\n\n";
                                    referenceProcess.updateBottomText("");
                                    referenceProcess.updateProcess(0);
                                    movePendulum.hide();
                                }
                                // HTML ignores plain newlines, so each one is turned into a br tag
                                // before parsing.
                                referenceProcess.updateText(Html.fromHtml(referenceText.replace("\n", "<br>")));

                            }

                            private void updatePendulum(int sequencePercentage, double referencePeriod, double currentPeriod, double matchPercent) {
                                // Gives a hint only when the sequence percentage is above 90; good
                                // is chosen only when the match is above 99.85, otherwise the
                                // direction follows whether the current period is longer or
                                // shorter than the reference.
                                if (sequencePercentage > 90) {
                                    if (matchPercent > 99.85) {
                                        movePendulum.good();
                                    } else if (currentPeriod > referencePeriod) {
                                        movePendulum.moveUp();
                                    } else {
                                        movePendulum.moveDown();
                                    }
                                } else {
                                    movePendulum.hide();
                                }
                            }

                        });
                    } else {
                        // Sets up the recorder only once permission has been granted and no
                        // recorder exists yet, then starts it so canSample can succeed on later
                        // passes.
                        if (soundMeter.hasPermission() && !soundMeter.hasRecorder()) {

                            soundMeter.initRecorder();
                            soundMeter.start();
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Returning true makes the inflated navbar menu visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.navbar, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the info item is handled here; any other item goes to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.info:
                Intent intent = new Intent(this, InfoActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception from start is swallowed, for example if the recorder is not set up yet;
        // the sampling loop can still set it up later.
        try {
            soundMeter.start();
        } catch (Exception ex) {
        } finally {
            // In finally so the buttons are rebound even when start throws.
            initButtons();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the meter whenever the screen leaves the foreground; onResume starts it again.
        soundMeter.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the sampling thread and drops this screen's tick listener, so that a new
        // MainActivity is the only one listening.
        running = false;
        TicksObserver.instance().removeListener(pendulumListener);
    }
}
