/*
 * Reads the screen size in pixels and converts dp to pixels from the current resources' display
 * metrics.
 */
package com.valnotro.cloudlib.utils;

import android.content.Context;

public class DensityUtil {

    /**
     * 屏幕宽度（像素）
     */
    public static int getWith(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高度（像素）
     */
    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values: 10 dp
        // at density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
