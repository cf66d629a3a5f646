/*
 * Runs the example host app under Robolectric (the host here), against the stand-in ad server
 * (sample ads and media on 443) and the stand-in ad-ID service. It does what the device and its
 * user do: it starts what the SDK asks for, plays the video to its end, and taps the ads and
 * their close buttons; then it prints the hits the server saw.
 * Run: mvn -B -Pexample test
 */
package com.pelnotra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnotra.tgsdklib.TGVideoActivity;
import com.pelnotra.tgsdklib.TGWebActivity;
import com.pelnotra.tgsdklib.interstitial.InterstitialView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdIdService;
import stubs.AdServer;
import stubs.Device;
import stubs.FileImageShadow;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = FileImageShadow.class)
public class ExampleHostRun {
    private static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

    /** Runs the looper for a while of real time, moving its clock on by the step each time. */
    private static void run(int millis, Duration step) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(443, ExampleActivity.APP_ID, new File(STUBS, "ads.json"), new File(STUBS, "media"))
                .start(new File(STUBS, "server.p12"));
        AdIdService.register(RuntimeEnvironment.getApplication(), "38400000-8cf0-11bd-b23e-10b96e40000d");
        Device.installBrowser(RuntimeEnvironment.getApplication());
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        run(3000, Duration.ofMillis(10));

        System.out.println("-- the video plays to its end; its page loads, is tapped and closed");
        TGVideoActivity video = Device.launchNext(app);
        Device.endPlayback(video);
        TGWebActivity web = Device.launchNext(video);
        WebView page = Device.find(web.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ((ViewGroup) page.getParent()).getChildAt(1).performClick();
        ((ViewGroup) page.getParent()).getChildAt(2).performClick();
        run(2000, Duration.ofMillis(10));

        System.out.println("-- the interstitial is tapped and closed");
        Dialog dialog = ShadowDialog.getLatestDialog();
        InterstitialView interstitial = Device.find(dialog.getWindow().getDecorView(), InterstitialView.class);
        interstitial.getChildAt(1).performClick();
        interstitial.getChildAt(2).performClick();
        run(2000, Duration.ofMillis(10));

        System.out.println("-- the banner is tapped, then turns over after its 30 seconds");
        Device.find(app.getWindow().getDecorView(), com.pelnotra.tgsdklib.banner.TGADBanner.class).getChildAt(0).performClick();
        run(1000, Duration.ofMillis(10));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        run(2000, Duration.ofMillis(10));

        System.out.println("-- hits the ad server saw:");
        for (String hit : server.hits()) {
            System.out.println("   " + hit);
        }
        server.stop();
    }
}
