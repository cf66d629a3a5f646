package com.cx.again.v4;

import android.annotation.TargetApi;
import android.support.annotation.RequiresApi;
import android.content.Intent;

import java.io.File;

@TargetApi(11)
@RequiresApi(11)
class ContextCompatHoneycomb {
    static void startActivities(ContextA context, Intent[] intents) {
        context.startActivities(intents);
    }

    public static File getObbDir(ContextA context) {
        return context.getObbDir();
    }
}
