/*
 * Static pass-throughs to three Context methods that need API 21. The lint suppressions move the
 * version check to callers, who must call these only on API 21 or later.
 */
package com.cx.again.v4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

class ContextCompatApi21 {
    @SuppressLint({"NewApi"})
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    @SuppressLint({"NewApi"})
    public static File getNoBackupFilesDir(Context context) {
        return context.getNoBackupFilesDir();
    }

    @SuppressLint({"NewApi"})
    public static File getCodeCacheDir(Context context) {
        return context.getCodeCacheDir();
    }
}
