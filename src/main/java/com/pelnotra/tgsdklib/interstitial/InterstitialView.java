/*
 * Builds the on-screen content of one interstitial ad from the companion object held by
 * CreativeState. The creative is either a full-size image loaded from a downloaded file or a
 * WebView that loads an HTML page or inline markup. A transparent click overlay and a close button
 * are stacked above the creative. Clicks go back to InterstitialManager for tracking and
 * dismissal, and the view resizes its host dialog's window whenever layout runs.
 */
package com.pelnotra.tgsdklib.interstitial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnotra.tgsdklib.reward.TGADRewardConfig;
import com.pelnotra.tgsdklib.utils.DensityUtil;
import com.pelnotra.tgsdklib.utils.ScreenSize;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Is created by InterstitialManager.show() together with the Dialog it lives in, and sizes that
 * Dialog's window from onLayout.
 */
public class InterstitialView extends RelativeLayout {
    /**
     * Hold the right and bottom edges seen on the first layout pass, so later passes can fall back
     * to them.
     */
    private int originalWidth = 0;
    private int originalHeight = 0;
    private  View.OnClickListener closeClickListener;
    private  View.OnClickListener clickListener;

    private final Dialog dialog;

    /**
     * The click overlay when it covers only the bottom third, else null.
     */
    private View bottomThird;

    /**
     * Counts only up to 1, so the original size is captured on the first layout pass and never
     * overwritten.
     */
    int layoutCount = 0;

    public InterstitialView(Context context, Dialog dialog) {
        super(context);
        // Goes through the manager instead of the dialog field, so the manager's dismiss path runs
        // (close tracking and the adDidClosed callback).
        this.closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InterstitialManager.getInstance().dismissDialog();
            }
        };
        this.clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tracking and the webDidClick callback run before any intent is started, so a
                // click is reported even when nothing opens.
                InterstitialManager.getInstance().onWebClick();
                CreativeState creativeState = CreativeState.getInstance();
                JSONObject companion = creativeState.companion;
                if (companion != null) {
                    String clickThrough = "";
                    try {
                        clickThrough = companion.optString("appStoreClickThrough");
                        // The app-store link is used only when the config flag is set and the link
                        // is non-empty; otherwise the plain clickThrough is used.
                        if (TGADRewardConfig.getInstance().playedAppInstalled && !TextUtils.isEmpty(clickThrough)) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri
                                    .parse(clickThrough));
                            getContext().startActivity(intent);
                        } else {
                            clickThrough = companion.optString("clickThrough");
                            // clickThrough arrives URL-encoded and is decoded before parsing; the
                            // link opens only if the decoded text contains "http".
                            clickThrough = URLDecoder.decode(clickThrough, "UTF-8");
                            if (!TextUtils.isEmpty(clickThrough)) {
                                if (clickThrough.contains("http")) {
                                    Uri uri = Uri.parse(clickThrough);
                                    getContext().startActivity(new Intent("android.intent.action.VIEW", uri));
                                }
                            }
                        }

                    } catch (UnsupportedEncodingException e) {
                    } catch (Exception e) {

                    }
                }
            }
        };

        this.dialog = dialog;
        setupViews();
    }

    /**
     * Reads CreativeState.companion, so InterstitialManager.show() must set it first. For image
     * creatives, show() must also have put "imagePath" into the companion. Children are added in
     * z-order: creative first, then the click overlay, then the close button on top.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        AssetManager assetManager = getContext().getAssets();
        CreativeState creativeState = CreativeState.getInstance();
        JSONObject companion = creativeState.companion;
        if (creativeState.isImage) {
            try {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // If companion is null this throws, and the catch reports "ImageResource is null",
                // which also dismisses the dialog.
                String path = creativeState.companion.optString("imagePath");
                imageView.setImageURI(Uri.fromFile(new File(path)));
                LayoutParams lP = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                addView(imageView, lP);
            } catch (Exception e) {
                e.printStackTrace();
                InterstitialManager.getInstance().notifyDataError("ImageResource is null");
            }
        } else {
            WebView webView = new WebView(getContext());
            try {
                // Mixed-content mode exists only from Lollipop on, so the call is guarded by API
                // level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // Local file access is turned off in all three forms, while JavaScript, DOM
                // storage and the app cache stay enabled for the ad markup.
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                webView.getSettings().setBlockNetworkImage(false);
                webView.getSettings().setDomStorageEnabled(true);
            } catch (Exception e) {
                //null
            }

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
            });

            try {
                // 如果HTMLResource有值显示HTMLResource,为空显示StaticResource
                String htmlResource = companion.optString("HTMLResource");
                String staticResource = companion.optString("StaticResource");

                // Android's optString returns the text "null" for a JSON null, so that literal
                // counts as missing too and the view falls back to StaticResource.
                if (TextUtils.isEmpty(htmlResource) || "null".equals(htmlResource)) {
                    if (!TextUtils.isEmpty(staticResource)) {
                        // StaticResource is treated as inline HTML markup, not a URL. If both
                        // fields are empty, nothing is loaded and the WebView is still added.
                        webView.loadDataWithBaseURL(null, staticResource, "text/html", "utf-8", null);
                    }
                } else {
                    // HTMLResource arrives URL-encoded and is decoded into the address to load.
                    // Any failure here, including a null companion, reports "WebView loadurl
                    // error" and dismisses the dialog.
                    htmlResource = URLDecoder.decode(htmlResource, "UTF-8");
                    webView.loadUrl(htmlResource);
                }
                LayoutParams lP = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
                addView(webView, lP);
            } catch (Exception e) {
                InterstitialManager.getInstance().notifyDataError("WebView loadurl error");
            }
        }

        try {
            View activityView = new View(getContext());
            if (companion != null) {
                try {
                    // A touchArea of "3" limits the clickable overlay to a bottom-aligned strip
                    // whose height is a third of the view's height, set again on each measure
                    // (onMeasure). Any other value makes the whole ad clickable.
                    if ("3".equals(companion.optString("touchArea"))) {
                        RelativeLayout.LayoutParams friendLp;
                        friendLp = new LayoutParams(LayoutParams.MATCH_PARENT, getHeight() / 3);
                        friendLp.addRule(ALIGN_PARENT_BOTTOM);
                        addView(activityView, friendLp);
                        bottomThird = activityView;
                    } else {
                        LayoutParams lP = new LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        addView(activityView, lP);
                    }
                } catch (Exception e) {
                    LayoutParams lP = new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    addView(activityView, lP);
                }
            }
            // The overlay is added only when companion exists, but the listener is attached either
            // way.
            activityView.setOnClickListener(clickListener);

            // The close button is added after the overlay, so it sits above it and catches taps in
            // its own corner.
            Button closeBtn = new Button(getContext());
            InputStream cancelStream = assetManager.open("tg_close.png");
            Bitmap cancel = BitmapFactory.decodeStream(cancelStream);
            cancelStream.close();
            BitmapDrawable closeDrawable = new BitmapDrawable(getResources(), cancel);
            // setBackground exists only from Jelly Bean on; on older devices the button keeps its
            // default background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                closeBtn.setBackground(closeDrawable);
            }
            // The button is a 31 dp square, pinned to the top-right corner with 10 dp margins on
            // the right and top.
            LayoutParams closeButtonParams = new LayoutParams(DensityUtil.toPx(getContext(), 31),
                    DensityUtil.toPx(getContext(), 31));
            closeButtonParams.addRule(ALIGN_PARENT_RIGHT);
            closeButtonParams.rightMargin = DensityUtil.toPx(getContext(), 10);
            closeButtonParams.topMargin = DensityUtil.toPx(getContext(), 10);
            addView(closeBtn, closeButtonParams);
            closeBtn.setOnClickListener(closeClickListener);
        } catch (Exception e) {
            //null
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bottomThird != null) {
            bottomThird.getLayoutParams().height = MeasureSpec.getSize(heightMeasureSpec) / 3;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // the dialog is gone: a page creative stops and lets go of its WebView
        if (getChildAt(0) instanceof WebView) {
            ((WebView) getChildAt(0)).destroy();
        }
    }

    /**
     * Fits the dialog window to the screen on every layout pass. It uses the same scaling as
     * InterstitialManager.show(), so the window size stays consistent after orientation or size
     * changes.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        try {
            if (layoutCount == 0) {
                // r and b are the right and bottom edges relative to the parent. They are used as
                // width and height, which holds when the view starts at 0,0.
                originalWidth = r;
                originalHeight = b;
                layoutCount++;
            }
            ScreenSize screenSize = new ScreenSize(dialog.getContext());
            TGADUtil.warning("View width:  " + screenSize.getWidth() + "\nheight:  " + screenSize.getHeight());
            int screenWidth = screenSize.getWidth();
            int screenHeight = screenSize.getHeight();

            if (originalHeight != 0 && originalWidth != 0) {
                // The original size is restored only when both edges differ from it; a pass where
                // just one edge changed keeps the new values.
                if (originalWidth != r && originalHeight != b) {
                    r = originalWidth;
                    b = originalHeight;
                }
            }
            int insertWidth;
            int insertHeight;
            // Shrinks to fit while keeping the aspect ratio. For example, r=2160 and b=1920 on a
            // 1080x1920 screen give rates 2.0 and 1.0, so width wins: 1080 wide by 1920/2.0 = 960
            // high. A size already within the screen is kept as is.
            if (r >= screenWidth && b >= screenHeight) {
                float widthRate = (float)r / screenWidth;
                float heightRate = (float)b / screenHeight;
                if (widthRate >= heightRate) {
                    insertWidth = screenWidth;
                    insertHeight = (int)(b/widthRate);
                } else {
                    insertWidth = (int)(r/heightRate);
                    insertHeight = screenHeight;
                }
            } else if (r >= screenWidth) {
                float rate = (float)r / screenWidth;
                insertWidth = screenWidth;
                insertHeight = (int)(b/rate);
            } else if (b >= screenHeight) {
                float rate = (float)b / screenHeight;
                insertWidth = (int)(r/rate);
                insertHeight = screenHeight;
            } else {
                insertWidth = r;
                insertHeight = b;
            }
            TGADUtil.warning("onLayout: \nr:  " + insertWidth + "\nb:  " + insertHeight);
            // Writing the window size here triggers further layout passes, which the first-pass
            // capture above keeps stable.
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = insertWidth;
                lp.height = insertHeight;
                window.setAttributes(lp);
            }
        } catch (Exception e) {

        }

    }
}
