/*
 * Lets the user choose the timing reference for a cuckoo clock pendulum and saves the choice to
 * shared preferences. addRefItems builds a list that mixes name-only header rows, one "Your
 * Timing" row read back from preferences, and fixed movement timings; updateAdapter then shows
 * that list. Tapping an enabled row saves its position and its three timing values, then closes
 * the activity. The add button and the edit dialog both overwrite the "my reference" values and
 * then rebuild the list and adapter, so the "Your Timing" row shows the new values straight away.
 */
package com.dortato.cuckoocalibration.activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dortato.cuckoocalibration.MicData;
import com.dortato.cuckoocalibration.OnValueChangeListener;
import com.dortato.cuckoocalibration.R;
import com.dortato.cuckoocalibration.ReferenceAdapter;
import com.dortato.cuckoocalibration.models.ReferenceListItem;
import com.dortato.cuckoocalibration.views.MyNumberPicker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChooseReferenceActivity extends AppCompatActivity {

    /**
     * Both the item-click handler and the buttons write through this one editor, and each write
     * finishes with a synchronous commit.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private DecimalFormat decimalFormat;
    private ListView listView;
    private List<ReferenceListItem> refList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_reference);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every key is read through getString, so the same string resources must be used wherever
        // these values are read back.
        sharedPreferences = getSharedPreferences(getString(R.string.preferences_key), MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // A point in every locale, because the add buttons parse these texts with Float.parseFloat.
        decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

        listView = findViewById(R.id.ref_list);
        // The list must be built before the adapter is created, because updateAdapter passes
        // refList directly to the adapter.
        addRefItems();
        updateAdapter();
        // This fills the three texts from the current MicData measurement and wires the add and
        // edit buttons to those texts.
        loadCurrRef();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ReferenceListItem listItem = (ReferenceListItem) adapterView.getItemAtPosition(position);
                // The stored position is the raw list index and counts the header rows, so "Your
                // Timing" is position 1. addRefItems selects the row at that same index later,
                // which means any change to the list order changes which row is shown as selected.
                if(listItem.isEnable()) {
                    editor.putInt(getString(R.string.reference_posision), position);
                    editor.putString(getString(R.string.reference_name), listItem.name());
                    editor.putFloat(getString(R.string.reference_bph), listItem.bph());
                    editor.putFloat(getString(R.string.reference_bpm), listItem.bpm());
                    editor.putFloat(getString(R.string.reference_period), listItem.period());
                    // finish runs right after commit, so the saved values are already on disk when
                    // the next screen reads them.
                    editor.commit();
                    finish();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadCurrRef(){
        TextView bph = findViewById(R.id.ref_bph_text);
        TextView bpm = findViewById(R.id.ref_bpm_text);
        TextView period = findViewById(R.id.ref_period_text);

        // The texts use the "0.00" pattern, so a raw value such as 136.8765 is shown, and later
        // saved, as 136.88.
        bph.setText(decimalFormat.format(MicData.instance(this).beatsPerHour()));
        bpm.setText(decimalFormat.format(MicData.instance(this).beatsPerMinute()));
        period.setText(decimalFormat.format(MicData.instance(this).period()));

        initButtons(bph, bpm, period);
    }

    private void initButtons(TextView ...texts) {

        Context context = this;

        Button add_btn = findViewById(R.id.add_btn);
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check reads MicData again at click time, but the values saved below are the
                // texts formatted in loadCurrRef.
                if(Double.isInfinite(MicData.instance(context).beatsPerMinute()) || Double.isInfinite(MicData.instance(context).period())) {
                    Toast.makeText(context, "Invalid Value", Toast.LENGTH_SHORT).show();
                }
                else {
                    try {
                        editor.putFloat(getString(R.string.my_reference_bph), Float.parseFloat(texts[0].getText().toString()));
                        editor.putFloat(getString(R.string.my_reference_bpm), Float.parseFloat(texts[1].getText().toString()));
                        editor.putFloat(getString(R.string.my_reference_period), Float.parseFloat(texts[2].getText().toString()));
                        editor.commit();
                    }catch (NumberFormatException e){
                        Toast.makeText(context, "Invalid Value", Toast.LENGTH_SHORT).show();
                    }
                    // This rebuild runs even when parsing failed. In that case the list simply
                    // shows the values that were already stored.
                    addRefItems();
                    updateAdapter();
                }
            }
        });

        Button edit_btn = findViewById(R.id.edit_btn);
        initEditDialog(edit_btn);
    }

    private void initEditDialog(Button editButton){
        Context context = this;

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog edit_dialog = new Dialog(ChooseReferenceActivity.this);
                edit_dialog.setTitle("Edit Reference");
                edit_dialog.setContentView(R.layout.edit_ref);


                Button add = edit_dialog.findViewById(R.id.add);
                Button cancel = edit_dialog.findViewById(R.id.cancel);

                MyNumberPicker numberPicker = edit_dialog.findViewById(R.id.numberPicker);
                TextView periodText = edit_dialog.findViewById(R.id.period);
                TextView bpmText = edit_dialog.findViewById(R.id.bpm);
                TextView bphText = edit_dialog.findViewById(R.id.bph);
                RadioButton periodRadio = edit_dialog.findViewById(R.id.period_radio);
                RadioButton bpmRadio = edit_dialog.findViewById(R.id.bpm_radio);
                TextView invalidWarning = edit_dialog.findViewById(R.id.invalid_warning);

                // The dialog always opens in period mode, with the picker seeded from the measured
                // period.
                periodRadio.setChecked(true);
                numberPicker.updateValue(MicData.instance(context).period());
                updateValues(periodRadio.isChecked(), numberPicker, invalidWarning, add, periodText, bpmText, bphText);

                // Only the period radio has a listener, and its checked state alone selects the
                // mode. Switching modes keeps the picker's number but reads it in the other unit:
                // a picker value of 500 means a 500 ms period (120 bpm) in period mode, but 500
                // bpm (a 120 ms period) in bpm mode.
                periodRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        updateValues(isChecked, numberPicker, invalidWarning, add, periodText, bpmText, bphText);
                    }
                });

                numberPicker.updateOnValueChangeListener(new OnValueChangeListener() {
                    @Override
                    public void onValueChange() {
                        updateValues(periodRadio.isChecked(), numberPicker, invalidWarning, add, periodText, bpmText, bphText);
                    }
                });

                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // These texts always come from decimalFormat with US symbols, so they
                        // parse. The add button is disabled whenever updateValues finds the values
                        // invalid.
                        editor.putFloat(getString(R.string.my_reference_bph), Float.parseFloat(bphText.getText().toString()));
                        editor.putFloat(getString(R.string.my_reference_bpm), Float.parseFloat(bpmText.getText().toString()));
                        editor.putFloat(getString(R.string.my_reference_period), Float.parseFloat(periodText.getText().toString()));
                        editor.commit();
                        addRefItems();
                        updateAdapter();
                        edit_dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edit_dialog.dismiss();
                    }
                });

                // The current dialog attributes are copied first, so only the width and the fixed
                // 1450-pixel height change. They are applied after show.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(edit_dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = 1450;

                edit_dialog.show();
                edit_dialog.getWindow().setAttributes(lp);

            }

            // Derives the other two values from the picker and updates the warning and the add
            // button. For example, a period of 438.34 gives 136.88 bpm and 8212.8 bph.
            private void updateValues(Boolean isPeriodChecked, MyNumberPicker numberPicker, TextView invalidWarning, Button add, TextView periodText, TextView bpmText, TextView bphText){
                double bpm;
                double period;
                // period is in milliseconds, so bpm = 60000 / period
                if(isPeriodChecked){
                    period = numberPicker.value();
                    bpm = 60000.0 / period;
                }
                else{
                    bpm = numberPicker.value();
                    period = 60000.0 / bpm;
                }
                // The negated comparison also rejects NaN, because NaN >= 60 is false. The
                // smallest period accepted is 60 ms, which is 1000 bpm; a picker value of 0 gives
                // an infinite result.
                if(!(period >= 60) || Double.isInfinite(bpm) || Double.isInfinite(period)){
                    invalidWarning.setVisibility(View.VISIBLE);
                    add.setEnabled(false);
                }
                else{
                    invalidWarning.setVisibility(View.GONE);
                    add.setEnabled(true);
                }
                // The texts are updated even when the values are invalid, so the user can see the
                // out-of-range result.
                periodText.setText(decimalFormat.format(period));
                bpmText.setText(decimalFormat.format(bpm));
                bphText.setText(decimalFormat.format(bpm * 60));
            }

        });
    }

    private void updateAdapter(){
        // A new adapter is created on every call, so a rebuilt refList only shows up after this
        // method runs.
        listView.setAdapter(new ReferenceAdapter(this, R.layout.reference_adapter, refList));
    }

    private ReferenceListItem addMyRefItem(){
        // Until the user saves a reference, all three values fall back to 0, so the "Your Timing"
        // row shows zeros.
        float bph = sharedPreferences.getFloat(getString(R.string.my_reference_bph), 0);
        float bpm = sharedPreferences.getFloat(getString(R.string.my_reference_bpm), 0);
        float period = sharedPreferences.getFloat(getString(R.string.my_reference_period), 0);
        return new ReferenceListItem("Your Timing", bph, bpm, period);
    }


    private void addRefItems(){
        List<ReferenceListItem> list = new ArrayList<>();
        // Rows built with only a name act as section headers. They still take up index positions.
        list.add(new ReferenceListItem("Your Reference Timings"));
        list.add(addMyRefItem());

        list.add(new ReferenceListItem("Regula Movements"));
        // Each fixed row satisfies bph = bpm × 60 and period = 60000 / bpm: for example, 136.88 ×
        // 60 = 8212.8 and 60000 / 136.88 ≈ 438.34.
        list.add(new ReferenceListItem("AM25, AM34", 8212.8f, 136.88f, 438.34f));
        list.add(new ReferenceListItem("AM25L, AM34/63", 7443.0f, 124.05f, 483.67f));
        list.add(new ReferenceListItem("AM25/08, AM34/66", 6723.0f, 112.05f, 535.47f));

        list.add(new ReferenceListItem("H. Herr Movements"));
        list.add(new ReferenceListItem("AM60", 8520.1f, 142.0f, 422.53f));
        list.add(new ReferenceListItem("AM60", 7680.0f, 128.0f, 468.75f));
        list.add(new ReferenceListItem("AM80", 7740.1f, 129.0f, 465.11f));
        // A value of -1 means nothing has been saved yet, so no row is selected.
        int pos = sharedPreferences.getInt(getString(R.string.reference_posision), -1);
        if(pos >= 0) {
            list.get(pos).select();
        }
        refList = list;
    }





}
