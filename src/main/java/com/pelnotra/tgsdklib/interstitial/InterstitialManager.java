/*
 * Drives the interstitial ad from request to display as a process-wide singleton. initWithListener
 * wires a Preloader and a TGADDownloader to the listeners below. preload() fetches the advertising
 * ID and then sends the ad request. The response fills the shared CreativeState with a creative
 * list. HTML creatives become ready at once, while image creatives become ready only after their
 * file downloads. show() takes the current creative, sizes a Dialog to fit the screen, hosts an
 * InterstitialView in it, and queues the next creative. Failures go through one retry path with
 * growing delays. Tracking URLs for each stage are read from the companion and passed to
 * Preloader.preloadArray.
 */
package com.pelnotra.tgsdklib.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelnotra.tgsdklib.TGADInterstitialListener;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.download.TGADDownloader;
import com.pelnotra.tgsdklib.request.AdEvent;
import com.pelnotra.tgsdklib.request.Preloader;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.utils.AdvertisingIdProvider;
import com.pelnotra.tgsdklib.utils.ScreenSize;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialManager {

    /**
     * Lazily created by getInstance without locking. Listener callbacks reach it through this
     * static field rather than through this object.
     */
    private static InterstitialManager instance;
    private TGADInterstitialListener adListener;
    private Preloader requestLoader;
    private TGADDownloader resourceDownloader;
    private Handler handler;
    private Dialog dialog;

    /**
     * preloading and preloaded together gate preload(). While a retry is pending, preloading stays
     * true, so manual preload calls are turned away.
     */
    private boolean preloading = false;
    private boolean preloaded = false;
    private boolean initialized = false;

    private InterstitialManager() {
    }

    public static InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }

        return instance;
    }

    /**
     * Only the first call, or any call made before initialization, stores the listener. Later
     * calls return the existing instance unchanged, so the first listener stays in effect. TGADSDK
     * must already hold an activity reference, because both helpers are built from it.
     */
    public static InterstitialManager initWithListener(TGADInterstitialListener listener) {
        if (instance == null || !instance.initialized) {
            instance = getInstance();
            instance.adListener = listener;
            instance.initialized = true;
            if (instance.requestLoader == null) {
                instance.requestLoader =
                        new Preloader(TGADSDK.sharedInstance().mActivity.get(),instance.requestListener);
            }

            if (instance.resourceDownloader == null) {
                instance.resourceDownloader =
                        new TGADDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
            }
        }
        return instance;
    }

    /**
     * Reads the companion last stored by show(), not the creative currently being loaded. Click
     * trackers come from a top-level "clickTracking" array, and every other event from a named
     * array under "trackingEvents". When no matching array exists, nothing is sent.
     */
    private void trackEvent(AdEvent adEvent) {
        JSONObject companion = CreativeState.getInstance().companion;
        JSONArray tracker = null;
        try {
            switch (adEvent) {
                case WEBLOADBEGIN:
                    if (companion != null) {
                        JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
                        if (trackingEvents != null) {
                            tracker = trackingEvents.optJSONArray("loadBegin");
                        }
                    }
                    break;
                case WEBLOADFAIL:
                    if (companion != null) {
                        JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
                        if (trackingEvents != null) {
                            tracker = trackingEvents.optJSONArray("loadFail");
                        }
                    }
                    break;
                case WEBLOADSUCCESS:
                    if (companion != null) {
                        JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
                        if (trackingEvents != null) {
                            tracker = trackingEvents.optJSONArray("loadSuccess");
                        }
                    }
                    break;
                case WEBSTART:
                    if (companion != null) {
                        JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
                        if (trackingEvents != null) {
                            tracker = trackingEvents.optJSONArray("start");
                        }
                    }
                    break;
                case WEBCLICK:
                    if (companion != null) {
                        tracker = companion.optJSONArray("clickTracking");
                    }
                    break;
                case WEBCLOSE:
                    if (companion != null) {
                        JSONObject trackingEvents = companion.optJSONObject("trackingEvents");
                        if (trackingEvents != null) {
                            tracker = trackingEvents.optJSONArray("close");
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

        if (tracker != null) {
            Preloader.preloadArray(tracker);
        }

    }

    /**
     * Request状态监听
     */
    private TGADRequestListener requestListener = new TGADRequestListener() {
        // Lives in the listener object, so it survives across failures. It resets only when a
        // preload succeeds.
        int retryCount = 0;

        @Override
        public void onPreloadSuccess(JSONObject response) {
            try {
                if (InterstitialManager.instance.adListener != null) {
                    InterstitialManager.instance.adListener.preloadSuccess();
                }
                retryCount = 0;
                // The success callback fires before the response is checked, so a response
                // carrying an "error" still reports preloadSuccess and then goes to
                // onPreloadFailure.
                handlePreloadResponse(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreloadFailure(String error) {
            try {
                // Every failure drops the whole creative list and index, so the retry starts from
                // a fresh request or from whatever creatives remain afterwards.
                clearCreative();
                InterstitialManager.instance.preloaded = false;
                InterstitialManager.instance.preloading = true;

                long interval = 600000;
                // Delays step through 1, 2, 5 and 10 minutes for retry counts 0 to 3. Counts 4 and
                // 5 match no case and keep the 10 minutes.
                switch (retryCount) {
                    case 0:
                        interval = 60000;
                        break;
                    case 1:
                        interval = 120000;
                        break;
                    case 2:
                        interval = 300000;
                        break;
                    case 3:
                        interval = 600000;
                        break;
                }
                // After the sixth retry has been scheduled (retryCount reaches 6), the next
                // failure reports dataError and stops retrying. The count is not reset, and
                // preloading ends so that a later preload() asks again.
                if (retryCount > 5) {
                    InterstitialManager.instance.preloading = false;
                    if (InterstitialManager.instance.adListener != null) {
                        InterstitialManager.instance.adListener.dataError(error);
                    }

                } else {
                    retryCount++;
                    // The retry runs on the main looper, so loadNextCreative and the network calls
                    // it starts run on the UI thread.
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadNextCreative();
                        }
                    }, interval);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * resource 下载状态监听及动作处理
     */
    private TGADDownloadListener downloadListener = new TGADDownloadListener() {
        @Override
        public void onDownloadSuccess(String filePath) {
            CreativeState creativeState = CreativeState.getInstance();
            creativeState.loaded = true;
            creativeState.downloadPath = filePath;
            // Flips state between two values that sum to 3 (1 becomes 2, 2 becomes 1). The next
            // image therefore gets a different cache name from buildCacheFileName and does not
            // overwrite the file about to be shown.
            creativeState.state = 3 - creativeState.state;
            if (InterstitialManager.instance.adListener != null) {
                InterstitialManager.instance.adListener.adDidLoad();
            }
            trackEvent(AdEvent.WEBLOADSUCCESS);
        }

        @Override
        public void onDownloadFailure(final int code) {
            // A failed download takes the same path as a failed request: creatives are cleared and
            // a delayed retry is scheduled.
            InterstitialManager.instance.requestListener.onPreloadFailure("Download Resource error:" + code);
            trackEvent(AdEvent.WEBLOADFAIL);
        }

        @Override
        public void onDownloading(double percent) {
            if (InterstitialManager.instance.adListener != null) {
                InterstitialManager.instance.adListener.adIsLoading(percent);
            }
        }

        @Override
        public void willDownload() {
            if (InterstitialManager.instance.adListener != null) {
                InterstitialManager.instance.adListener.adWillLoad();
            }
            trackEvent(AdEvent.WEBLOADBEGIN);
        }
    };

    private void handlePreloadResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            String error = null;
            try {
                // When the "error" key is absent, opt returns null, toString throws, and error
                // stays null, so the response is treated as valid.
                error = jsonObject.opt("error").toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(error)) {
                if (InterstitialManager.instance.requestListener != null) {
                    InterstitialManager.instance.requestListener.onPreloadFailure(error);
                }
                return;
            }

            // The first good response flips the flags, so later preload() calls log "Already
            // Preload" instead of sending a new request.
            if (!preloaded) {
                InterstitialManager.instance.preloaded = true;
                InterstitialManager.instance.preloading = false;
            }

            JSONArray creatives = jsonObject.optJSONArray("creatives");

            if (creatives != null && creatives.length() > 0) {
                CreativeState creativeState = CreativeState.getInstance();
                creativeState.creatives = creatives;
                creativeState.creativeIndex = 0;
                // Only the first creative is prepared now. The others are used later through
                // loadNextCreative as each one is shown.
                JSONObject creativeJo = CreativeState.getInstance().creatives.optJSONObject(0);
                creativeState.expirationTime = creativeJo.optString("expirationTime");
                handleCompanion(creativeJo, creativeState);
            }
        }
    }

    /**
     * Decides how a creative becomes ready. HTML or static markup needs no download and is marked
     * loaded at once, taking priority over an image. An image must download first and is marked
     * loaded in onDownloadSuccess. A creative with no resource at all goes down the failure path.
     */
    private void handleCompanion(JSONObject creativeJo, CreativeState creativeState) {
        if (creativeJo != null) {
            JSONObject companion = creativeJo.optJSONObject("companion");
            if (companion != null) {
                String imageResource = companion.optString("ImageResource");
                String htmlResource = companion.optString("HTMLResource");
                String staticResource = companion.optString("StaticResource");
                if (!TextUtils.isEmpty(htmlResource) || !TextUtils.isEmpty(staticResource)) {
                    creativeState.isImage = false;
                    creativeState.loaded = true;
                    if (InterstitialManager.instance.adListener != null) {
                        InterstitialManager.instance.adListener.adDidLoad();
                    }
                    trackEvent(AdEvent.WEBLOADSUCCESS);
                } else {
                    if (!TextUtils.isEmpty(imageResource)) {
                        creativeState.isImage = true;
                        try {
                            imageResource = URLDecoder.decode(imageResource, "UTF-8");

                            if (InterstitialManager.instance.resourceDownloader != null) {
                                // The download target name is built from the current state value,
                                // before onDownloadSuccess flips it.
                                InterstitialManager.instance.resourceDownloader.download(imageResource, buildCacheFileName(imageResource));
                            } else {
                                InterstitialManager.instance.resourceDownloader =
                                        new TGADDownloader(TGADSDK.sharedInstance().mActivity.get(), InterstitialManager.instance.downloadListener);
                                InterstitialManager.instance.resourceDownloader
                                        .download(imageResource, buildCacheFileName(imageResource));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The increment is undone right away, because onPreloadFailure calls
                        // clearCreative, which resets the index to 0.
                        creativeState.creativeIndex++;
                        InterstitialManager.instance.requestListener.onPreloadFailure("Resource Empty");
                    }
                }
            }
        }
    }

    /**
     * 根据当前状态{@link CreativeState#state}id,以及resource图片种类组装缓存文件名
     *
     * @param resource resource地址
     * @return 缓存文件名,出错时为空字符串
     */
    private String buildCacheFileName(String resource) {
        try {
            // Keeps everything from the last dot onward. For example, an address ending in
            // "banner.png" with state 1 gives "TGInterstitial_1.png".
            int index = resource.lastIndexOf(".");
            String fileFormat = resource.substring(index);
            return "TGInterstitial_" + CreativeState.getInstance().state + fileFormat;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private void startPreload(final Activity activity) {
        try {
            // The advertising ID lookup can block, so it runs in doInBackground. The request
            // itself is sent from onPostExecute on the main thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        AdvertisingIdProvider advertIdProvider = AdvertisingIdProvider.getInstance(activity.getApplicationContext());
                        return advertIdProvider.getAdvertisingId();
                    } catch (Exception e) {
                        TGADUtil.warning(e.getLocalizedMessage());
                    }
                    return "";
                }

                @Override
                protected void onPostExecute(String aaid) {
                    // An empty ID, which is also the result when the lookup throws, leaves any
                    // previously stored aaid untouched.
                    if (!TextUtils.isEmpty(aaid)) {
                        TGADSDK.sharedInstance().aaid = aaid;
                    }

                    if (InterstitialManager.instance.requestLoader != null) {
                        InterstitialManager.instance.requestLoader.preload("1");
                    } else {
                        InterstitialManager.instance.requestLoader = new Preloader(activity,InterstitialManager.instance.requestListener);
                        InterstitialManager.instance.requestLoader.preload("1");
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the creative at the current index, which show() has already advanced past the one
     * being displayed. For example, with 3 creatives an index of 2 loads creative 2, while an
     * index of 3 reaches the else branch and requests a new list.
     */
    private void loadNextCreative() {
        CreativeState creativeState = CreativeState.getInstance();
        if (creativeState.creatives != null && creativeState.creativeIndex < creativeState.creatives.length()) {
            JSONObject creativeJo = creativeState.creatives.optJSONObject(creativeState.creativeIndex);
            handleCompanion(creativeJo, creativeState);
        } else {
            creativeState.creativeIndex = 0;
            // Requires requestLoader to exist, which initWithListener or startPreload guarantees.
            InterstitialManager.instance.requestLoader.preload("1");
        }
    }

    private void clearCreative() {
        CreativeState.getInstance().creatives = null;
        CreativeState.getInstance().creativeIndex = 0;
    }

    /**
     * Called by InterstitialView when its content cannot be built; reports the error and closes
     * any open dialog.
     */
    void notifyDataError(String error) {
        if (InterstitialManager.instance.adListener != null) {
            InterstitialManager.instance.adListener.dataError(error);
        }
        dismissDialog();
    }


    /**
     * Ready means a list exists, the creative at the current index has a companion, and its
     * resource finished loading. An index past the end makes optJSONObject return null, the
     * chained call throws, and the result stays false.
     */
    public boolean isReady(Activity activity) {
        boolean ready = false;
        CreativeState creativeState = CreativeState.getInstance();
        try {
            if (creativeState.creatives != null
                    && !(creativeState.creatives.optJSONObject(creativeState.creativeIndex).optJSONObject("companion") == null)
                    && creativeState.loaded) {
                ready = true;
            }
        } catch (Exception e) {
            //null
        }
        return ready;
    }

    /**
     * Only one preload runs at a time. The flag is set before the asynchronous work starts, so a
     * second call during the advertising ID lookup is already rejected.
     */
    public void preload() {
        if (!preloaded && !preloading) {
            InterstitialManager.instance.preloading = true;
            startPreload(TGADSDK.sharedInstance().mActivity.get());
        } else {
            if (!preloaded) {
                TGADUtil.warning("Is Preloading, Please Wait");
            } else {
                TGADUtil.warning("Already Preload");
            }
        }
    }

    public void show(Activity activity) {
        if (isReady(activity)) {
            ScreenSize screenSize = new ScreenSize(activity);
            int screenHeight = screenSize.getHeight();
            int screenWidth = screenSize.getWidth();

            int creativeWidth = 360;
            int creativeHeight = 640;
            CreativeState creativeState = CreativeState.getInstance();
            // Clearing loaded here means show() needs a new load before it can succeed again. The
            // index moves past the shown creative before loadNextCreative prepares the next one.
            creativeState.loaded = false;
            // InterstitialView and trackEvent read this companion, so it must be set before the
            // view is built and before tracking runs.
            creativeState.companion = creativeState.creatives.optJSONObject(creativeState.creativeIndex).optJSONObject("companion");
            creativeState.creativeIndex++;
            if (creativeState.companion != null) {
                if (creativeState.isImage) {
                    // default size, replaced by the decoded image size
                    creativeWidth = 360;
                    creativeHeight = 640;
                    try {
                        // InterstitialView reads the image file from this key.
                        creativeState.companion.put("imagePath", creativeState.downloadPath);


                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds reads only the image dimensions into outWidth and
                        // outHeight, without decoding the pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(creativeState.downloadPath, options);
                        // The path is cleared once copied into the companion, so it is not reused
                        // for a later image.
                        creativeState.downloadPath = "";

                        creativeWidth = options.outWidth;
                        creativeHeight = options.outHeight;
                    } catch (JSONException e) {
                    }
                } else {
                    creativeWidth = 360;
                    creativeHeight = 640;
                }
                try {
                    // Nonzero width or height in the companion overrides the image or default size
                    // one dimension at a time; optInt returns 0 when a key is missing.
                    if (creativeState.companion.optInt("width") != 0) {
                        creativeWidth = creativeState.companion.optInt("width");
                    }
                    if (creativeState.companion.optInt("height") != 0) {
                        creativeHeight = creativeState.companion.optInt("height");
                    }
                } catch (NumberFormatException e) {
                    // ignore
                }
            }

            int insertWidth;
            int insertHeight;
            // Uses the same fit-to-screen rule as InterstitialView.onLayout, so the first window
            // size matches what later layout passes compute. For example, 360x640 on a 1080x1920
            // screen fits already and stays 360x640.
            if (creativeWidth >= screenWidth && creativeHeight >= screenHeight) {
                float widthRate = (float) creativeWidth / screenWidth;
                float heightRate = (float) creativeHeight / screenHeight;
                if (widthRate >= heightRate) {
                    insertWidth = screenWidth;
                    insertHeight = (int) (creativeHeight / widthRate);
                } else {
                    insertWidth = (int) (creativeWidth / heightRate);
                    insertHeight = screenHeight;
                }
            } else if (creativeWidth >= screenWidth) {
                float rate = (float) creativeWidth / screenWidth;
                insertWidth = screenWidth;
                insertHeight = (int) (creativeHeight / rate);
            } else if (creativeHeight >= screenHeight) {
                float rate = (float) creativeHeight / screenHeight;
                insertWidth = (int) (creativeWidth / rate);
                insertHeight = screenHeight;
            } else {
                insertWidth = creativeWidth;
                insertHeight = creativeHeight;
            }

            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            RelativeLayout.LayoutParams rootParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rootParam.addRule(RelativeLayout.CENTER_IN_PARENT);

            InterstitialView interstitialView = new InterstitialView(activity, dialog);
            // Starts preparing the next creative before this one is displayed, so the next ad can
            // load while this one is on screen. It runs after the view is built, since preparing
            // it rewrites the isImage flag that the view reads.
            loadNextCreative();
            dialog.setContentView(interstitialView, rootParam);

            try {
                Window window = dialog.getWindow();
                window.getDecorView().setPadding(0, 0, 0, 0);
                // An empty ColorDrawable gives the window a transparent background. Together with
                // zero padding and zero dim, only the ad itself is visible.
                window.setBackgroundDrawable(new ColorDrawable());
                window.setGravity(Gravity.CENTER);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.y = 0;
                lp.x = 0;
                lp.verticalMargin = 0;
                lp.horizontalMargin = 0;
                lp.dimAmount = 0;
                lp.width = insertWidth;
                lp.height = insertHeight;
                window.setAttributes(lp);
            } catch (Exception e) {
                //null
            }


            // Every way of closing the dialog ends here, so close tracking and adDidClosed fire
            // exactly once for each dismissal.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Clearing the field keeps dismissDialog from acting on a dialog that is
                    // already closed.
                    dialog = null;
                    trackEvent(AdEvent.WEBCLOSE);
                    if (InterstitialManager.instance.adListener != null) {
                        InterstitialManager.instance.adListener.adDidClosed();
                    }
                }
            });

            TGADUtil.warning("Show width:  " + insertWidth + "\n height:  " + insertHeight);
            dialog.show();

            // The start tracker and adWillShow fire after show(), since the dialog call comes
            // first.
            trackEvent(AdEvent.WEBSTART);
            if (InterstitialManager.instance.adListener != null) {
                InterstitialManager.instance.adListener.adWillShow();
            }
        } else {
            if (InterstitialManager.instance.adListener != null) {
                // Any show() call made before a creative is ready reports this dataError instead
                // of throwing.
                InterstitialManager.instance.adListener.dataError("Could show return false");
            }
        }
    }

    /**
     * Called from the click overlay in InterstitialView before any link is opened.
     */
    void onWebClick() {
        trackEvent(AdEvent.WEBCLICK);
        if (InterstitialManager.instance.adListener != null) {
            InterstitialManager.instance.adListener.webDidClick();
        }
    }

    /**
     * Does nothing when no dialog is showing, because the dismiss listener clears the field.
     */
    void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
