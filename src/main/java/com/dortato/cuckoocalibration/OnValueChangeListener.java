/*
 * Declares one no-argument callback, onValueChange, with no return value.
 */
package com.dortato.cuckoocalibration;

public interface OnValueChangeListener {
    void onValueChange();
}
