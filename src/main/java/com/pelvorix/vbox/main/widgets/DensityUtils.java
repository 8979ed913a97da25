/*
 * Multiplies by the system density and rounds to the nearest whole number: 10 dp at density 2.75
 * is 27.5, which gives 28.
 */
package com.pelvorix.vbox.main.widgets;

import android.content.res.Resources;

public class DensityUtils {
    /** Pixels for the display's density. */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
