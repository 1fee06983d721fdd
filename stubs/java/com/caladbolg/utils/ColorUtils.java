/*
 * Stand-in for the Caladbolg colour picker's colour helper (the library is not served by a registry).
 */
package com.caladbolg.utils;

import android.graphics.Color;

public class ColorUtils {
    /** The colour's alpha as a whole percentage (0..100). */
    public static int alphaPercent(int color) {
        return Math.round(Color.alpha(color) * 100f / 255f);
    }
}
