/*
 * Converts dp to pixels at the screen's density.
 */
package com.pelnotra.tgsdklib.utils;

import android.content.Context;

public class DensityUtil {
    /**
     * dp 转 px, 按屏幕密度
     */
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds: 3 dp at density 1.5 gives 4.5 + 0.5, so 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int toPx(Context context, int dp) {
        return dip2px(context, dp);
    }
}
