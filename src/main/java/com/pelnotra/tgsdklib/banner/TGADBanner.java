/*
 * Shows one banner at a time and rotates through a queue of preloaded BannerAd objects on a timer.
 * loadAd resets the queue and asks the Preloader for an ad. Each successful response becomes a
 * BannerAd whose load listener either shows it at once or pushes it to the head of the queue. A
 * Handler message with what 1 fires every interval seconds and swaps the shown banner for the next
 * queued one. It then sends START tracking, preloads another ad when fewer than four are queued,
 * and drops expired entries. The view's Context must be an Activity, because preloading casts it
 * to one.
 */
package com.pelnotra.tgsdklib.banner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnotra.tgsdklib.TGADBannerListener;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.AdEvent;
import com.pelnotra.tgsdklib.request.Preloader;
import com.pelnotra.tgsdklib.request.TGADRequestListener;
import com.pelnotra.tgsdklib.utils.AdvertisingIdProvider;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 横幅广告视图，按间隔轮播已预加载的广告
 */
public class TGADBanner extends RelativeLayout{
    /**
     * Shared instance built by getInstance and cleared by onDestory; views made through the public
     * constructors are not stored here.
     */
    private static TGADBanner instance = null;
    public TGADBanner(Context context) {
        super(context);
    }

    public TGADBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TGADBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * The banner now on screen; null until the first load completes and again after loadAd.
     */
    private BannerAd currentBanner;

    /**
     * Transparent overlay placed above a WebView banner to catch taps; null while an ImageView
     * banner is shown.
     */
    private View view;

    private Preloader requestManager;

    private int adHeight;

    /**
     * Rotation queue; it is created only by loadAd, so rotation and load callbacks need loadAd to
     * have run first.
     */
    private LinkedList<BannerAd> bannerList;

    private int adWidth;

    private TGADBannerListener bannerListener;

    /**
     * Rotation period in seconds, turned into milliseconds as interval*1000; for example, 30 gives
     * 30000 ms.
     */
    private int interval =30;

    /**
     * Bound to the looper of the thread that builds the view, so rotation runs on the UI thread
     * when the view is made there.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @SuppressWarnings("ResourceType")
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if(msg.what == 1)
            {
                if (view != null) {
                    TGADBanner.this.removeView(view);
                }
                // The shown banner goes to the tail before the head is polled. With queue [B, C]
                // and A shown, B is shown and the queue becomes [C, A]. With an empty queue, the
                // same banner is polled back and redisplayed.
                bannerList.offer(currentBanner);

                BannerAd banner = bannerList.poll();
                if (banner != null) {
                    if (view != null) {
                        TGADBanner.this.removeView(view);
                    }
                    view = null;
                    // Removes the outgoing banner's view before the incoming one is added, centred
                    // and filling the layout.
                    removeView(currentBanner.adView);
                    LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    params1.addRule(CENTER_IN_PARENT);
                    addView(banner.adView, params1);
                    if (banner.adView instanceof ImageView) {
                        banner.adView.setOnClickListener(onClickListener);

                    } else if (banner.adView instanceof WebView) {
                        // Added after the WebView, this transparent full-size View lies on top,
                        // receives the taps and passes them to onClickListener.
                        view = new View(getContext());
                        // 设置背景透明
                        view.setBackgroundColor(Color.parseColor("#00000000"));
                        view.setOnClickListener(onClickListener);
                        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    }
                    currentBanner = banner;

                    sendTracking(currentBanner, AdEvent.START);
                    // Keeps the queue topped up toward four banners: each rotation with fewer than
                    // four queued requests one more ad.
                    if (bannerList.size() < 4) {
                        preloadWithAdid((Activity) getContext());
                    }

                    // The banner just shown has already left the queue, so only the banners still
                    // waiting are checked for expiry.
                    checkExpirtionTime();
                    // Reschedules itself, so rotation continues until onDetachedFromWindow clears
                    // the pending messages.
                    sendEmptyMessageDelayed(1, interval*1000);

                }

            }

        }
    };

    /**
     * Collects the indexes of queued banners whose expirationTime in seconds has passed, then
     * removes them from the highest index down. This order keeps each index still to be removed
     * valid; for example, expired indexes [0, 2] are removed as 2, then 0.
     */
    private void checkExpirtionTime() {
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < bannerList.size(); i++) {
            if ((System.currentTimeMillis() / 1000) > bannerList.get(i).expirationTime) {
                indexList.add(i);
                TGADUtil.warning("过期了" + bannerList.get(i).adId);
            }
        }
        if (indexList.size() > 0) {
            Collections.reverse(indexList);
            for (Integer index : indexList) {
                bannerList.remove(bannerList.get(index));
            }
        }
    }
    /**
     * Creates the shared instance only on the first call; later calls return it and ignore their
     * context. Its Preloader is bound to the activity held by TGADSDK, not to the given context.
     */
    public static TGADBanner getInstance(Context context) {
        if (instance == null) {
            instance = new TGADBanner(context);
            instance.requestManager = new Preloader(TGADSDK.sharedInstance().mActivity.get(), instance.requestListener);
        }
        return instance;
    }

    /**
     * 打开当前广告的点击链接
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

                // Does nothing when no banner is shown or the banner has no click URL.
                if (currentBanner != null && !TextUtils.isEmpty(currentBanner.clickUrl)) {
                    Intent intent;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentBanner.clickUrl));
                    // Opens the URL only when some activity can handle it; WEBCLICK tracking and
                    // onClicked follow only after an activity has started.
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                        sendTracking(currentBanner, AdEvent.WEBCLICK);
                        if (bannerListener != null) {
                            bannerListener.onClicked();
                        }
                    }
                }

        }
    };

    /**
     * 首个广告直接展示，其余放入队列头部
     */
    private BannerAd.BannerLoadListener onImageLoadListener = new BannerAd.BannerLoadListener() {
        @Override
        public void onBannerLoaded(BannerAd banner) {
            TGADUtil.warning("Config loaded");
            // The first banner to load, with nothing shown and nothing queued, is displayed at
            // once and starts the rotation timer. One more ad is also requested here so the queue
            // begins to fill.
            if (bannerList.isEmpty() && currentBanner == null) {
                currentBanner = banner;
                if (currentBanner.adView instanceof ImageView) {
                    currentBanner.adView.setOnClickListener(onClickListener);
                    view = null;
                    addView(currentBanner.adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                } else if (currentBanner.adView instanceof WebView) {
                    addView(currentBanner.adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    view = new View(getContext());
                    view.setBackgroundColor(Color.parseColor("#00000000"));
                    view.setOnClickListener(onClickListener);
                    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }

                sendTracking(currentBanner, AdEvent.START);
                preloadWithAdid((Activity) getContext());
                if(mHandler != null){
                    mHandler.sendEmptyMessageDelayed(1, interval*1000);
                }
            } else {
                // The newest loaded banner becomes the next one shown, ahead of older queued
                // banners.
                bannerList.offerFirst(banner);
            }
        }
    };

    private TGADRequestListener requestListener = new TGADRequestListener() {
        @Override
        public void onPreloadSuccess(JSONObject response) {
            // Each successful response yields a new BannerAd; its listener is set before loading
            // begins so the ready callback is not missed.
            BannerAd banner = new BannerAd(TGADBanner.this);
            banner.setLoadListener(onImageLoadListener);
            banner.loadFromJson(getContext(), response);
        }

        @Override
        public void onPreloadFailure(String errorMsg) {
            // Load failures only reach the app listener; no retry is scheduled here.
            if (bannerListener != null) {
                bannerListener.onBannerLoadFailed(errorMsg);
            }
        }
    };


    /**
     * Requests an ad of the set size once an advertising ID is known. If TGADSDK has no ID, it is
     * fetched in an AsyncTask worker, and the preload runs from onPostExecute on the UI thread. A
     * failed fetch returns an empty string; the preload still runs, and no ID is stored.
     */
    private void preloadWithAdid(final Activity activity) {
        if (!TextUtils.isEmpty(TGADSDK.sharedInstance().aaid)) {
            // Created here when getInstance did not build a Preloader, as for a banner made
            // through a constructor.
            if (requestManager == null) {
                requestManager = new Preloader(activity, requestListener);
            }
            requestManager.preloadAd("3", adWidth, adHeight);
        } else {
            try {
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        return this.fetchAaid(params);
                    }

                    protected String fetchAaid(Void... params) {
                        String aaid = "";
                        try {
                            aaid = AdvertisingIdProvider.getInstance(activity.getApplicationContext()).getAdvertisingId();
                        } catch (Exception e) {
                            TGADUtil.warning(e.getLocalizedMessage());
                        }
                        return aaid;
                    }

                    protected void onAaidReady(String aaid) {
                        if (!TextUtils.isEmpty(aaid)) {
                            TGADSDK.sharedInstance().aaid = aaid;
                        }

                        if (requestManager == null) {
                            requestManager = new Preloader(activity, requestListener);
                        }
                        requestManager.preloadAd("3", adWidth, adHeight);
                    }

                    @Override
                    protected void onPostExecute(String aaid) {
                        onAaidReady(aaid);
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始加载广告
     */
    public  TGADBanner loadAd() {
        // Drops the queued banners and forgets the shown one; views already added are not removed
        // from the layout here.
        bannerList = new LinkedList<>();
        currentBanner = null;
        preloadWithAdid((Activity) getContext());
        return this;
    }

    /**
     * Clears only the shared reference; pending handler messages and views are left as they are.
     */
    public void onDestory() {
        instance = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts rotation after reattachment, but only when a banner is shown and no rotation
        // message is pending, so reattaching does not add a second timer.
        if (currentBanner != null && !mHandler.hasMessages(1)) {
            mHandler.sendEmptyMessageDelayed(1, interval * 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(mHandler != null){

            // Removing every message stops rotation while the view is detached; onAttachedToWindow
            // starts it again.
            mHandler.removeCallbacksAndMessages(null);

        }
    }

    /**
     * Sends the tracking links for one event. Each event's array is read and then replaced by an
     * empty array, so a banner's links for any event go out at most once. START also calls onShow,
     * guarded by impressionSent. A banner without trackingEvents sends nothing and does not
     * trigger onShow.
     */
    public void sendTracking(BannerAd banner, AdEvent adEvent) {
        if (banner.trackingEvents != null) {
            JSONArray links = null;

            try {
                switch (adEvent) {
                    case START:
                        if (!banner.impressionSent) {
                            if (bannerListener != null) {
                                bannerListener.onShow();
                            }
                            banner.impressionSent = true;
                                    TGADUtil.debug("impression");
                                    links = banner.trackingEvents.optJSONArray("impression");
                                    banner.trackingEvents.putOpt("impression", new JSONArray());

                        }
                        break;
                    case WEBCLICK:
                                TGADUtil.debug("click");
                                links = banner.trackingEvents.optJSONArray("click");
                                banner.trackingEvents.putOpt("click",new JSONArray());
                        break;
                    case LOADBEGIN:
                                TGADUtil.debug("load_start");
                                links = banner.trackingEvents.optJSONArray("download_start");
                                banner.trackingEvents.putOpt("download_start",new JSONArray());

                        break;
                    case LOADSUCCESS:
                                TGADUtil.debug("load_success");
                                links = banner.trackingEvents.optJSONArray("download_success");
                                banner.trackingEvents.putOpt("download_success",new JSONArray());

                }
            } catch (Exception parseException) {
                // A JSON failure from putOpt discards the links that were read, so none are sent
                // for this event.
                links = null;
            }
            if (links != null) {
                Preloader.preloadArray(links);
            }
        }
    }

    /**
     * 设置banner尺寸大小
     */
    public  TGADBanner setAdSize(int width, int height) {
        // Used by every later preload request, so set it before loadAd, which requests an ad at
        // once.
        this.adWidth = width;
        this.adHeight = height;
        return this;
    }

    /**
     * 设置回调
     */
    public TGADBanner setBannerListener(TGADBannerListener listener) {
        this.bannerListener = listener;
        return this;
    }

    /**
     * Seconds between rotations; the new value applies from the next message that gets scheduled.
     */
    public TGADBanner setInterval(int seconds){
        this.interval = seconds;
        return this;
    }
}
