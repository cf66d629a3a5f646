/*
 * Reads the device advertising ID by binding to the Google Play services identifier service and
 * making one raw binder transaction. getAdvertisingId blocks: it binds, waits up to 10 seconds for
 * the connection, writes the interface token, checks the reply for a thrown exception and reads a
 * string, then always recycles both parcels and unbinds. Android delivers onServiceConnected on
 * the main thread, so a call from the main thread would only wait out the latch.
 */
package com.pelnotra.tgsdklib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 通过 Google Play services 的广告ID服务读取设备广告ID; 阻塞调用, 需在后台线程执行
 */
public class AdvertisingIdProvider {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private static AdvertisingIdProvider instance;
    private final Context context;

    private AdvertisingIdProvider(Context context) {
        this.context = context;
    }

    public static synchronized AdvertisingIdProvider getInstance(Context context) {
        // The cached instance is replaced whenever a different Context object is passed; the check
        // is by identity.
        if (instance == null || instance.context != context) {
            instance = new AdvertisingIdProvider(context);
        }
        return instance;
    }

    public String getAdvertisingId() throws Exception {
        // One-element array, so the anonymous connection callback can hand the binder back.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        // A failed bind throws before the try block, so no unbind is attempted for it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Advertising ID service not available");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // await returns false on timeout; that and a null binder both throw, and finally still
            // unbinds.
            if (!connected.await(10, TimeUnit.SECONDS) || binder[0] == null) {
                throw new IOException("Advertising ID service did not answer");
            }
            data.writeInterfaceToken(DESCRIPTOR);
            binder[0].transact(1, data, reply, 0);
            // Rethrows an exception the service wrote into the reply, before the string is read.
            reply.readException();
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
            context.unbindService(connection);
        }
    }
}
