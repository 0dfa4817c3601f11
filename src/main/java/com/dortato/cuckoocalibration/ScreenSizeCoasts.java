/*
 * Holds the screen width and height as global static values, 1.5 each until updated, that any code
 * can read and set.
 */
package com.dortato.cuckoocalibration;

public class ScreenSizeCoasts {

    private static float screenWidth = 1.5f;
    private static float screenHeight = 1.5f;


    public static float screenWidth(){
        return screenWidth;
    }

    public static void updateScreenWidth(float newWidth){
        screenWidth = newWidth;
    }

    public static float screenHeight(){
        return screenHeight;
    }

    public static void updateScreenHeight(float newHeight){
        screenHeight = newHeight;
    }

}
