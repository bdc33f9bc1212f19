/*
 * Answers layout questions from a Context's resources. The large-screen test uses the smallest
 * width, which stays the same when the device rotates, so one device gets the same answer in both
 * orientations. The pixel width follows the current orientation.
 */
package com.obdalin;

import android.content.Context;

/**
 * Screen facts for the adaptive layouts.
 */
public class ScreenUtils {

    /**
     * On for large screens: a smallest width of 600 dp or more.
     */
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
