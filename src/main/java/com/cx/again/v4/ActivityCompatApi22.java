/*
 * Forwards to Activity.getReferrer; the annotations require callers to guard for API 22.
 */
package com.cx.again.v4;

import android.annotation.TargetApi;
import android.support.annotation.RequiresApi;
import android.app.Activity;
import android.net.Uri;

@TargetApi(22)
@RequiresApi(22)
class ActivityCompatApi22 {
    public static Uri getReferrer(Activity activity) {
        return activity.getReferrer();
    }
}
