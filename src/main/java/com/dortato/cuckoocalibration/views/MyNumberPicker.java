/*
 * A five-wheel picker for a decimal number of the form ddd.dd, where each wheel holds one digit
 * from 0 to 9 and does not wrap. updateValue splits a double across the wheels, and value rebuilds
 * it by place value. Any scroll-state change on any wheel calls the OnValueChangeListener set
 * through updateOnValueChangeListener. That listener must be set before the user scrolls, since
 * the callback calls it directly.
 */
package com.dortato.cuckoocalibration.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.dortato.cuckoocalibration.OnValueChangeListener;
import com.dortato.cuckoocalibration.R;

public class MyNumberPicker extends RelativeLayout {
    private NumberPicker firstDigit;
    private NumberPicker secondDigit;
    private NumberPicker thirdDigit;
    private NumberPicker fourthDigit;
    private NumberPicker fifthDigit;
    private double pickedNumber;
    private Context context;
    private OnValueChangeListener onValueChangeListener;

    public MyNumberPicker (Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.my_number_picker, this);
        this.context = context;
        pickedNumber = 0;

        firstDigit = findViewById(R.id.numberPicker1);
        firstDigit.setMaxValue(9);
        firstDigit.setMinValue(0);
        firstDigit.setWrapSelectorWheel(false);

        secondDigit = findViewById(R.id.numberPicker2);
        secondDigit.setMaxValue(9);
        secondDigit.setMinValue(0);
        secondDigit.setWrapSelectorWheel(false);

        thirdDigit = findViewById(R.id.numberPicker3);
        thirdDigit.setMaxValue(9);
        thirdDigit.setMinValue(0);
        thirdDigit.setWrapSelectorWheel(false);

        fourthDigit = findViewById(R.id.numberPicker4);
        fourthDigit.setMaxValue(9);
        fourthDigit.setMinValue(0);
        fourthDigit.setWrapSelectorWheel(false);

        fifthDigit = findViewById(R.id.numberPicker5);
        fifthDigit.setMaxValue(9);
        fifthDigit.setMinValue(0);
        fifthDigit.setWrapSelectorWheel(false);

        // One listener serves all five wheels. It fires on every scroll-state change, such as
        // touch scrolling, fling and idle, and not only once the value settles, so one drag can
        // notify the listener several times.
        NumberPicker.OnScrollListener onScrollListener = new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                MyNumberPicker.this.onValueChangeListener.onValueChange();
            }
        };

        firstDigit.setOnScrollListener(onScrollListener);
        secondDigit.setOnScrollListener(onScrollListener);
        thirdDigit.setOnScrollListener(onScrollListener);
        fourthDigit.setOnScrollListener(onScrollListener);
        fifthDigit.setOnScrollListener(onScrollListener);
    }

    /**
     * The value is rounded to hundredths, then each digit is taken mod 10. 123.45 gives 1,2,3,4,5,
     * and so does 123.44999999999999. Values of 1000 or more keep only their last three integer
     * digits: 1234.5 shows as 234.50.
     */
    public void updateValue(double value){
        // Rounding value * 100 to a long removes binary error before the digits are split, so 0.29
        // gives 29 hundredths rather than 28.
        long hundredths = Math.round(value * 100);
        firstDigit.setValue((int)(hundredths / 10000 % 10));
        secondDigit.setValue((int)(hundredths / 1000 % 10));
        thirdDigit.setValue((int)(hundredths / 100 % 10));
        fourthDigit.setValue((int)(hundredths / 10 % 10));
        fifthDigit.setValue((int)(hundredths % 10));
    }

    /**
     * Rebuilds the number from place values, so the largest result is 999.99. The result is a
     * double sum, so for digits 1,2,3,4,5 it may differ from 123.45 in the last bits.
     */
    public double value(){
        return firstDigit.getValue()      * 100 +
               secondDigit.getValue()     * 10 +
               thirdDigit.getValue()      * 1 +
               fourthDigit.getValue()     * 0.1 +
               fifthDigit.getValue()      * 0.01;
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void updateOnValueChangeListener(OnValueChangeListener onValueChangeListener){
        this.onValueChangeListener = onValueChangeListener;
    }
}
