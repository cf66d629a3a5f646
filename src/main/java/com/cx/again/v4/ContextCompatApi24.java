/*
 * Static forwards to Context methods for the data directory and device-protected storage. There
 * are no API annotations here, so callers alone must check for API 24.
 */
package com.cx.again.v4;

import android.content.Context;

import java.io.File;

class ContextCompatApi24 {
    public static File getDataDir(Context context) {
        return context.getDataDir();
    }

    public static Context createDeviceProtectedStorageContext(Context context) {
        return context.createDeviceProtectedStorageContext();
    }

    public static boolean isDeviceProtectedStorage(Context context) {
        return context.isDeviceProtectedStorage();
    }
}
