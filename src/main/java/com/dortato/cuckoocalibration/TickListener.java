/*
 * One no-argument callback that TicksObserver.runAll invokes after a tick.
 */
package com.dortato.cuckoocalibration;

public interface TickListener {

    void run();

}
