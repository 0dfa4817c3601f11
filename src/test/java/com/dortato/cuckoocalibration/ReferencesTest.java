/*
 * Covers the reference screen, ChooseReferenceActivity, and what the main screen shows for a
 * chosen reference. Each test starts the main screen with the microphone granted.
 * chooseReference() taps main's button, pauses main as Android would, and builds the activity it
 * asked for. After a choice, tests resume main themselves so it rereads the saved reference before
 * the next play(). Saved references live in the app's shared preferences under the string-resource
 * keys, which the tests read back directly.
 */
package com.dortato.cuckoocalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortato.cuckoocalibration.activitys.ChooseReferenceActivity;
import com.dortato.cuckoocalibration.activitys.MainActivity;
import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ReferencesTest extends AppTestCase {
    /**
     * List positions: row 0 and row 6 are section titles, 1 is the user's own timing, 3 and 5 are
     * two movements.
     */
    private static final int YOUR_TIMING = 1;
    private static final int AM25 = 3;
    private static final int AM25_08 = 5;
    /**
     * The five digit wheels of the edit dialog, most significant first, read as three digits and
     * two decimals: 4, 3, 8, 3, 4 is 438.34 ms.
     */
    private static final int[] WHEELS = {R.id.numberPicker1, R.id.numberPicker2, R.id.numberPicker3,
            R.id.numberPicker4, R.id.numberPicker5};

    private MainActivity main;
    private SharedPreferences preferences;

    @Before
    public void start() throws Exception {
        grantMicrophone();
        main = launch();
        preferences = preferences();
    }

    private String key(int id) {
        return context.getString(id);
    }

    /**
     * Main is paused before the new activity is built, matching the order on a device where the
     * chooser comes to the front.
     */
    private ChooseReferenceActivity chooseReference() {
        main.findViewById(R.id.choose_ref).performClick();
        pauseMain();
        return follow(main, ChooseReferenceActivity.class);
    }

    /**
     * Builds a fresh row view from the adapter, so it reflects the adapter's state at the moment
     * of the call, not a cached child.
     */
    private static View row(ChooseReferenceActivity choose, int position) {
        ListView list = choose.findViewById(R.id.ref_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Passes the position as both position and id.
     */
    private static void tap(ChooseReferenceActivity choose, int position) {
        ListView list = choose.findViewById(R.id.ref_list);
        list.performItemClick(row(choose, position), position, position);
    }

    private Dialog editDialog(ChooseReferenceActivity choose) {
        choose.findViewById(R.id.edit_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the five digit wheels as a user would, who then lets go of the last one. */
    private static void turnWheels(Dialog dialog, int... digits) {
        NumberPicker wheel = null;
        for (int i = 0; i < WHEELS.length; i++) {
            wheel = dialog.findViewById(WHEELS[i]);
            wheel.setValue(digits[i]);
        }
        NumberPicker.OnScrollListener listener = ReflectionHelpers.getField(wheel, "mOnScrollListener");
        listener.onScrollStateChange(wheel, NumberPicker.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Returns the drawable resource the arrow image was created from, for comparison with
     * R.drawable ids.
     */
    private int arrow() {
        ImageView arrow = main.findViewById(R.id.move_pendulum).findViewById(R.id.arrow);
        return shadowOf(arrow.getDrawable()).getCreatedFromResId();
    }

    /**
     * AM25's values agree: 60000 / 438.34 ≈ 136.88 BPM and 136.88 × 60 = 8212.8 BPH. Tapping a
     * title or the empty own-timing row neither saves nor finishes. Tapping AM25 stores position,
     * name, BPH, BPM and period, then finishes. Reopening marks only that row, and the up arrow
     * closes without changing the choice.
     */
    @Test
    public void chooseReferenceSavesTheTappedMovementAndMarksIt() {
        ChooseReferenceActivity choose = chooseReference();
        assertEquals(10, ((ListView) choose.findViewById(R.id.ref_list)).getCount());
        assertEquals("Your Reference Timings", text(row(choose, 0), R.id.title));
        assertEquals("H. Herr Movements", text(row(choose, 6), R.id.title));
        View am25 = row(choose, AM25);
        assertEquals("AM25, AM34", text(am25, R.id.ref_name));
        assertEquals("8212.8", text(am25, R.id.ref_bph_text));
        assertEquals("136.88", text(am25, R.id.ref_bpm_text));
        assertEquals("438.34", text(am25, R.id.ref_period_text));

        tap(choose, 0);
        tap(choose, YOUR_TIMING);
        assertFalse(choose.isFinishing());
        assertFalse(preferences.contains(key(R.string.reference_name)));

        tap(choose, AM25);
        assertTrue(choose.isFinishing());
        assertEquals(AM25, preferences.getInt(key(R.string.reference_posision), -1));
        assertEquals("AM25, AM34", preferences.getString(key(R.string.reference_name), null));
        assertEquals(8212.8f, preferences.getFloat(key(R.string.reference_bph), 0), 0);
        assertEquals(136.88f, preferences.getFloat(key(R.string.reference_bpm), 0), 0);
        assertEquals(438.34f, preferences.getFloat(key(R.string.reference_period), 0), 0);
        resumeMain();

        ChooseReferenceActivity again = chooseReference();
        assertEquals(View.VISIBLE, row(again, AM25).findViewById(R.id.ref_selected).getVisibility());
        assertEquals(View.GONE, row(again, AM25_08).findViewById(R.id.ref_selected).getVisibility());
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
        assertEquals(AM25, preferences.getInt(key(R.string.reference_posision), -1));
    }

    /**
     * With AM25 chosen, the reference circle shows 438.34 after one buffer. Clearing removes the
     * name, sets the position to -1 and disables the button, and the next buffer drops the period
     * from the circle.
     */
    @Test
    public void clearReferenceDropsItAndDisablesItself() throws Exception {
        Button clear = main.findViewById(R.id.clear_ref);
        tap(chooseReference(), AM25);
        resumeMain();
        assertTrue(clear.isEnabled());
        TextView referenceCircle = main.findViewById(R.id.reference_period_process).findViewById(R.id.text);
        play(1);
        assertTrue(referenceCircle.getText().toString().contains("438.34"));

        clear.performClick();
        assertFalse(clear.isEnabled());
        assertNull(preferences.getString(key(R.string.reference_name), null));
        assertEquals(-1, preferences.getInt(key(R.string.reference_posision), 0));
        play(1);
        assertFalse(referenceCircle.getText().toString().contains("438.34"));
    }

    /**
     * Before any measurement, add only shows "Invalid Value" and saves nothing. The chooser is
     * finished and main resumed by hand because nothing was tapped. After 22 buffers (11 s), add
     * saves 7200, 120 and 500, and the own-timing row shows the float as "500.0".
     */
    @Test
    public void addSavesTheMeasurementAsYourTiming() throws Exception {
        ChooseReferenceActivity choose = chooseReference();
        choose.findViewById(R.id.add_btn).performClick();
        assertEquals("Invalid Value", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.contains(key(R.string.my_reference_period)));
        choose.finish();
        resumeMain();

        play(22);
        choose = chooseReference();
        assertEquals("7200.00", text(choose.getWindow().getDecorView(), R.id.ref_bph_text));
        assertEquals("120.00", text(choose.getWindow().getDecorView(), R.id.ref_bpm_text));
        assertEquals("500.00", text(choose.getWindow().getDecorView(), R.id.ref_period_text));
        choose.findViewById(R.id.add_btn).performClick();
        assertEquals(7200f, preferences.getFloat(key(R.string.my_reference_bph), 0), 0);
        assertEquals(120f, preferences.getFloat(key(R.string.my_reference_bpm), 0), 0);
        assertEquals(500f, preferences.getFloat(key(R.string.my_reference_period), 0), 0);
        assertEquals("500.0", text(row(choose, YOUR_TIMING), R.id.ref_period_text));

        tap(choose, YOUR_TIMING);
        assertTrue(choose.isFinishing());
        assertEquals("Your Timing", preferences.getString(key(R.string.reference_name), null));
    }

    /**
     * The dialog opens in period mode with the measured 500.00. Dialing 438.34 fills in 136.88 BPM
     * and 8212.80 BPH, and add saves those and closes. A second dialog that is cancelled closes
     * and leaves 438.34 saved.
     */
    @Test
    public void editDialogSavesThePickedTimingOrCancels() throws Exception {
        play(22);
        ChooseReferenceActivity choose = chooseReference();
        Dialog dialog = editDialog(choose);
        assertTrue(((Checkable) dialog.findViewById(R.id.period_radio)).isChecked());
        assertEquals("500.00", text(dialog.getWindow().getDecorView(), R.id.period));

        turnWheels(dialog, 4, 3, 8, 3, 4);
        View edit = dialog.getWindow().getDecorView();
        assertEquals("438.34", text(edit, R.id.period));
        assertEquals("136.88", text(edit, R.id.bpm));
        assertEquals("8212.80", text(edit, R.id.bph));
        dialog.findViewById(R.id.add).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(438.34f, preferences.getFloat(key(R.string.my_reference_period), 0), 0);
        assertEquals(136.88f, preferences.getFloat(key(R.string.my_reference_bpm), 0), 0);
        assertEquals(8212.8f, preferences.getFloat(key(R.string.my_reference_bph), 0), 0);
        assertEquals("438.34", text(row(choose, YOUR_TIMING), R.id.ref_period_text));

        Dialog cancelled = editDialog(choose);
        turnWheels(cancelled, 1, 2, 3, 0, 0);
        cancelled.findViewById(R.id.cancel).performClick();
        assertFalse(cancelled.isShowing());
        assertEquals(438.34f, preferences.getFloat(key(R.string.my_reference_period), 0), 0);
    }

    @Test
    @Config(qualifiers = "de")
    public void yourTimingIsSavedAsShownInACommaLocale() throws Exception {
        // Under a German locale, decimals may print with a comma. The measured period must still
        // be saved as the two-decimal 496.36, shown with a point in the dialog, and a dialed value
        // must still save.
        source.clicks(460, 540);
        play(11);
        ChooseReferenceActivity choose = chooseReference();
        choose.findViewById(R.id.add_btn).performClick();
        assertEquals(496.36f, preferences.getFloat(key(R.string.my_reference_period), 0), 0);

        Dialog dialog = editDialog(choose);
        assertEquals("496.36", text(dialog.getWindow().getDecorView(), R.id.period));
        turnWheels(dialog, 4, 3, 8, 3, 4);
        dialog.findViewById(R.id.add).performClick();
        assertEquals(438.34f, preferences.getFloat(key(R.string.my_reference_period), 0), 0);
    }

    /**
     * With nothing measured, the warning shows and add is off. In period mode 059.99 ms is refused
     * and 060.00 accepted. In BPM mode 999.99 is accepted (60000 / 999.99 ≈ 60.0006 ms) and 0 is
     * refused.
     */
    @Test
    public void editDialogTakesPeriodsFrom60MsInBothModes() {
        Dialog dialog = editDialog(chooseReference());
        View warning = dialog.findViewById(R.id.invalid_warning);
        View add = dialog.findViewById(R.id.add);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertFalse(add.isEnabled());

        turnWheels(dialog, 0, 5, 9, 9, 9);
        assertFalse(add.isEnabled());
        turnWheels(dialog, 0, 6, 0, 0, 0);
        assertEquals(View.GONE, warning.getVisibility());
        assertTrue(add.isEnabled());

        dialog.findViewById(R.id.bpm_radio).performClick();
        assertFalse(((Checkable) dialog.findViewById(R.id.period_radio)).isChecked());
        assertEquals("1000.00", text(dialog.getWindow().getDecorView(), R.id.period));
        turnWheels(dialog, 9, 9, 9, 9, 9);
        assertTrue(add.isEnabled());
        turnWheels(dialog, 0, 0, 0, 0, 0);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertFalse(add.isEnabled());
    }

    /**
     * After one buffer the circle shows AM25's period and BPH with an empty match text. After 16
     * buffers the match reads 87.67%, as 438.34 / 500 ≈ 0.8767, with progress 87. The arrow
     * appears only after 21 buffers. Expected pictures: up for AM25, down for the other movement,
     * and a check mark for the user's own just-measured timing.
     */
    @Test
    public void mainScreenShowsTheMatchAndWhichWayToMoveThePendulum() throws Exception {
        ArcProgress match = main.findViewById(R.id.reference_period_process).findViewById(R.id.arc_progress);
        View movePendulum = main.findViewById(R.id.move_pendulum);
        tap(chooseReference(), AM25);
        resumeMain();
        play(1);
        String circle = text(main.findViewById(R.id.reference_period_process), R.id.text);
        assertTrue(circle.contains("438.34") && circle.contains("8212.8"));
        assertEquals("", match.getBottomText());

        play(15);
        assertEquals("87.67%", match.getBottomText());
        assertEquals(87, match.getProgress());
        assertEquals(View.GONE, movePendulum.getVisibility());

        play(5);
        assertEquals(View.VISIBLE, movePendulum.getVisibility());
        assertEquals(R.drawable.arrow_up, arrow());

        tap(chooseReference(), AM25_08);
        resumeMain();
        play(1);
        assertEquals(R.drawable.arrow_down, arrow());

        ChooseReferenceActivity choose = chooseReference();
        choose.findViewById(R.id.add_btn).performClick();
        tap(choose, YOUR_TIMING);
        resumeMain();
        play(1);
        assertEquals(R.drawable.check_mark, arrow());
    }
}
