/*
 * Plays a rewarded video ad full screen and reports playback, clicks and closing back to the
 * reward singletons. onCreate stacks the video player, a danmu overlay, a bottom progress bar,
 * close and call-to-action buttons, a danmu button and a mute icon in one FrameLayout. It then
 * calls setupClickHandlers, which wires the buttons and starts playback. The ad JSON and the video
 * path are read from TGADRewardConfig, so that config must already be filled when startRewardVideo
 * or startReplayVideo launches the activity. playerListener sends midpoint and failure tracking
 * and swaps the controls when the video ends. Replay mode, set by a non-empty "replay" extra,
 * skips the reward callbacks and just finishes.
 */
package com.pelnotra.tgsdklib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnotra.tgsdklib.video.PlaybackListener;
import com.pelnotra.tgsdklib.video.VideoPlayer;
import com.pelnotra.tgsdklib.request.AdEvent;
import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.utils.ProgressBarUtil;
import com.pelnotra.tgsdklib.utils.ScreenUtil;
import com.pelnotra.tgsdklib.widget.DanmuView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
视频播放的activity
 */
public class TGVideoActivity extends Activity {

    /**
     * Copied from the "playtype" extra. Only "reward" is handled: any other value makes onCreate
     * call finish(), and it turns off every TGADRewardVideo call guarded by this value.
     */
    private String playType;
    //播放器
    private VideoPlayer videoPlayer;
    //播放进度条
    private ProgressBar progressBar;
    //关闭按钮
    private Button closeButton;
    //点击到达目标按钮
    private Button ctaButton;
    //弹幕
    private DanmuView danmuView;
    //弹幕按钮
    private Button danmuButton;

    /**
     * Created on the first onResume, bound to the main looper, and reused for the delayed resume
     * runnable on later resumes.
     */
    private Handler handler;

    //线性广告配置
    private JSONObject linearAd;

    //动态广告陪伴页资源配置,可能为空
    private JSONObject companionAd;

    /**
     * Configured in onCreate; loadCompanionAd later loads the companion URL or inline HTML into
     * it.
     */
    private WebView webView;

    //音量控制按钮
    private ImageView muteButton;
    /**
     * Set by setupMuteControl. toggleMute and updateMuteIcon read and write the music stream
     * through it.
     */
    private AudioManager audioManager;
    /**
     * Registered by registerVolumeReceiver and unregistered in onDestroy.
     */
    private VolumeReceiver volumeReceiver;
    /**
     * Both icons are decoded from assets on first use and cached, so repeated volume broadcasts do
     * not decode the files again.
     */
    private Bitmap muteOffBitmap = null;
    private Bitmap muteOnBitmap = null;

    //是否为重播
    private boolean replay = false;
    /**
     * Written by updateMuteIcon: true whenever the music stream volume it last read was 0.
     */
    private boolean muted = false;

    //回放时间
    private int seekPosition = 0;

    //播放是否完成
    private boolean playCompleted = false;

    //是否已发送播放过半的跟踪
    private boolean midpointSent = false;

    /**
     * Saves the player position under "seek". onCreate copies it into seekPosition and onResume
     * passes it to resumePlayback, so a recreated activity can continue from the same point. A
     * failure in the player is swallowed so the super call still runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try{
            if(videoPlayer != null){
                outState.putInt("seek", videoPlayer.getCurrentPosition());
            }
        }catch (Exception e){
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch has no saved state, so seekPosition stays 0.
        if (savedInstanceState != null) {
            try {
                this.seekPosition = savedInstanceState.getInt("seek", 0);
            } catch (Exception e) {
            }
        }

        final AssetManager assetManager = getAssets();

        // Any non-empty value turns on replay mode; startReplayVideo passes "yes".
        if (!TextUtils.isEmpty(this.getIntent().getStringExtra("replay"))) {
            replay = true;
        }

        this.playType = this.getIntent().getStringExtra("playtype");
        // finish() only schedules the close. The rest of onCreate still builds the UI, and in that
        // case linearAd and companionAd stay null.
        if ("reward".equalsIgnoreCase(playType)) {
            this.companionAd = TGADRewardConfig.getInstance().currentCompanion;
            this.linearAd = TGADRewardConfig.getInstance().currentLinear;
        } else {
            //此SDK暂时不支持其他广告类型的播放
            this.finish();
        }

        this.webView = new WebView(this);
        try {
            // Mixed content is always allowed, but only on API 21 and up, where the setting
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // The app cache goes to files/cache/ with a 20 MB limit (1024 * 1024 * 20 = 20,971,520
            // bytes). Any exception from these settings is swallowed so the rest of the layout is
            // still built.
            String cachePath = this.getFilesDir().getAbsolutePath() + "/cache/";
            webView.getSettings().setAppCachePath(cachePath);
            webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
            webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setBlockNetworkImage(false);
            webView.getSettings().setDomStorageEnabled(true);
        } catch (Exception ie) {
        }


        // Children added later draw on top. The order is video, danmu overlay, progress bar, then
        // the buttons, so the controls stay tappable above the video.
        final FrameLayout layout = new FrameLayout(this);

        this.videoPlayer = new VideoPlayer(this);
        final FrameLayout.LayoutParams videoLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(this.videoPlayer, videoLayout);

        //弹幕
        this.danmuView = new DanmuView(this);
        final FrameLayout.LayoutParams danmuLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(this.danmuView, danmuLayout);

        //进度条
        this.progressBar = new ProgressBar(this);
        // The bar is made determinate and styled as a thin horizontal line: a black track with a
        // #0F75BD fill, 2dp high at the bottom edge.
        ProgressBarUtil.disableIndeterminate(progressBar);
        this.progressBar.setIndeterminate(false);
        this.styleProgressBar(this.progressBar, Color.parseColor("#000000"), Color.parseColor("#0F75BD"));
        this.progressBar.setIndeterminateDrawable(this.getResources().getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        final FrameLayout.LayoutParams progressBarLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dpToPx(this, 2), Gravity.BOTTOM);
        layout.addView(this.progressBar, progressBarLayout);

        // One stream variable is reused for the close and CTA asset loads; each stream is closed
        // right after it is decoded.
        InputStream inputStream;
        //关闭按钮
        try {
            // The close button is a 31dp square placed 10dp from the top-left corner. If the asset
            // cannot be opened or decoded, closeButton becomes null, and setupClickHandlers and
            // onBackPressed check for that. The background image is applied only on API 16 and up.
            inputStream = assetManager.open("tg_close.png");
            this.closeButton = new Button(this);
            final Bitmap closeBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            final BitmapDrawable closeBkground = new BitmapDrawable(this.getResources(), closeBitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.closeButton.setBackground(closeBkground);
            }
            final FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(ScreenUtil.dpToPx(this, 31), ScreenUtil.dpToPx(this, 31));
            closeLayout.leftMargin = ScreenUtil.dpToPx(this, 10);
            closeLayout.topMargin = ScreenUtil.dpToPx(this, 10);
            // During a first play the close button stays hidden until onCompleted reveals it, so
            // the video cannot be dismissed early. In replay mode it is visible from the start.
            if(!this.replay){
                closeButton.setVisibility(View.GONE);
            }
            layout.addView(this.closeButton, closeLayout);
        } catch (IOException ex) {
            this.closeButton = null;
        } catch (Exception lx){
            this.closeButton = null;
        }

        //点击到达目标
        try {
            // The CTA button is a 31dp square at the top-right corner. It always starts hidden;
            // onCompleted shows it only when there is no companion ad and clickThrough is
            // non-empty.
            inputStream = assetManager.open("tg_cta.png");
            this.ctaButton = new Button(this);
            final Bitmap ctaBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            final BitmapDrawable ctaBkground = new BitmapDrawable(this.getResources(), ctaBitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.ctaButton.setBackground(ctaBkground);
            }
            final FrameLayout.LayoutParams ctaLayout = new FrameLayout.LayoutParams(ScreenUtil.dpToPx(this, 31), ScreenUtil.dpToPx(this, 31));
            ctaLayout.gravity = Gravity.END;
            ctaLayout.rightMargin = ScreenUtil.dpToPx(this, 10);
            ctaLayout.topMargin = ScreenUtil.dpToPx(this, 10);
            this.ctaButton.setVisibility(View.GONE);
            layout.addView(this.ctaButton, ctaLayout);
        } catch (IOException ex) {
            this.ctaButton = null;
        } catch (Exception lx){
            this.ctaButton = null;
        }

        // The danmu button sits 60dp from the right edge. The mute icon covers 10dp to 44dp from
        // that edge (10dp margin plus 34dp width), so this button covers 60dp to 94dp and leaves a
        // 16dp gap. It stays hidden until setupDanmuButton decides to show it.
        this.danmuButton = new Button(this);
        final FrameLayout.LayoutParams danmuBtnLayout = new FrameLayout.LayoutParams(ScreenUtil.dpToPx(this, 34), ScreenUtil.dpToPx(this, 34));
        danmuBtnLayout.gravity = Gravity.END | Gravity.BOTTOM;
        danmuBtnLayout.rightMargin = ScreenUtil.dpToPx(this, 60);
        danmuBtnLayout.bottomMargin = ScreenUtil.dpToPx(this, 15);
        GradientDrawable danmudrawable = new GradientDrawable();//创建drawable
        danmudrawable.setCornerRadius(10);
        danmudrawable.setColor(Color.parseColor("#bfbdbd"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.danmuButton.setBackground(danmudrawable);
        }
        this.danmuButton.setText("弹");
        this.danmuButton.setTextColor(Color.parseColor("#5f5f5f"));
        this.danmuButton.setTextSize(18);
        this.danmuButton.setGravity(Gravity.CENTER);
        // The negative top padding lifts the single glyph so it looks centred on the rounded
        // square.
        this.danmuButton.setPadding(0, -8, 0, 0);
        this.danmuButton.setVisibility(View.GONE);
        layout.addView(this.danmuButton, danmuBtnLayout);



        //音量控制按钮
        this.muteButton = new ImageView(this);
        final FrameLayout.LayoutParams muteLayout = new FrameLayout.LayoutParams(ScreenUtil.dpToPx(this, 34), ScreenUtil.dpToPx(this, 34));
        muteLayout.gravity =  Gravity.END | Gravity.BOTTOM;
        muteLayout.rightMargin = ScreenUtil.dpToPx(this, 10);
        muteLayout.bottomMargin = ScreenUtil.dpToPx(this, 15);
        this.muteButton.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(this.muteButton, muteLayout);

        // Keeps the display awake while this window is showing, so the screen does not time out
        // during playback.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(layout, lp);

        // Playback also starts inside this call, so it must come after setContentView, once every
        // view field has been created.
        this.setupClickHandlers(this.closeButton, this.ctaButton);
    }

    /**
     * Builds a LayerDrawable for a horizontal bar. ClipDrawable shows the part of its colour set
     * by its level, from 0 to 10000. The track is fixed at 10000 so it is always fully drawn. The
     * fill is used as both the secondaryProgress and progress layers, and ProgressBar sets its
     * level from progress/max: for example, progress 50 of max 100 gives level 5000, which is half
     * the width.
     */
    public void styleProgressBar(final ProgressBar progressBar, final int backgroundColor, final int progressColor) {

        ClipDrawable progressLine = new ClipDrawable(new ColorDrawable(backgroundColor),
                Gravity.START,
                ClipDrawable.HORIZONTAL);

        progressLine.setLevel(10000);

        ClipDrawable progress = new ClipDrawable(new ColorDrawable(progressColor),
                Gravity.START,
                ClipDrawable.HORIZONTAL);


        Drawable[] progressDrawables = {progressLine, progress, progress};
        LayerDrawable progressLayers = new LayerDrawable(progressDrawables);
        progressLayers.setId(0, android.R.id.background);
        progressLayers.setId(1, android.R.id.secondaryProgress);
        progressLayers.setId(2, android.R.id.progress);

        progressBar.setProgressDrawable(progressLayers);
        progressBar.setMinimumHeight(1);

    }

    /**
     * Prefers "HTMLResource", which is URL-decoded as UTF-8 and loaded as a URL. Otherwise it uses
     * "StaticResource", loaded as inline HTML with no base URL. optString yields "" for a missing
     * key and the text "null" for a JSON null, so both are rejected before loading.
     */
    private void loadCompanionAd(final WebView webView) {
        if(this.companionAd == null){
            return;
        }

        // Having any WebViewClient makes link navigation load inside this WebView instead of
        // handing the URL to another app.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        try {
            if (companionAd != null) {
                String companionHtmlResource = companionAd.optString("HTMLResource");
                String companionStaticResource = companionAd.optString("StaticResource");
                if (!TextUtils.isEmpty(companionHtmlResource) && !"null".equals(companionHtmlResource)) {
                    String decodeStr = URLDecoder.decode(companionHtmlResource, "UTF-8");
                    webView.loadUrl(decodeStr);
                } else if (!TextUtils.isEmpty(companionStaticResource)) {
                    webView.loadDataWithBaseURL(null, companionStaticResource, "text/html", "utf-8", null);
                }
            }
        } catch (UnsupportedEncodingException e) {
        } catch (NullPointerException npx){
        } catch (Exception longexp){
        }
    }
    
    /**
     * The button is shown only when danmakuEnable is the string "1" and danmakuResource is a JSON
     * array; otherwise the method returns early. A tap opens DanmuView's add input only while the
     * overlay is visible, which stops input after onCompleted hides it.
     */
    private void setupDanmuButton(final Button button){
        try{
            if(button == null || linearAd == null){
                return;
            }

            if(!"1".equals(linearAd.optString("danmakuEnable")) || linearAd.optJSONArray("danmakuResource") == null){
                button.setVisibility(View.GONE);
                return;
            }

            //显示弹幕操作按钮
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(danmuView != null && danmuView.getVisibility() == View.VISIBLE){
                        try{
                            danmuView.showAddDanmu(button);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            });

        }catch (Exception ex){
        }

        // Loads the existing entries into the overlay. The listener then appends each newly added
        // entry to linearAd's array, so the ad JSON keeps what the user typed.
        try{
            JSONArray jsonArr = linearAd.getJSONArray("danmakuResource");
            danmuView.setData(jsonArr);
            danmuView.setOnDanmuAddListener(new DanmuView.OnDanmuAddListener() {
                @Override
                public void onDanmuAdd(String danmu) {
                    try{
                        JSONArray jsonArr = linearAd.optJSONArray("danmakuResource");
                        if(jsonArr != null){
                            // The new entry is spliced into the array text. The array ["a"] prints
                            // as ["a"], the trailing bracket is cut off, a comma is added because
                            // the array is not empty, then the entry text and "]" are appended. An
                            // entry of {"t":"hi"} gives ["a",{"t":"hi"}], and an empty array gives
                            // [ + entry + ]. The entry must therefore already be JSON text; if it
                            // is not, new JSONArray throws, the exception is printed, and the
                            // stored array is left unchanged.
                            String jsonStr = jsonArr.toString().substring(0, jsonArr.toString().length() - 1) + (jsonArr.length() > 0 ? "," : "") + danmu + "]";
                            linearAd.put("danmakuResource", new JSONArray(jsonStr));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Wires both buttons and then starts playback. During a first play the close button only
     * reports videoClosed to TGADRewardVideo and does not call finish itself. In replay mode it
     * just finishes.
     */
    private void setupClickHandlers(final Button closeButton, final Button ctaButton){
        if(closeButton != null){
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    //回调并关闭播放
                    try {
                        if(replay){
                            finish();
                        }else{
                            if ("reward".equalsIgnoreCase(playType)) {
                                TGADRewardVideo.getInstance().videoClosed(TGVideoActivity.this);
                            }
                        }
                    } catch (Exception ie){
                    }
                }
            });
        }
        

        if(ctaButton != null){
            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // videoClick is reported on every tap, before the ad data is checked.
                    TGADRewardVideo.getInstance().videoClick();
                    if(linearAd == null){
                        if ("reward".equalsIgnoreCase(playType)) {
                            TGADRewardVideo.getInstance().videoError("Data is null");
                        }
                    } else {
                        try{
                            // When TGADRewardConfig says the advertised app is installed and
                            // appStoreClickThrough is set, that URL is opened and the method
                            // returns, so clickThrough is skipped. WEBCLICK is sent only if
                            // startActivity did not throw, because both calls share one try.
                            String appStoreUrl = linearAd.optString("appStoreClickThrough");
                            if(TGADRewardConfig.getInstance().playedAppInstalled && !TextUtils.isEmpty(appStoreUrl)){
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl));
                                startActivity(intent);
                                if ("reward".equalsIgnoreCase(playType)) {
                                    TGADRewardVideo.getInstance().sendTracking( AdEvent.WEBCLICK);
                                }
                                return;
                            }
                        } catch (Exception ex) {
                        }
                        
                        try{
                            // clickThrough is stored URL-encoded and is decoded as UTF-8 before it
                            // is opened. A failure to decode or to find an activity is swallowed,
                            // and no WEBCLICK is sent.
                            String ctaUrl = linearAd.optString("clickThrough");
                            if (!TextUtils.isEmpty(ctaUrl)) {
                                String decodeUrl = URLDecoder.decode(ctaUrl, "UTF-8");
                                final Uri uri = Uri.parse(decodeUrl);
                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                TGVideoActivity.this.startActivity(intent);
                                if ("reward".equalsIgnoreCase(playType)) {
                                    TGADRewardVideo.getInstance().sendTracking( AdEvent.WEBCLICK );
                                }
                            }
                        }catch (UnsupportedEncodingException e) {
                        }catch (Exception exc){
                        }
                    }
                }
            });
        }


        // playedADPath is a comma-separated list, and playedAdTag picks one entry. For example,
        // "a.mp4,b.mp4" with tag 1 gives "b.mp4". An index past the end throws, and the outer
        // catch only prints the exception. For a non-reward playType, videoUrl stays null, so the
        // activity finishes without a videoError.
        try {
            String videoUrl = null;
            if(TextUtils.isEmpty(TGADRewardConfig.getInstance().playedADPath)){
                //数据错误,防御性
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().videoError("empty resource");
                }
                finish();
            }else{
                if ("reward".equalsIgnoreCase(playType)) {
                    videoUrl = TGADRewardConfig.getInstance().playedADPath.split(",")[TGADRewardConfig.getInstance().playedAdTag];
                }
                if (TextUtils.isEmpty(videoUrl)) {
                    if ("reward".equalsIgnoreCase(playType)) {
                        TGADRewardVideo.getInstance().videoError("Ad resource is empty");
                    }
                    this.finish();
                }else{
                    String width;
                    String height;
                    // The retriever reads the video size only to choose the screen orientation. If
                    // reading fails, playerListener.onError reports the failure and finishes; the
                    // finally block still releases the retriever before the return takes effect.
                    final MediaMetadataRetriever media = new MediaMetadataRetriever();
                    try {
                        media.setDataSource(this, Uri.parse(videoUrl));
                        width = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        height = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        playerListener.onError(e.toString());
                        return;
                    } finally {
                        try {
                            media.release();
                        } catch (Exception ignore) {
                        }
                    }
                    if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {
                        // A portrait-shaped file locks portrait: 720 wide by 1280 high gives 720 <
                        // 1280. Square or wider files lock landscape. Missing metadata leaves the
                        // orientation untouched, and an unrequested change is skipped because the
                        // current request is checked first.
                        if(Integer.parseInt(width) < Integer.parseInt(height)){
                            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            }
                        }else{
                            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }
                        }
                    }
                    // The listener is attached before playVideo. The danmu, mute and companion
                    // setup only runs on this path, where a video URL exists.
                    videoPlayer.setVideoplayerListener(playerListener);
                    videoPlayer.playVideo(videoUrl);

                    //展示并处理弹幕相关
                    setupDanmuButton(danmuButton);

                    //配置音量控制
                    setupMuteControl();

                    //展示html
                    loadCompanionAd(webView);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //设置音量等静音相关控制
    private void setupMuteControl(){
        // Everything below depends on muteButton, so a missing icon leaves the volume unmanaged.
        if(this.muteButton == null){
            return;
        }
        
        try{
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            updateMuteIcon();
            registerVolumeReceiver();

            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips the volume based on the current stream level and then redraws
                    // the icon from the new level.
                    toggleMute(true);
                    updateMuteIcon();
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Switches the music stream between 0 and 1, not back to its earlier level: unmuting from 0
     * always gives level 1. Passing 0 as flags changes the volume without showing system volume
     * UI. On API 21 and up, a device with fixed volume is left alone.
     */
    private void toggleMute(boolean mute) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && audioManager.isVolumeFixed()) {
                return;
            }
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        }catch (Exception ex){
        }
    }
    
    /**
     * Called when mute control is set up, after each tap, and on every volume broadcast. A volume
     * of 0 shows tg_mute_off and any other volume shows tg_mute_on. If an asset fails to open,
     * muteButton becomes null, and every later call returns at the null check.
     */
    private void updateMuteIcon() {
        try {
            if (muteButton == null || audioManager == null) {
                return;
            }
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            final AssetManager assetManager = this.getAssets();
            if (volume == 0) {
                muted = true;
                try {
                    if(muteOffBitmap == null){
                        InputStream muteOffStream = assetManager.open("tg_mute_off.png");
                        muteOffBitmap = BitmapFactory.decodeStream(muteOffStream);
                        muteOffStream.close();
                    }
                    muteButton.setImageBitmap(muteOffBitmap);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    muteButton = null;
                }
            } else {
                muted = false;
                try {
                    if(muteOnBitmap == null){
                        InputStream muteOnStream = assetManager.open("tg_mute_on.png");
                        muteOnBitmap = BitmapFactory.decodeStream(muteOnStream);
                        muteOnStream.close();
                    }
                    muteButton.setImageBitmap(muteOnBitmap);
                } catch (IOException ix) {
                    ix.printStackTrace();
                    muteButton = null;
                }
            }
        }catch (Exception ex){
        }
    }


    //开始播放奖励视频
    public static void startRewardVideo(Context context) {
        // Only the "playtype" extra is passed; the ad itself is read from TGADRewardConfig inside
        // onCreate.
        if (context != null) {
            try {
                final Intent intent = new Intent(context, TGVideoActivity.class);
                intent.putExtra("playtype", "reward");
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //开始重播视频
    public static void startReplayVideo(Context context) {
        // Replay also uses "reward" as the play type, so the same config data is read. The
        // non-empty "replay" value is what switches off the reward callbacks.
        if (context != null) {
            try {
                final Intent intent = new Intent(context, TGVideoActivity.class);
                intent.putExtra("replay", "yes");
                intent.putExtra("playtype", "reward");
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //播放器监听器
    private final PlaybackListener playerListener = new PlaybackListener() {
        // Sets playCompleted, which onBackPressed checks. In replay mode it just finishes.
        // Otherwise it reports completion and, only when there is no companion ad, swaps the
        // controls: close shown, danmu overlay, danmu button and mute icon hidden, and CTA shown
        // when clickThrough is non-empty. Any exception is swallowed.
        @Override
        public void onCompleted() {
            try {
                TGVideoActivity.this.playCompleted = true;
                if(!replay) {
                    if ("reward".equalsIgnoreCase(playType)) {
                        TGADRewardVideo.getInstance().videoCompleted(TGVideoActivity.this);
                    }

                    //伴随广告为空时,显示关闭按钮,有点击地址时显示CTA按钮
                    if (companionAd == null) {
                        if(closeButton != null) {
                            closeButton.setVisibility(View.VISIBLE);
                        }

                        if(danmuView != null){
                            danmuView.setVis(View.GONE);
                        }

                        if(danmuButton != null){
                            danmuButton.setVisibility(View.GONE);
                        }
                        
                        if(muteButton != null){
                            muteButton.setVisibility(View.GONE);
                        }

                        if(!TextUtils.isEmpty(linearAd.optString("clickThrough"))) {
                            if(ctaButton != null) {
                                ctaButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                }else{
                    finish();
                }

            }catch (Exception ex){
            }
        }

        // MIDPOINT is sent once per activity instance, when progress * 2 >= total: for a total of
        // 30000, it first fires at a progress of 15000. The midpointSent flag stops repeats, and
        // replays never send it.
        @Override
        public void onProgress(final int progress, final int total) {
            if (!midpointSent && !replay && total > 0 && progress * 2 >= total && "reward".equalsIgnoreCase(playType)) {
                midpointSent = true;
                TGADRewardVideo.getInstance().sendTracking(AdEvent.MIDPOINT);
            }
            // The bar update goes through TGADSDK's runAtUIThread. The value is scaled to the
            // bar's max: with max 100, a progress of 15000 out of 30000 sets 50. A total of 0
            // makes the division throw, the catch swallows it, and the bar is left as it was.
            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (TGVideoActivity.this.progressBar != null) {
                            long progressLong = TGVideoActivity.this.progressBar.getMax() * progress;
                            progressLong /= total;
                            TGVideoActivity.this.progressBar.setProgress((int) progressLong);
                        }
                    } catch (Exception ix) {
                    }
                }
            });
        }

        // Also called directly when reading the video metadata fails. During a first reward play
        // it sends FAIL tracking, then videoError with the message, then finishes; a replay just
        // finishes silently.
        @Override
        public void onError(final String e) {
            try {
                if (!replay) {
                    if ("reward".equalsIgnoreCase(playType)) {
                        TGADRewardVideo.getInstance().sendTracking(AdEvent.FAIL);
                        TGADRewardVideo.getInstance().videoError(e);
                    }
                    TGVideoActivity.this.finish();
                } else {
                    //暂不做任何回调
                    TGVideoActivity.this.finish();
                }
            } catch (Exception ix) {
            }
        }
    };


    /**
     * If the receiver was never registered, for example because mute setup was skipped,
     * unregisterReceiver throws, and that exception is swallowed.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(volumeReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * super is never called, so Back never closes the activity by default. With the close button
     * visible, Back does nothing and the button must be used. With it hidden or missing, replay
     * finishes. A completed first play (close still hidden because a companion ad exists) reports
     * videoClosed. A video still playing ignores Back.
     */
    @Override
    public void onBackPressed() {
        //关闭按钮显示的时候,禁用返回按钮
        if(closeButton == null || closeButton.getVisibility() == View.GONE){
            try{
                if(replay){
                    finish();
                }else{
                    if(playCompleted){
                        TGADRewardVideo.getInstance().videoClosed(this);
                    }
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Hides the danmu overlay and pauses the player before the activity leaves the foreground. If
     * either view is missing, the exception is swallowed.
     */
    @Override
    protected void onPause() {

        try{
            danmuView.hide();
            videoPlayer.pausePlayback();
        }catch (Exception ex){
        }

        super.onPause();
    }

    @Override
    protected void onResume() {

        // The resume is posted with a 1 ms delay on the main looper, so it runs after onResume
        // returns. It passes the restored seekPosition, which is 0 when nothing was saved.
        if(this.handler == null){
            this.handler = new Handler(Looper.getMainLooper());
        }
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    danmuView.show();
                    videoPlayer.resumePlayback(seekPosition);
                }catch (Exception e){
                }
            }
        }, 1);

        super.onResume();
    }

    /**
     * Refreshes the mute icon whenever the system broadcasts a volume change, so hardware volume
     * keys and other apps keep the icon in step with the stream.
     */
    private class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                updateMuteIcon();
            }
        }
    }

    // 请求音量变化改变的通知
    private void registerVolumeReceiver() {
        // Called from setupMuteControl. If registration fails, the icon is only updated by taps on
        // it.
        try{
            volumeReceiver = new VolumeReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeReceiver, filter);
        }catch (Exception ex){
        }
    }
}
