/*
 * Entry point that drives rewarded video and interstitial ads through one shared instance.
 * initialize must run first: it fills TGADConfig once and keeps the activity weakly. Each ad type
 * goes preload, then show. Show checks readiness first, and when the ad is not ready it reports
 * dataError to the listener saved at preload. The consent and age flags are stored and returned as
 * plain strings, and runAtUIThread moves work onto the main thread.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelnotra.tgsdklib.interstitial.InterstitialManager;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.lang.ref.WeakReference;

public class TGADSDK {
    private static TGADSDK instance = null;
    private boolean initialized = false;
    /**
     * Held weakly so the SDK does not keep a finished activity alive; each show call replaces it.
     */
    public WeakReference<Activity> mActivity;
    private static TGADRewardVideo rewardVideo;
    private InterstitialManager interstitialAd;
    private TGADSDKListener sdkListener;
    private TGADInterstitialListener interstitialListener;
    private String gdprConsentStatus = "";
    private String ageRestrictedUser = "";
    public String aaid = "";

    public static synchronized void initialize(Activity activity, String appId,
                                               String tgid) {
        // Supplies the default ad endpoint as url.
        initialize(activity, appId, "https://adxapi.example/adx/adsense/video", tgid);
    }

    public static synchronized void initialize(Activity activity, String appId, String url,
                                               String tgid) {
        // Only the first call takes effect; later calls leave activity, appId, url and tgid
        // unchanged because initialized stays true.
        if (!TGADSDK.sharedInstance().initialized) {
            instance = TGADSDK.sharedInstance();
            instance.mActivity = new WeakReference<>(activity);
            TGADConfig.sharedInstance().appId = appId;
            TGADConfig.sharedInstance().bestSite = url;
            TGADConfig.sharedInstance().tgid = tgid;
            TGADConfig.sharedInstance().userAgent = TGADUtil.getUserAgent(activity);
            TGADSDK.sharedInstance().initialized = true;
        }
    }

    public static void setDebug(boolean debug) {
        TGADUtil.setDebug(debug);
    }

    public static TGADSDK sharedInstance() {
        if (instance == null) {
            synchronized (TGADSDK.class) {
                if (instance == null) {
                    instance = new TGADSDK();
                }
            }
        }
        return instance;
    }

    public void preloadVideoAD(Activity activity, TGADSDKListener listener) {
        // A null listener keeps the previously stored one for error reports, though null is still
        // passed on to the reward video.
        if (listener != null)
            instance.sdkListener = listener;

        // Each call replaces the stored reward video object with a new one.
        rewardVideo = TGADRewardVideo.init(listener);
        rewardVideo.preload();
    }

    public void showVideoAD(Activity activity) {
        instance.mActivity = new WeakReference<>(activity);
        // Before any preload rewardVideo is null, so this takes the else branch and reports
        // dataError rather than throwing.
        if (couldShowVideoAD(activity))
            rewardVideo.showAd(activity);
        else {
            if (instance.sdkListener != null)
                instance.sdkListener.dataError("Could show return false");
        }
    }

    public boolean couldShowVideoAD(Activity activity) {
        return rewardVideo != null && rewardVideo.couldShow(activity);
    }

    public void preloadInterstitial(Activity activity, final TGADInterstitialListener listener) {
        if (listener != null)
            instance.interstitialListener = listener;

        interstitialAd = InterstitialManager.initWithListener(listener);
        interstitialAd.preload();
    }

    public void showInterstitialAD(Activity activity) {
        instance.mActivity = new WeakReference<>(activity);
        if (couldShowInterstitialAD(activity))
            interstitialAd.show(activity);
        else {
            if (instance.interstitialListener != null)
                instance.interstitialListener.dataError("Could show return false");
        }
    }

    public boolean couldShowInterstitialAD(Activity activity) {
        return interstitialAd != null && interstitialAd.isReady(activity);
    }

    public void setUserGDPRConsentStatus(String status) {
        gdprConsentStatus = status;
    }

    public String getUserGDPRConsentStatus() {
        return gdprConsentStatus;
    }

    public void setIsAgeRestrictedUser(String isAgeRestricted) {
        ageRestrictedUser = isAgeRestricted;
    }

    public String getIsAgeRestrictedUser() {
        return ageRestrictedUser;
    }

    public void runAtUIThread(Runnable runnable) {
        if (runnable != null) {
            // On the main thread the runnable runs at once; on any other thread it is queued on
            // the main looper and runs later. A null runnable is ignored.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                runnable.run();
            } else {
                Looper looper = Looper.getMainLooper();
                Handler handler = new Handler(looper);
                handler.post(runnable);
            }
        }
    }
}
