/*
 * Returns the smaller of two values as a percent of the larger, and integer percentages of sizes.
 */
package com.dortato.cuckoocalibration;

public class HelpFunctions {

    public static double calculatePercent(double lower, double higher){
        return ((Math.min(lower, higher) * 100)/Math.max(lower, higher));
    }

    public static int sizeByPercent(int size, int percent){
        return size * percent / 100;
    }

}
