/*
 * Holds one banner ad parsed from a server JSON response and builds its view: either an ImageView
 * from a downloaded image or a WebView rendering inline HTML. The owning TGADBanner, passed in at
 * construction, receives every tracking event through its sendTracking. The listener set by
 * setLoadListener is told once the view is ready. That listener must be set before loadFromJson
 * finishes, because the view is built asynchronously and the listener is read only at that point;
 * a banner without a listener builds its view but never reports success.
 */
package com.pelnotra.tgsdklib.banner;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.AdEvent;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class BannerAd extends TGADConfig{
    /**
     * The host must be non-null, because both load paths call its sendTracking before any network
     * or UI work starts.
     */
    public BannerAd(TGADBanner banner) {
        this.bannerHost =banner;
    }

    private String title;

    private String description;

    private BannerAd.BannerLoadListener loadListener;
    private String imageUrl;

    public String adId;

    /**
     * Seconds since the epoch, as TGADBanner compares it with currentTimeMillis()/1000. optLong
     * yields 0 when the key is missing, so such a banner counts as already expired.
     */
    public long expirationTime;

    /**
     * Set by the host's sendTracking, so the impression links and onShow go out only on the first
     * START for this banner.
     */
    public boolean impressionSent = false;

    /**
     * Guards the WebView path: onPageFinished can fire more than once, and only its first call
     * reports success.
     */
    public boolean pageLoaded = false;

    /**
     * Null until loading completes; it then holds the ImageView or WebView that the host adds to
     * its layout.
     */
    public View adView;

    private String htmlSource;

    private String ctaText;

    public String clickUrl;

    /**
     * Maps event names to arrays of tracking links; the host replaces each array with an empty one
     * once its links are sent.
     */
    public JSONObject trackingEvents;

    private TGADBanner bannerHost;

    /**
     * Reads the fields of the "ad" object, then builds the view from the image creative when its
     * URL is non-empty, and otherwise from the HTML creative. When both creatives exist, the image
     * wins. With no "ad" object, or with neither creative, nothing is built and no callback fires.
     */
    public void loadFromJson(final Context context, JSONObject response) {
        JSONObject data;

        JSONObject creatives;

        if ((data = response.optJSONObject("ad")) != null) {
             adId = data.optString("adid");
             title = data.optString("title");
             description = data.optString("description");
             ctaText = data.optString("app_cta");
             clickUrl = data.optString("click_through_url");

             expirationTime = data.optLong("expiration_time");

             trackingEvents = data.optJSONObject("tracking_events");
            // Missing creatives leave imageUrl and htmlSource null, which TextUtils.isEmpty treats
            // as empty.
            if ((creatives = data.optJSONObject("creatives")) != null) {
                JSONObject image = creatives.optJSONObject("image");
                if (image != null) {
                    JSONObject imageMaster = image.optJSONObject("master");
                    if(imageMaster != null){
                        imageUrl = imageMaster.optString("url");
                    }
                }

                JSONObject html = creatives.optJSONObject("html");
                if (html != null) {
                    htmlSource = html.optString("source");
                }
            }
        }
        // LOADBEGIN is sent before the download starts, so its links go out even if the fetch
        // later fails.
        if (!TextUtils.isEmpty(imageUrl)) {
            this.bannerHost.sendTracking(this, AdEvent.LOADBEGIN);
            // OkHttp runs the request off the main thread and calls back on its own worker thread.
            TGADUtil.getClient().newCall(new Request.Builder().url(imageUrl).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    if (!response.isSuccessful()) {
                        // an error page is no image: as a failed call, no banner
                        response.close();
                        return;
                    }
                    // The body is read on the worker thread; only view creation and bitmap
                    // decoding move to the UI thread, where views must be built.
                    try {
                        final byte[] imageBytes = response.body().bytes();
                        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // Built on the UI thread; FIT_XY then stretches the decoded bitmap
                                // to fill the banner without keeping its aspect ratio.
                                adView = new ImageView(context);
                                ((ImageView) adView).setScaleType(ImageView.ScaleType.FIT_XY);
                                ((ImageView) adView).setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                                // Without a listener the view is built, but LOADSUCCESS is never
                                // sent and the host never sees this banner.
                                if (loadListener != null) {
                                    BannerAd.this.bannerHost.sendTracking(BannerAd.this, AdEvent.LOADSUCCESS);
                                    BannerAd.this.loadListener.onBannerLoaded(BannerAd.this);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A failed body read leaves no view and fires no callback, so this banner
                        // is dropped silently.
                        adView = null;
                    }
                }
            });
        } else if (!TextUtils.isEmpty(htmlSource)) {
            this.bannerHost.sendTracking(this, AdEvent.LOADBEGIN);
            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    // A WebView has to be created on the UI thread, which is why this whole branch
                    // runs inside runAtUIThread.
                    adView = new WebView(context);
                    WebSettings settings = ((WebView) adView).getSettings();
                    // An exception from any setter skips the settings after it and is ignored, so
                    // those keep their defaults.
                    try {
                        // setMixedContentMode exists only from Lollipop (API 21) onward.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                        }

                        settings.setJavaScriptEnabled(true);
                        settings.setJavaScriptCanOpenWindowsAutomatically(true);
                        settings.setUseWideViewPort(true);
                        settings.setAppCachePath(context.getFilesDir().getAbsolutePath() + "/cache/");
                        // 20 × 1024 × 1024 = 20,971,520 bytes of application cache.
                        settings.setAppCacheMaxSize(1024 * 1024 * 20);
                        settings.setAppCacheEnabled(true);
                        // LOAD_CACHE_ELSE_NETWORK serves cached copies even when they are stale
                        // and fetches only what is absent.
                        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        settings.setAllowFileAccess(false);
                        settings.setBlockNetworkImage(false);
                        settings.setDomStorageEnabled(true);
                    } catch (Exception e) {
                    }

                    ((WebView)adView).setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // Success is reported once; later page-finished calls for the same
                            // WebView only log.
                            if (!pageLoaded) {
                                pageLoaded = true;
                                if (loadListener != null) {
                                    BannerAd.this.bannerHost.sendTracking(BannerAd.this, AdEvent.LOADSUCCESS);
                                    loadListener.onBannerLoaded(BannerAd.this);
                                }
                            }
                            TGADUtil.debug("pageFinish");
                        }

                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            // WebResourceError.getDescription needs API 23, so older devices log
                            // nothing here.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                TGADUtil.warning(error.getDescription().toString());
                            }
                        }

                        @Override
                        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                            super.onReceivedHttpError(view, request, errorResponse);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                TGADUtil.warning(errorResponse.getStatusCode()+"");
                            }
                        }
                    });

                    ((WebView)adView).loadDataWithBaseURL(null, htmlSource, "text/html", "utf-8", null);
                }
            });
        }
    }

    /**
     * The listener is read only when the view becomes ready, so it must be set before loadFromJson
     * completes.
     */
    public void setLoadListener(BannerAd.BannerLoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * Package-private, so only classes in the banner package can receive load results.
     */
    interface BannerLoadListener{
        void onBannerLoaded(BannerAd banner);
    }
}
