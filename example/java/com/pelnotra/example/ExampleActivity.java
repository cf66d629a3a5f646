/*
 * The example host app: it starts the SDK, sets the consent flags, preloads the reward video and
 * the interstitial and shows each once it is ready (the interstitial after the video closes),
 * and loads a banner into its layout. Every callback is printed.
 */
package com.pelnotra.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnotra.tgsdklib.TGADBannerListener;
import com.pelnotra.tgsdklib.TGADInterstitialListener;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGADSDKListener;
import com.pelnotra.tgsdklib.banner.TGADBanner;

public class ExampleActivity extends Activity {
    /**
     * Public so ExampleHostRun starts its AdServer with the same id; that server answers an error
     * to a request whose app id differs.
     */
    public static final String APP_ID = "sample-app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        setContentView(layout);

        TGADSDK.initialize(this, APP_ID, "tg-example");
        TGADSDK.sharedInstance().setUserGDPRConsentStatus("1");
        TGADSDK.sharedInstance().setIsAgeRestrictedUser("0");
        // Each ad gets its own Printer, whose tag heads every printed line and is what adDidLoad
        // and adDidClosed test, so only the video printer shows anything.
        TGADSDK.sharedInstance().preloadVideoAD(this, new Printer("video"));
        TGADSDK.sharedInstance().preloadInterstitial(this, new Printer("interstitial"));

        // The 30 here is the interval that ExampleHostRun waits out on the looper clock before it
        // expects the banner to turn over.
        TGADBanner banner = TGADBanner.getInstance(this).setAdSize(320, 50).setBannerListener(new Printer("banner")).setInterval(30);
        // Full width, 150 pixels tall, pinned to the bottom of the frame.
        layout.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150, Gravity.BOTTOM));
        banner.loadAd();
    }

    private class Printer implements TGADSDKListener, TGADInterstitialListener, TGADBannerListener {
        private final String ad;
        /**
         * Set on the first video load, so a later adDidLoad on this printer shows nothing more.
         */
        private boolean shown = false;

        Printer(String ad) {
            this.ad = ad;
        }

        private void print(String callback) {
            System.out.println("[" + ad + "] " + callback);
        }

        public void preloadSuccess() { print("preloadSuccess"); }
        /**
         * Rounded to a whole number, so a progress of 42.6 prints as 43%.
         */
        public void adIsLoading(double progress) { print("adIsLoading " + Math.round(progress) + "%"); }
        public void adWillShow() { print("adWillShow"); }
        public void videoDidClick() { print("videoDidClick"); }
        public void adVideoCompleted() { print("adVideoCompleted"); }
        public void adWillLoad() { print("adWillLoad"); }
        public void dataError(String error) { print("dataError " + error); }
        public void adError(String error) { print("adError " + error); }
        public void webDidClick() { print("webDidClick"); }
        public void onShow() { print("onShow"); }
        public void onClicked() { print("onClicked"); }
        public void onBannerLoadFailed(String error) { print("onBannerLoadFailed " + error); }
        public void onClose() { print("onClose"); }

        public void adDidLoad() {
            print("adDidLoad");
            if ("video".equals(ad) && !shown) {
                shown = true;
                // the SDK records the loaded file after this callback returns
                getWindow().getDecorView().post(new Runnable() {
                    public void run() {
                        // ExampleActivity.this is needed because inside the Runnable, this is the
                        // Runnable and not the activity.
                        TGADSDK.sharedInstance().showVideoAD(ExampleActivity.this);
                    }
                });
            }
        }

        public void adDidClosed() {
            print("adDidClosed");
            if ("video".equals(ad)) {
                // The interstitial preloaded in onCreate is shown only from the video printer's
                // close, so closing the interstitial itself shows nothing further.
                TGADSDK.sharedInstance().showInterstitialAD(ExampleActivity.this);
            }
        }
    }
}
