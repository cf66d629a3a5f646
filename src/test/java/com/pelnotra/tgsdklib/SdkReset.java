package com.pelnotra.tgsdklib;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The SDK keeps its state in singletons that live across tests in one JVM: each test starts
 * from none, its background tasks on threads of their own.
 */
public final class SdkReset {
    private static final String[][] SINGLETONS = {
            {"com.pelnotra.tgsdklib.TGADSDK", "instance"},
            {"com.pelnotra.tgsdklib.TGADSDK", "rewardVideo"},
            {"com.pelnotra.tgsdklib.TGADConfig", "instance"},
            {"com.pelnotra.tgsdklib.reward.TGADRewardVideo", "instance"},
            {"com.pelnotra.tgsdklib.reward.TGADRewardConfig", "instance"},
            {"com.pelnotra.tgsdklib.interstitial.InterstitialManager", "instance"},
            {"com.pelnotra.tgsdklib.interstitial.CreativeState", "instance"},
            {"com.pelnotra.tgsdklib.banner.TGADBanner", "instance"},
    };

    private static ThreadPoolExecutor tasks;

    public static void reset() throws Exception {
        // what an earlier test left going ends first, while the singletons it uses still stand
        StandIns.settle(tasks);
        tasks = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
