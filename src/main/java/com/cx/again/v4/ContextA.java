package com.cx.again.v4;

import android.content.Context;

import java.io.File;

public abstract class ContextA extends Context {
    @Override
    public abstract ContextA createDeviceProtectedStorageContext();

    @Override
    public abstract File getDataDir();

    @Override
    public abstract boolean isDeviceProtectedStorage();
}
