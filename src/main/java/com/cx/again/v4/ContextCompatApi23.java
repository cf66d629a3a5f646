/*
 * Static forwards to Context.getColorStateList and Context.getColor for a resource id, both API 23
 * methods that callers must guard.
 */
package com.cx.again.v4;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;

class ContextCompatApi23 {
    @TargetApi(23)
    public static ColorStateList getColorStateList(Context context, int id) {
        return context.getColorStateList(id);
    }

    @TargetApi(23)
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
