package com.dortato.cuckoocalibration;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dortato.cuckoocalibration.activitys.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its launcher does, with a fresh MicData and TicksObserver for each test and
 * the microphone fed by a ClickSource, and ends the sampling threads that MainActivity leaves
 * running, so that none of them reaches the next test's MicData.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ClickSource source = new ClickSource(20000, 500);
    private final List<MainActivity> launched = new ArrayList<>();
    private ActivityController<? extends Activity> launcher;

    @Before
    public void freshSingletons() {
        ReflectionHelpers.setStaticField(MicData.class, "instance", null);
        ReflectionHelpers.setStaticField(TicksObserver.class, "instance", null);
    }

    protected void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    protected SharedPreferences preferences() {
        return context.getSharedPreferences(context.getString(R.string.preferences_key), Context.MODE_PRIVATE);
    }

    /** Starts the launcher activity that the manifest names, with the microphone on source. */
    protected MainActivity launch() throws ClassNotFoundException {
        ShadowAudioRecord.setSource(source);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        launcher = Robolectric.buildActivity(launcherClass, intent).setup();
        MainActivity main = (MainActivity) launcher.get();
        launched.add(main);
        return main;
    }

    /** Another screen comes to the front: MainActivity pauses, as on Android. */
    protected void pauseMain() {
        launcher.pause();
    }

    protected void resumeMain() {
        launcher.resume();
    }

    /** The user leaves the app and Android destroys the screen. */
    protected void closeMain() {
        launcher.pause().stop().destroy();
    }

    /** The threads that MainActivity started and that have not ended. */
    protected static List<Thread> samplingThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(MainActivity.class.getName())) {
                    threads.add(thread);
                    break;
                }
            }
        }
        return threads;
    }

    /** The clock ticks for this many buffers (500 ms each); then the screen catches up. */
    protected void play(int buffers) throws InterruptedException {
        source.play(buffers);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many swings the screen's pendulum has started. */
    protected static int swings(MainActivity main) {
        View pendulum = main.findViewById(R.id.pendulum);
        return shadowOf(pendulum).getAnimations().size();
    }

    /** The text of the TextView with this id under parent. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Starts an activity that another one asked for. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @After
    public void endSamplingThreads() throws InterruptedException {
        for (MainActivity main : launched) {
            long deadline = System.currentTimeMillis() + 5000;
            while (!main.isDestroyed() && !(boolean) ReflectionHelpers.getField(main, "running")
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(1);
            }
            ReflectionHelpers.setField(main, "running", false);
        }
        source.release();
        for (Thread thread : samplingThreads()) {
            thread.join(5000);
        }
    }
}
