/*
 * Collects tick events from MicData and forwards them to listeners on demand. tickHappened only
 * raises a flag. runAll runs every registered listener once if the flag is set, then clears it.
 * Several ticks between two runAll calls therefore trigger a single round.
 */
package com.dortato.cuckoocalibration;

import java.util.ArrayList;
import java.util.List;

public class TicksObserver {

    private static TicksObserver instance;

    private List<TickListener> listeners;
    private boolean tickHappened;

    private  TicksObserver(){
        this.listeners = new ArrayList<>();
        this.tickHappened = false;
    }

    public static TicksObserver instance(){
        if(instance == null){
            instance = new TicksObserver();
        }
        return instance;
    }

    public void tickHappened(){
        tickHappened = true;
    }

    public void addListener(TickListener toAdd){
        listeners.add(toAdd);
    }

    public void removeListener(TickListener toRemove){
        listeners.remove(toRemove);
    }

    public void runAll(){
        if(tickHappened){
            for(TickListener lis : listeners){
                lis.run();
            }
            tickHappened = false;
        }
    }

}
