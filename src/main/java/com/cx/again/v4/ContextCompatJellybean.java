/*
 * Static forwards to the Context.startActivities and Context.startActivity overloads that take an
 * options Bundle. The annotations mark both as needing API 16.
 */
package com.cx.again.v4;

import android.annotation.TargetApi;
import android.support.annotation.RequiresApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

@TargetApi(16)
@RequiresApi(16)
class ContextCompatJellybean {
    public static void startActivities(Context context, Intent[] intents, Bundle options) {
        context.startActivities(intents, options);
    }

    public static void startActivity(Context context, Intent intent, Bundle options) {
        context.startActivity(intent, options);
    }
}
