/*
 * Four fixed states, HIDE, MOVE_UP, MOVE_DOWN and PERFECT, with no fields.
 */
package com.dortato.cuckoocalibration;

public enum PendulumState {
    HIDE,
    MOVE_UP,
    MOVE_DOWN,
    PERFECT
}
