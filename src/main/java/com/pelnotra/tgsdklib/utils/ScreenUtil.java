/*
 * Converts dp to pixels through DensityUtil.dip2px, so both round the same way.
 */
package com.pelnotra.tgsdklib.utils;

import android.content.Context;

public class ScreenUtil {
    public static int dpToPx(Context context, int dp) {
        return DensityUtil.dip2px(context, dp);
    }
}
