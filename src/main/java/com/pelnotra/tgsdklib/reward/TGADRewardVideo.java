/*
 * Runs one shared rewarded-video ad from start to finish. preload fetches a list of creatives
 * through a Preloader, and the first creative's media file is downloaded to a local file. showAd
 * checks that the ad is ready, records which creative is playing, opens the video activity and
 * starts downloading the next creative. State is split between this object's flags and the
 * TGADRewardConfig singleton, which holds the creatives array, a comma-joined list of downloaded
 * paths and the download, current and played indices. The playback and web activities call back
 * into the video and web methods, which fire tracking URLs and forward events to the listener.
 */
package com.pelnotra.tgsdklib.reward;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGADSDKListener;
import com.pelnotra.tgsdklib.TGVideoActivity;
import com.pelnotra.tgsdklib.TGWebActivity;
import com.pelnotra.tgsdklib.download.TGADDownloadListener;
import com.pelnotra.tgsdklib.download.TGADDownloader;
import com.pelnotra.tgsdklib.request.AdEvent;
import com.pelnotra.tgsdklib.request.Preloader;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.utils.AdvertisingIdProvider;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGADRewardVideo {

    /**
     * The single shared object; the anonymous listeners and the callback methods reach all state
     * through it.
     */
    private static TGADRewardVideo instance;

    private Preloader adRequest;
    private TGADDownloader downloader;
    private Handler handler;

    private TGADSDKListener listener;
    /**
     * isPreloading and isPreloaded together gate preload(); the ready and downloading flags are
     * set by the download listener and read by couldShow.
     */
    private boolean isPreloading = false;
    private boolean isPreloaded = false;
    private boolean isAdReady = false;
    private boolean isDownloading = false;
    private boolean isInitialized = false;

    /**
     * The retry counter lives in this listener, so it carries across failed requests and is reset
     * only by a successful preload.
     */
    private TGADRequestListener requestListener = new TGADRequestListener() {
        int retryCount = 0;

        @Override
        public void onPreloadSuccess(JSONObject jsonObject) {
            retryCount = 0;
            handleResponse(jsonObject);
        }

        @Override
        public void onPreloadFailure(String error) {

            try {
                // Clearing the creatives matters for the retry: downloadNextCreative finds no list
                // and sends a new preload request instead of downloading.
                clearConfig();
                instance.isPreloaded = false;
                // Keeps isPreloading true while retries are pending, so preload() refuses a second
                // request in the meantime.
                instance.isPreloading = true;

                // postDelayed takes milliseconds. Retries 0 to 5 wait 1, 2, 5, 10, 10 and 10
                // minutes; counts 4 and 5 fall to this default. The seventh failure reports the
                // error.
                long delay = 600000;

                switch (retryCount) {
                    case 0:
                        delay = 60000;
                        break;
                    case 1:
                        delay = 120000;
                        break;
                    case 2:
                        delay = 300000;
                        break;
                    case 3:
                        delay = 600000;
                        break;
                    default:
                        break;
                }

                // Once the limit is passed the counter is not reset here, so a later failure also
                // reports at once until a success sets it back to 0.
                if (retryCount > 5) {
                    instance.isPreloading = false;
                    if (instance.listener != null) {
                        instance.listener.dataError(error);
                    }
                } else {

                    retryCount += 1;

                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadNextCreative();
                        }
                    }, delay);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Drives the download side; its retry counter is separate from the request listener's.
     */
    private TGADDownloadListener downloadListener = new TGADDownloadListener() {
        int retryCount = 0;
        // Holds the config reference obtained when this listener is created.
        TGADRewardConfig config = TGADRewardConfig.getInstance();

        @Override
        public void willDownload() {
            instance.isAdReady = false;
            instance.isDownloading = true;
            if (instance.listener != null) {
                instance.listener.adWillLoad();
            }
            // A download index of 0 means the first creative of a fresh list, so the joined path
            // list starts empty before paths are appended.
            if (config.downloadAdTag == 0) {
                config.currentADPath = "";
            }
            sendTracking(AdEvent.LOADBEGIN);
        }

        @Override
        public void onDownloadSuccess(String path) {
            try {

                // After a success the counter is 1, not 0, so the next failure waits 60000 ms
                // instead of retrying at once.
                retryCount = 1;
                instance.isDownloading = false;
                instance.isAdReady = true;
                if (instance.listener != null) {
                    instance.listener.adDidLoad();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Switches the file slot, 1 to 2 or 2 to 1, so the next download writes a different
            // file from the one just finished.
            config.fileTag = 3 - config.fileTag;

            // Points current at the creative just downloaded. Example: the first success with
            // downloadAdTag 0 gives currentAdTag 0 and currentADPath "p0", then downloadAdTag
            // becomes 1.
            config.currentAdTag = config.downloadAdTag;

            if (TextUtils.isEmpty(config.currentADPath)) {
                config.currentADPath = path;
            } else {
                config.currentADPath += "," + path;
            }

            config.downloadAdTag += 1;

            // LOADSUCCESS reads the creative at downloadAdTag - 1, so it has to be sent after the
            // increment above.
            sendTracking(AdEvent.LOADSUCCESS);

        }

        @Override
        public void onDownloadFailure(int error) {

            // Error codes 1 to 3 add a reason to the message; any other code keeps the bare
            // prefix.
            long delay = 600000;
            String err = "Download failed：";

            switch (error) {
                case 1:
                    err = "Download failed：" + "device error";
                    break;
                case 2:
                    err = "Download failed：" + "http error";
                    break;
                case 3:
                    err = "Download failed：" + "data error";
                    break;
                default:
                    break;
            }


            // Starting from 0, the first retry is immediate. After a success the counter is 1, so
            // the waits run 1, 2, 5, 10 and 10 minutes, and the sixth failure reports.
            switch (retryCount) {
                case 0:
                    delay = 0;
                    break;
                case 1:
                    delay = 60000;
                    break;
                case 2:
                    delay = 120000;
                    break;
                case 3:
                    delay = 300000;
                    break;
                default:
                    break;
            }


            // LOADFAIL is tracked against the creative at the unchanged download index, which is
            // the one that failed.
            if (retryCount > 5) {
                sendTracking(AdEvent.LOADFAIL);
                if (instance.listener != null) {
                    instance.listener.dataError(err);
                }
            } else {

                retryCount += 1;

                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }

                // The retry keeps downloadAdTag, so downloadNextCreative tries the same creative
                // again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadNextCreative();
                    }
                }, delay);
            }
        }

        @Override
        public void onDownloading(double percent) {

        }
    };

    /**
     * Looks up the advertising ID off the main thread, then on the main thread stores it in
     * TGADSDK and sends the preload request.
     */
    private void requestAd(final Activity activity) {
        try {
            new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void[] params) {
                    String aaid = "";
                    try {
                        // If the lookup fails the ID stays empty and the request is still sent,
                        // with no ID stored.
                        aaid = AdvertisingIdProvider.getInstance(activity.getApplicationContext()).getAdvertisingId();
                    } catch (Exception e) {
                        TGADUtil.warning(e.getLocalizedMessage());
                    }
                    return aaid;
                }

                @Override
                protected void onPostExecute(String aaid) {
                    if (!TextUtils.isEmpty(aaid)) {
                        TGADSDK.sharedInstance().aaid = aaid;
                    }
                    if (instance.adRequest != null) {
                        instance.adRequest.preload("0");
                    } else {
                        // The Preloader is created lazily with this activity when init did not
                        // make one.
                        instance.adRequest = new Preloader(activity, instance.requestListener);
                        instance.adRequest.preload("0");
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(JSONObject response) {
        if (response == null) {
            return;
        }

        String error = null;

        try {
            // opt returns null for a missing key, so toString throws; the catch leaves error null
            // and the response is treated as a success.
            error = response.opt("error").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A server error goes through the same retry path as a failed request.
        if (!TextUtils.isEmpty(error)) {
            if (instance.requestListener != null) {
                instance.requestListener.onPreloadFailure(error);
            }
            return;
        }

        // preloadSuccess is reported only for the first successful response; later responses
        // refresh the list without notifying again.
        if (!isPreloaded && instance.listener != null) {
            instance.isPreloaded = true;
            instance.isPreloading = false;
            instance.listener.preloadSuccess();
        }

        JSONArray creatives = response.optJSONArray("creatives");

        if (creatives == null || creatives.length() <= 0) {
            return;
        }

        // A new list resets both indices, so downloading starts again at creative 0.
        TGADRewardConfig config = TGADRewardConfig.getInstance();
        config.creatives = creatives;
        config.downloadAdTag = 0;
        config.currentAdTag = 0;

        // The expiry checked by couldShow comes from the first creative here.
        JSONObject creative = TGADRewardConfig.getInstance().creatives.optJSONObject(0);
        config.expirationTime = creative.optString("expirationTime");
        JSONObject linear = creative.optJSONObject("linear");
        String mediaFileUrl = linear.optString("mediaFile");


        try {
            // The media URL is URL-decoded first, then saved under the alternating file name from
            // getVideoFileName.
            mediaFileUrl = URLDecoder.decode(mediaFileUrl, "UTF-8");
            if (instance.downloader != null) {
                instance.downloader.download(mediaFileUrl, getVideoFileName());
            } else {
                instance.downloader = new TGADDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
                instance.downloader.download(mediaFileUrl, getVideoFileName());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called by showAd just before playback; it fixes which creative and which local files the
     * activities will use.
     */
    private void prepareCreative() {

        instance.isAdReady = false;


        if (TGADRewardConfig.getInstance().creatives == null) {
            if (instance.listener != null) {
                instance.listener.dataError("data parse error");
            }

            return;
        }


        // currentAdTag points at the downloaded creative that couldShow just checked.
        JSONObject currentCreative = TGADRewardConfig.getInstance().
                creatives.optJSONObject(TGADRewardConfig.getInstance().currentAdTag);


        if (currentCreative == null) {
            if (instance.listener != null) {
                instance.listener.dataError("data parse error");
            }
            return;
        }

        TGADRewardConfig.getInstance().currentLinear = currentCreative.optJSONObject("linear");
        TGADRewardConfig.getInstance().currentCompanion = currentCreative.optJSONObject("companion");


        // The played fields snapshot the current ones, so playback keeps its values while the next
        // download changes the current fields.
        TGADRewardConfig.getInstance().playedADPath = TGADRewardConfig.getInstance().currentADPath;

        TGADRewardConfig.getInstance().playedAdTag = TGADRewardConfig.getInstance().currentAdTag;

        // Moves current to the slot being downloaded next. Example: current 0 and download 1 give
        // played 0 and current 1.
        TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;

        sendTracking(AdEvent.START);

        JSONObject linear = TGADRewardConfig.getInstance().currentLinear;
        JSONObject companion = TGADRewardConfig.getInstance().currentCompanion;

        // A companion package name overrides the linear one when both are set; only then is
        // playedAppInstalled refreshed.
        if ((linear != null && !TextUtils.isEmpty(linear.optString("appStorePackageName"))) ||
                (companion != null && !TextUtils.isEmpty(companion.optString("appStorePackageName")))) {

            String packageName = "";

            if (linear != null && !TextUtils.isEmpty(linear.optString("appStorePackageName"))) {
                packageName = linear.optString("appStorePackageName");
            }

            if (companion != null && !TextUtils.isEmpty(companion.optString("appStorePackageName"))) {
                packageName = companion.optString("appStorePackageName");
            }

            TGADRewardConfig.getInstance().playedAppInstalled = TGADUtil.isInstallApp(TGADSDK.sharedInstance().mActivity.get(), packageName);
        }
    }

    /**
     * Downloads the creative at downloadAdTag. When there is no list, or currentAdTag has run past
     * its end, it requests a new list instead.
     */
    private void downloadNextCreative() {

        TGADRewardConfig config = TGADRewardConfig.getInstance();

        // Example: with 3 creatives and currentAdTag 3 the indices reset to 0 and a new preload is
        // sent.
        if (config.creatives == null || config.currentAdTag >= config.creatives.length()) {
            config.downloadAdTag = 0;
            config.currentAdTag = 0;
            instance.adRequest.preload("0");
            return;
        }

        JSONObject creative = TGADRewardConfig.getInstance().creatives.optJSONObject(config.downloadAdTag);
        config.expirationTime = creative.optString("expirationTime");
        JSONObject linear = creative.optJSONObject("linear");
        String mediaFileUrl = linear.optString("mediaFile");

        try {
            mediaFileUrl = URLDecoder.decode(mediaFileUrl, "UTF-8");
            if (instance.downloader != null) {
                instance.downloader.download(mediaFileUrl, getVideoFileName());
            } else {
                instance.downloader = new TGADDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
                instance.downloader.download(mediaFileUrl, getVideoFileName());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Puts the expiry back to the creative that will be shown next, not the one now
        // downloading. A missing entry throws here, and the exception is ignored.
        try {
            creative = config.creatives.optJSONObject(config.currentAdTag);
            config.expirationTime = creative.optString("expirationTime");
        } catch (Exception e) {

        }
    }

    /**
     * Example: fileTag 2 gives "TGVideoAD_2.mp4"; only the two alternating names are reused.
     */
    private String getVideoFileName() {
        return ("TGVideoAD_" + TGADRewardConfig.getInstance().fileTag + ".mp4");
    }

    /**
     * Resets the list and its indices but leaves fileTag and the played fields as they are.
     */
    private void clearConfig() {

        TGADRewardConfig.getInstance().adTitle = "";
        TGADRewardConfig.getInstance().creatives = null;
        TGADRewardConfig.getInstance().currentADPath = null;
        TGADRewardConfig.getInstance().currentAdTag = 0;
        TGADRewardConfig.getInstance().downloadAdTag = 0;
    }

    /**
     * Creates the shared object on first use.
     */
    public static TGADRewardVideo getInstance() {
        if (instance == null) {
            instance = new TGADRewardVideo();
        }
        return instance;
    }

    /**
     * Sets up the shared ad object with the given listener; later calls return it unchanged.
     */
    public static TGADRewardVideo init(TGADSDKListener l) {
        if (instance == null || !instance.isInitialized) {
            instance = getInstance();
            instance.isInitialized = true;
            instance.listener = l;
            if (instance.adRequest == null) {
                // The Preloader and downloader are built from the activity stored in TGADSDK, so
                // that activity must be set before init.
                instance.adRequest = new Preloader(TGADSDK.sharedInstance().mActivity.get(), instance.requestListener);
            }

            if (instance.downloader == null) {
                instance.downloader = new TGADDownloader(TGADSDK.sharedInstance().mActivity.get(), instance.downloadListener);
            }
        }

        return instance;
    }

    /**
     * @return Ad ready or not
     */
    public boolean couldShow(Activity activity) {

        // Not ready if nothing has been downloaded or the list has been cleared.
        if (TextUtils.isEmpty(TGADRewardConfig.getInstance().currentADPath)) {
            instance.isAdReady = false;
            return instance.isAdReady;
        }

        if (TGADRewardConfig.getInstance().creatives == null) {
            instance.isAdReady = false;
            return instance.isAdReady;
        }

        String expirationTime = TGADRewardConfig.getInstance().expirationTime;

        if (!TextUtils.isEmpty(expirationTime)) {
            try {
                // The expiry is in seconds and is compared with the current time in seconds. An
                // expired list is dropped by resetting the indices and requesting a new one. A
                // value that does not parse is ignored.
                long date = Long.parseLong(expirationTime);
                if (System.currentTimeMillis() / 1000 > date) {
                    TGADRewardConfig.getInstance().downloadAdTag = 0;
                    TGADRewardConfig.getInstance().currentAdTag = 0;
                    instance.adRequest.preload("0");
                    return false;
                }
            } catch (NumberFormatException e) {

            } catch (Exception e) {

            }
        }

        try {
            // Picks this creative's file from the comma-joined list. Example: "a,b" with
            // currentAdTag 1 gives "b".
            String path = TGADRewardConfig.getInstance().currentADPath.split(",")[TGADRewardConfig.getInstance().currentAdTag];
            if (!new File(path).exists()) {
                // A missing file, or an index past the end of the list, skips to the next creative
                // and downloads it, unless a download is already running.
                if (!instance.isDownloading) {
                    instance.isAdReady = false;
                    TGADRewardConfig.getInstance().downloadAdTag += 1;
                    TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;
                    downloadNextCreative();
                }
            }
        } catch (Exception e) {
            if (!instance.isDownloading) {
                instance.isAdReady = false;
                TGADRewardConfig.getInstance().downloadAdTag += 1;
                TGADRewardConfig.getInstance().currentAdTag = TGADRewardConfig.getInstance().downloadAdTag;
                downloadNextCreative();
            }
        }

        // Otherwise the result is the flag set when the last download finished.
        return instance.isAdReady;
    }

    /**
     * preLoad ad not show ad
     */

    public void preload() {
        // Only one preload runs per object; a repeat call just logs whether it is still running or
        // already done.
        if (isPreloaded || isPreloading) {


            if (!isPreloaded) {
                TGADUtil.warning("Is Preloading, Please Wait");
                return;
            } else {
                TGADUtil.warning("Already Preload");
                return;
            }

        }

        instance.isPreloading = true;
        requestAd(TGADSDK.sharedInstance().mActivity.get());
    }

    /**
     * Chooses the tracking URL array for the event and fires it through Preloader.preloadArray.
     */
    public void sendTracking(AdEvent event) {

        TGADRewardConfig config = TGADRewardConfig.getInstance();
        JSONObject linear = config.currentLinear;
        JSONObject companion = config.currentCompanion;

        JSONArray events = null;

        try {
            switch (event) {

                // Load events read the creative being downloaded, found by downloadAdTag; playback
                // and web events use the linear and companion parts set by prepareCreative.
                case LOADBEGIN:
                    if (config.creatives != null && config.creatives.length() > 0) {
                        linear = config.creatives.optJSONObject(config.downloadAdTag).optJSONObject("linear");
                    }
                    JSONObject loadBegin = linear.optJSONObject("trackingEvents");
                    if (loadBegin != null) {
                        events = loadBegin.optJSONArray("loadBegin");
                    }
                    break;
                case LOADFAIL:
                    if (config.creatives != null && config.creatives.length() > 0) {
                        linear = config.creatives.optJSONObject(config.downloadAdTag).optJSONObject("linear");
                    }
                    JSONObject loadFail = linear.optJSONObject("trackingEvents");
                    if (loadFail != null) {
                        events = loadFail.optJSONArray("loadFail");
                    }
                    break;
                case LOADSUCCESS:
                    if (config.creatives != null && config.creatives.length() > 0) {
                        linear = config.creatives.optJSONObject(config.downloadAdTag - 1).optJSONObject("linear");
                    }
                    JSONObject loadSuccess = linear.optJSONObject("trackingEvents");
                    if (loadSuccess != null) {
                        events = loadSuccess.optJSONArray("loadSuccess");
                    }
                    break;
                case START:
                    JSONObject videoStart = linear.optJSONObject("trackingEvents");
                    if (videoStart != null) {
                        events = videoStart.optJSONArray("start");
                    }

                    break;
                case MIDPOINT:
                    JSONObject videoMidpoint = linear.optJSONObject("trackingEvents");
                    if (videoMidpoint != null) {
                        events = videoMidpoint.optJSONArray("midpoint");
                    }

                    break;
                case FAIL:
                    JSONObject videoFail = linear.optJSONObject("trackingEvents");
                    if (videoFail != null) {
                        events = videoFail.optJSONArray("fail");
                    }
                    break;
                case CANCEL:
                    JSONObject videoCancel = linear.optJSONObject("trackingEvents");
                    if (videoCancel != null) {
                        events = videoCancel.optJSONArray("cancel");
                    }
                    break;
                case COMPLETE:
                    JSONObject videoComplete = linear.optJSONObject("trackingEvents");
                    if (videoComplete != null) {
                        events = videoComplete.optJSONArray("complete");
                    }
                    break;
                case WEBSTART:
                    JSONObject webStart = companion.optJSONObject("trackingEvents");
                    if (webStart != null) {
                        events = webStart.optJSONArray("start");
                    }
                    break;
                case WEBLOADBEGIN:
                    JSONObject webLoadBegin = companion.optJSONObject("trackingEvents");
                    if (webLoadBegin != null) {
                        events = webLoadBegin.optJSONArray("loadBegin");
                    }
                    break;
                case WEBLOADFAIL:
                    JSONObject webFail = companion.optJSONObject("trackingEvents");
                    if (webFail != null) {
                        events = webFail.optJSONArray("loadFail");
                    }
                    break;
                case WEBLOADSUCCESS:
                    JSONObject webSuccess = companion.optJSONObject("trackingEvents");
                    if (webSuccess != null) {
                        events = webSuccess.optJSONArray("loadSuccess");
                    }
                    break;
                case WEBCLOSE:
                    JSONObject webClose = companion.optJSONObject("trackingEvents");
                    if (webClose != null) {
                        events = webClose.optJSONArray("close");
                    }
                    break;
                case WEBCLICK:
                    // Clicks track the companion when there is one, otherwise the linear part.
                    if (companion != null) {
                        events = companion.optJSONArray("clickTracking");
                    } else {
                        events = linear.optJSONArray("clickTracking");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }

        if (events != null) {
            Preloader.preloadArray(events);
        }
    }

    /**
     * show ad
     */

    public void showAd(Activity activity) {

        // Order matters: readiness check, then prepareCreative, then launch, then the next
        // download, which writes to the other file slot while this video plays.
        if (activity == null) {
            if (instance.listener != null) {
                instance.listener.dataError("Context get failed");
            }
            return;
        }

        // If there is no listener the call returns silently.
        if (!couldShow(activity)) {
            if (instance.listener != null) {
                instance.listener.adError("AD Not Ready");
                return;
            }

            return;
        }

        prepareCreative();
        if (instance.listener != null) {
            instance.listener.adWillShow();
        }
        TGVideoActivity.startRewardVideo(activity);

        downloadNextCreative();
    }

    public void videoClick() {
        try {
            if (instance.listener != null) {
                instance.listener.videoDidClick();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends CANCEL tracking, notifies the listener, then closes the video activity.
     */
    public void videoClosed(TGVideoActivity activity) {
        sendTracking(AdEvent.CANCEL);
        try {
            if (instance.listener != null) {
                instance.listener.adDidClosed();
            }
            activity.finish();
        } catch (Exception e) {

        }
    }

    /**
     * With a companion, the video activity is replaced by the web activity and the web start
     * events are sent. Without one, this method leaves the video activity open.
     */
    public void videoCompleted(TGVideoActivity activity) {
        sendTracking(AdEvent.COMPLETE);
        if (instance.listener != null) {
            instance.listener.adVideoCompleted();
        }
        if (TGADRewardConfig.getInstance().currentCompanion != null) {
            TGWebActivity.launch(activity);
            sendTracking(AdEvent.WEBSTART);
            sendTracking(AdEvent.WEBLOADBEGIN);
            activity.finish();
        }
    }

    /**
     * Playback errors are reported as adError.
     */
    public void videoError(String error) {
        sendTracking(AdEvent.FAIL);
        try {
            if (instance.listener != null) {
                instance.listener.adError(error);
            }
        } catch (Exception e) {

        }
    }

    public void webClick() {
        sendTracking(AdEvent.WEBCLICK);
        try {
            if (instance.listener != null) {
                instance.listener.webDidClick();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Closing the web page is reported as adDidClosed, the same callback used when the video is
     * closed.
     */
    public void webClosed(TGWebActivity activity) {
        sendTracking(AdEvent.WEBCLOSE);
        try {
            if (instance.listener != null) {
                instance.listener.adDidClosed();
            }
            activity.finish();
        } catch (Exception e) {

        }
    }

    /**
     * Unlike videoError, a web page failure is reported through dataError.
     */
    public void webError(String error) {
        sendTracking(AdEvent.WEBLOADFAIL);
        try {
            if (instance.listener != null) {
                instance.listener.dataError(error);
            }
        } catch (Exception e) {

        }
    }
}
