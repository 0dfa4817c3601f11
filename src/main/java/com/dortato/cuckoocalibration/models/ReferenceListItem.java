/*
 * Holds one row of a reference list: either a title row, built from a name alone, or a data row
 * with bph, bpm and period values. Setters overwrite one value each, and a separate selected flag
 * is set by select and cleared by unselected.
 */
package com.dortato.cuckoocalibration.models;

public class ReferenceListItem {
    private String name;
    private float bph, bpm, period;
    private boolean isTitle;
    private boolean isSelected;

    public ReferenceListItem(String name, float bph, float bpm, float period) {
        this.name = name;
        this.bph = bph;
        this.bpm = bpm;
        this.period = period;
        isTitle = false;
    }

    /**
     * A title row leaves bph, bpm and period at their default of 0.
     */
    public ReferenceListItem(String name) {
        this.name = name;
        isTitle = true;
    }

    public String name(){
        return name;
    }

    public void updateName(String name){
        this.name = name;
    }

    public Float bph(){
        return bph;
    }

    public void updateBph(float bph){
        this.bph = bph;
    }


    public Float bpm(){
        return bpm;
    }

    public void updateBpm(float bpm){
        this.bpm = bpm;
    }


    public Float period(){
        return period;
    }

    public void updatePeriod(float period){
        this.period = period;
    }

    public boolean isTitle(){
        return isTitle;
    }

    /**
     * Only data rows with a nonzero period are enabled, so a title row never is, and neither is a
     * data row built with period 0.
     */
    public boolean isEnable(){
        return !isTitle() && period != 0;
    }

    public void select(){
        isSelected = true;
    }

    public void unselected(){
        isSelected = false;
    }

    public boolean isSelected(){
        return isSelected;
    }

}
