/*
 * Shows a full-screen web page for the current reward ad's companion and reports what the user
 * does there to the TGADRewardVideo singleton. launch starts it with playtype "reward", and
 * onCreate reads the companion JSON from TGADRewardConfig. It then stacks a WebView, a transparent
 * tap-catching overlay, and optional close and play-again buttons in one FrameLayout. Finally it
 * loads either the HTMLResource URL or the StaticResource markup. The only shown call to finish is
 * for an unrecognised play type; closing otherwise goes through webClosed, triggered by the close
 * button, by back when there is no close button, or by missing or bad data.
 */
package com.pelnotra.tgsdklib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pelnotra.tgsdklib.request.AdEvent;
import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.reward.TGADRewardVideo;
import com.pelnotra.tgsdklib.utils.DensityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class TGWebActivity extends Activity {
    /**
     * 启动webactity
     */
    public static void launch(Activity context) {
        // onCreate only recognises the "reward" playtype; any other value makes it call finish.
        Intent intent = new Intent(context, TGWebActivity.class);
        intent.putExtra("playtype", "reward");
        context.startActivity(intent);
        // Passing zero for both animation resources makes the page appear with no enter or exit
        // transition.
        context.overridePendingTransition(0, 0);
    }

    //再次播放
    private Button playAgainButton = null;
    // 关闭按钮
    private Button closeButton = null;
    /**
     * Read once in onCreate from TGADRewardConfig.currentCompanion; keys read are HTMLResource,
     * StaticResource, clickThrough, appStoreClickThrough and clickTracking. When it is null for a
     * reward play, onCreate calls webClosed straight away.
     */
    private JSONObject companion;
    //点击跟踪
    private JSONArray clickTrackingUrls;
    //广告类型
    private String playType;

    /**
     * super is not called, so back never finishes the activity on its own. It asks TGADRewardVideo
     * to close only when the close button failed to build; while a close button exists, back is
     * ignored.
     */
    @Override
    public void onBackPressed() {
        //没有关闭按钮时 返回键关闭
        if (closeButton == null && "reward".equalsIgnoreCase(playType)) {
            TGADRewardVideo.getInstance().webClosed(TGWebActivity.this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The UI is built in code. Views are added before setContentView, then WebView settings,
     * listeners and finally the page load are applied. Each risky step has its own catch, so a
     * missing asset only drops that button.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssetManager assetManager = getAssets();
        FrameLayout mainLayout = new FrameLayout(this);
        final WebView mWebView = new WebView(this);
        Intent intent = getIntent();
        // finish does not stop the method, so with any other playtype the rest of onCreate still
        // runs with companion left null.
        playType = intent.getStringExtra("playtype");
        if ("reward".equalsIgnoreCase(playType)) {
            companion = TGADRewardConfig.getInstance().currentCompanion;
        } else {
            finish();
        }

        mWebView.setWebViewClient(new WebViewClient() {
            // set when the page itself fails to load
            private boolean loadFailed = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can run more than once if the page navigates, and each run sends
                // another WEBLOADSUCCESS; a page that failed to load sends none.
                if (!loadFailed && !(companion == null) && "reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().sendTracking(AdEvent.WEBLOADSUCCESS);
                }
            }

            // Network or HTTP failures of the page send no tracking, and no WEBLOADSUCCESS after
            // them; only data problems in onCreate report WEBLOADFAIL.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                loadFailed |= request.isForMainFrame();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                loadFailed |= request.isForMainFrame();
            }
        });
        // -1 is MATCH_PARENT for both dimensions.
        mainLayout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView, this full-size empty View sits above it in FrameLayout order
        // and takes every tap over the page. The buttons are added later, so they sit above it and
        // still get their own clicks.
        View clickOverlay = new View(this);
        mainLayout.addView(clickOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams params;
        try {
            // The Button is created before the asset is decoded, so every failure resets the field
            // to null. onBackPressed and the close-listener setup treat null as "no close button",
            // and because addView is the last step, a failed button is never attached.
            this.closeButton = new Button(this);
            InputStream closeStream = assetManager.open("tg_close.png");
            Bitmap closeBitmap = BitmapFactory.decodeStream(closeStream);
            closeStream.close();
            BitmapDrawable closeDrawable = new BitmapDrawable(getResources(), closeBitmap);
            // setBackground needs API 16; on older devices the button keeps its default look.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeButton.setBackground(closeDrawable);
            }
            // A 31dp square, 10dp in from the top-left corner.
            params = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 31.0f), DensityUtil.dip2px(this, 31.0f));
            params.leftMargin = DensityUtil.dip2px(this, 10.0f);
            params.topMargin = DensityUtil.dip2px(this, 10.0f);
            mainLayout.addView(closeButton, params);
        } catch (IOException e) {
            this.closeButton = null;
        } catch (Exception e) {
            this.closeButton = null;
        }

        try {
            this.playAgainButton = new Button(this);
            InputStream playAgainStream = assetManager.open("tg_play_again.png");
            Bitmap playAgainBitmap = BitmapFactory.decodeStream(playAgainStream);
            playAgainStream.close();
            BitmapDrawable playAgainDrawable = new BitmapDrawable(getResources(), playAgainBitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                playAgainButton.setBackground(playAgainDrawable);
            }
            params = new FrameLayout.LayoutParams(DensityUtil.dip2px(this, 31.0f), DensityUtil.dip2px(this, 31.0f));
            // Gravity.END puts the play-again button in the top corner opposite the close button
            // (top-right in left-to-right layouts).
            params.gravity = Gravity.END;
            params.rightMargin = DensityUtil.dip2px(this, 10.0f);
            params.topMargin = DensityUtil.dip2px(this, 10.0f);
            mainLayout.addView(playAgainButton, params);
        } catch (IOException e) {
            this.playAgainButton = null;
        } catch (Exception e) {
            this.playAgainButton = null;
        }
        //到此界面常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Any exception here abandons the remaining settings silently, and the page still loads
        // with whatever was applied.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // This mode is API 21+; it lets a secure page load some insecure sub-resources.
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setUseWideViewPort(true);
            String cachePath = getFilesDir().getAbsolutePath() + "/cache/";
            mWebView.getSettings().setAppCachePath(cachePath);
            // 1024 * 1024 * 20 = 20,971,520 bytes, i.e. 20 MiB.
            mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            // Cached copies are used even when stale; the network is used only on a cache miss.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            mWebView.getSettings().setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // File access stays on, but scripts in file: pages may not read other files or
                // other origins (API 16+).
                mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            mWebView.getSettings().setBlockNetworkImage(false);
            mWebView.getSettings().setDomStorageEnabled(true);
        } catch (Exception e) {
        }

        //监听html5中的下载链接
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app opens this link: the page stays
                }
            }


        });
        // 点击
        if (companion != null) {
            clickTrackingUrls = companion.optJSONArray("clickTracking");
        }

        // A tap first reports webClick for reward plays. It then opens appStoreClickThrough when
        // the installed flag is set and the link is non-empty, and returns so only one target
        // opens. Otherwise it falls back to the decoded clickThrough, which must contain "http".
        clickOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("reward".equalsIgnoreCase(playType)) {
                    TGADRewardVideo.getInstance().webClick();
                }
                if (companion != null) {
                    try {
                        String appStoreClickThrough = companion.optString("appStoreClickThrough");
                        if (TGADRewardConfig.getInstance().playedAppInstalled && !TextUtils.isEmpty(appStoreClickThrough)) {
                            Uri uri = Uri.parse(appStoreClickThrough);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // A missing key gives "" from optString, which decodes to "" and is
                        // rejected by the isEmpty check.
                        String clickThrough = URLDecoder.decode(companion.optString("clickThrough"), "UTF-8");
                        if (!TextUtils.isEmpty(clickThrough) && clickThrough.contains("http")) {
                            Uri uri = Uri.parse(clickThrough);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    } catch (UnsupportedEncodingException e) {
                    } catch (Exception e) {
                    }
                }
            }
        });

        // 点击关闭
        if (closeButton != null) {
            // The handler only calls webClosed; this listener does not finish the activity itself.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("reward".equalsIgnoreCase(playType)) {
                        TGADRewardVideo.getInstance().webClosed(TGWebActivity.this);
                    }
                }
            });
        }

        // 点击重新播放
        if (playAgainButton != null) {
            playAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands back to TGVideoActivity to replay the video.
                    TGVideoActivity.startReplayVideo(TGWebActivity.this);
                }
            });
        }

        // Picks the content: companion null on a reward play closes at once. Otherwise
        // HTMLResource wins when it is non-empty and not the literal text "null", and
        // StaticResource is the fallback.
        try {
            if (companion == null && "reward".equalsIgnoreCase(playType)) {
                TGADRewardVideo.getInstance().webClosed(TGWebActivity.this);
            } else {
                String htmlData = companion.optString("HTMLResource");
                String staticData = companion.optString("StaticResource");
                if (!TextUtils.isEmpty(htmlData) && !"null".equals(htmlData)) {
                    // HTMLResource is percent-decoded and loaded as a URL, not as markup.
                    mWebView.loadUrl(URLDecoder.decode(htmlData, "UTF-8"));
                } else if (!TextUtils.isEmpty(staticData)) {
                    // A null base URL means relative references in the markup do not resolve
                    // against any site.
                    mWebView.loadDataWithBaseURL(null, staticData, "text/html", "utf-8", null);
                } else {
                    // With neither resource present, it reports the error, then closes, then sends
                    // WEBLOADFAIL, in that order.
                    if ("reward".equalsIgnoreCase(playType)) {
                        TGADRewardVideo.getInstance().webError("data error");
                        TGADRewardVideo.getInstance().webClosed(TGWebActivity.this);
                        TGADRewardVideo.getInstance().sendTracking(AdEvent.WEBLOADFAIL);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as IllegalArgumentException from a malformed percent-escape in
            // HTMLResource, takes the same failure path, with the exception message added to the
            // error text.
            if ("reward".equalsIgnoreCase(playType)) {
                TGADRewardVideo.getInstance().webError("数据错误" + e.getLocalizedMessage());
                TGADRewardVideo.getInstance().webClosed(TGWebActivity.this);
                TGADRewardVideo.getInstance().sendTracking(AdEvent.WEBLOADFAIL);
            }
        }
    }

    /**
     * The empty override leaves outState untouched, so no view state is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
}
