/*
 * Runs ad preloads and delivers their results on the thread that created the Preloader. preloadAd
 * picks the endpoint, builds the request from the activity and ad key, and passes it to the shared
 * RequestSender. The sender's callback stores the result or error in a field and posts a message,
 * and the Handler hands that field to the caller's listener. The static methods send raw request
 * strings through the same sender with no callback.
 */
package com.pelnotra.tgsdklib.request;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.AdRequestBuilder;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preloader {

    private final WeakReference<Activity> activityRef;
    private TGADRequestListener listener;
    private String errorMessage;
    private String siteUrl;
    private JSONObject lastResult;
    /**
     * Handler(Callback) binds to the creating thread's Looper, so that thread needs one. A what of
     * 1 means success and 0 means failure; the data itself is read from lastResult or errorMessage
     * when the message is handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (lastResult != null && Preloader.this.listener != null) {
                        Preloader.this.listener.onPreloadSuccess(lastResult);
                        return true;
                    }
                    break;
                case 0:
                    if (!TextUtils.isEmpty(errorMessage)) {
                        if (Preloader.this.listener != null) {
                            Preloader.this.listener.onPreloadFailure(errorMessage);
                        }
                        return true;
                    }
                    break;
            }
            return false;
        }
    });

    public Preloader(Activity activity, TGADRequestListener requestListener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = requestListener;
    }

    public static void preloadArray(JSONArray jArray) {
        if (jArray == null || jArray.length() == 0) {
            return;
        }

        for (int i = 0; i < jArray.length(); i++) {
            // String.valueOf sends objects as their JSON text and strings as they are; the sender
            // treats non-JSON text as a URL.
            String request = String.valueOf(jArray.opt(i));
            if (TextUtils.isEmpty(request)) {
                continue;
            }
            sendJson(request);
        }
    }

    public static void sendJson(final String request) {
        if (TextUtils.isEmpty(request)) {
            return;
        }
        try {
            RequestSender sender = RequesterFactory.getInstance();
            sender.sendRequest(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When bestSite is null and a listener is set, the listener is told "testSite not ready", and
     * returning false stops the preload.
     */
    private boolean resolveBestSite() {
        String testSite = TGADConfig.sharedInstance().bestSite;

        if (testSite == null && listener != null) {
            listener.onPreloadFailure("testSite not ready");
            siteUrl = null;
            return false;
        } else {
            siteUrl = testSite;
        }
        return true;
    }

    public void preload(String tgADKey) {
        preloadAd(tgADKey, 0, 0);
    }

    public void preloadAd(String tgADKey,int adWidth,int adHeight) {
        if (resolveBestSite()) {
            // Both sizes must be nonzero: preload(key) passes 0,0 and keeps the best site, while
            // 320 by 50 switches to the fixed expand-ad endpoint. bestSite must still be set
            // either way.
            if (adWidth != 0 && adHeight != 0) {
                siteUrl = "https://adxapi.example/adx/adsense/expandAd";
            }

            JSONObject request = null;
            try {
                request = AdRequestBuilder.buildRequest(activityRef.get(), tgADKey, adWidth, adHeight);
                RequesterFactory.getInstance().preloadRequest(siteUrl, request, new TGADRequestListener() {

                    @Override
                    public void onPreloadFailure(String errorMessage) {
                        Preloader.this.errorMessage = errorMessage;
                        Message message = Message.obtain();
                        message.what = 0;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onPreloadSuccess(JSONObject resultMsg) {
                        Preloader.this.lastResult = resultMsg;
                        Message message = Message.obtain();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Synchronous errors bypass the handler and reach the listener on the caller's
                // thread.
                if (listener != null) {
                    listener.onPreloadFailure("Preload request failed");
                }
            }
        }
    }
}
