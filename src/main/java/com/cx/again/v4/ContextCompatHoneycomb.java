/*
 * Static forwards to Context.startActivities and Context.getObbDir, marked by annotations as
 * needing API 11 or newer.
 */
package com.cx.again.v4;

import android.annotation.TargetApi;
import android.support.annotation.RequiresApi;
import android.content.Context;
import android.content.Intent;

import java.io.File;

@TargetApi(11)
@RequiresApi(11)
class ContextCompatHoneycomb {
    static void startActivities(Context context, Intent[] intents) {
        context.startActivities(intents);
    }

    public static File getObbDir(Context context) {
        return context.getObbDir();
    }
}
