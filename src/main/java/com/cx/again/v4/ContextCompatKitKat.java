/*
 * Static forwards to API 19 Context methods that return arrays of directories, one per storage
 * volume: external cache, external files of a given type, and OBB.
 */
package com.cx.again.v4;

import android.annotation.TargetApi;
import android.content.Context;

import java.io.File;

class ContextCompatKitKat {
    @TargetApi(19)
    public static File[] getExternalCacheDirs(Context context) {
        return context.getExternalCacheDirs();
    }

    @TargetApi(19)
    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }

    @TargetApi(19)
    public static File[] getObbDirs(Context context) {
        return context.getObbDirs();
    }
}
