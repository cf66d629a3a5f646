package com.cx.again.v4;

import java.io.File;

class ContextCompatApi24 {
    public static File getDataDir(ContextA context) {
        return context.getDataDir();
    }

    public static ContextA createDeviceProtectedStorageContext(ContextA context) {
        return context.createDeviceProtectedStorageContext();
    }

    public static boolean isDeviceProtectedStorage(ContextA context) {
        return context.isDeviceProtectedStorage();
    }
}
