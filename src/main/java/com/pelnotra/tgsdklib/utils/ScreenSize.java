/*
 * Reads the default display's size in pixels once, in the constructor, and reports its width and
 * height; both are 0 when no window manager service was returned.
 */
package com.pelnotra.tgsdklib.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class ScreenSize {
    private Point size;

    public ScreenSize(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            size = new Point();
            wm.getDefaultDisplay().getSize(size);
        }
    }

    public int getWidth() {
        return size != null ? size.x : 0;
    }

    public int getHeight() {
        return size != null ? size.y : 0;
    }

}
