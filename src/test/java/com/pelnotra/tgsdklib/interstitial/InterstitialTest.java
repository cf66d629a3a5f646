/*
 * Runs interstitials against the sample ad server with FileImageShadow in place; each test resets
 * the SDK, takes the port-443 server and initializes the SDK on a fresh activity. preload() asks
 * for an interstitial and polls couldShowInterstitialAD until it is true; show() shows it, idles
 * the looper, takes the latest dialog and finds its InterstitialView. Inside that view the tests
 * treat child 0 as the creative, child 1 as the tap overlay and child 2 as the close button. Tests
 * with changed ads call StandIns.useAds, which resets again and points the SDK at a server on
 * 8444.
 */
package com.pelnotra.tgsdklib.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.pelnotra.tgsdklib.Callbacks;
import com.pelnotra.tgsdklib.SdkReset;
import com.pelnotra.tgsdklib.StandIns;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.utils.ScreenSize;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServer;
import stubs.Device;
import stubs.FileImageShadow;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = FileImageShadow.class)
public class InterstitialTest {
    private AdServer server;
    private Activity host;
    private final Callbacks callbacks = new Callbacks();

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        server = StandIns.sampleServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        TGADSDK.initialize(host, StandIns.APP_ID, "tg-1");
    }

    private void preload() throws Exception {
        TGADSDK.sharedInstance().preloadInterstitial(host, callbacks);
        waitUntilReady();
    }

    private void waitUntilReady() throws Exception {
        StandIns.waitFor(20, new Callable<Boolean>() {
            public Boolean call() {
                return TGADSDK.sharedInstance().couldShowInterstitialAD(host);
            }
        });
    }

    /** Shows the ad, lays its dialog out and gives its InterstitialView. */
    private InterstitialView show() {
        TGADSDK.sharedInstance().showInterstitialAD(host);
        // Idling lets the dialog show and lay out, which the size checks rely on.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return Device.find(dialog.getWindow().getDecorView(), InterstitialView.class);
    }

    @Test
    public void preloadShowTapAndClose() throws Exception {
        preload();
        List<String> calls = callbacks.calls();
        // Only the first three calls and the last are pinned, so any number of calls may come
        // between them.
        assertEquals(Arrays.asList("preloadSuccess", "adWillLoad", "adIsLoading"), calls.subList(0, 3));
        assertEquals("adDidLoad", calls.get(calls.size() - 1));
        // CreativeState keeps the path the image was saved to.
        assertTrue(CreativeState.getInstance().downloadPath.endsWith("TGInterstitial_1.png"));

        InterstitialView view = show();
        assertTrue(view.getChildAt(0) instanceof ImageView);
        // Child 1 lies over the image; tapping it opens the landing page.
        view.getChildAt(1).performClick();
        assertEquals("https://adxapi.example/landing/interstitial", shadowOf(host).getNextStartedActivity().getDataString());
        ((Button) view.getChildAt(2)).performClick();
        // The close button dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The start, click and close trackers go out in the background, so the hits are waited
        // for.
        StandIns.waitForHit(server, "GET /track/interstitial/start", "GET /track/interstitial/click",
                "GET /track/interstitial/close");
        assertTrue(callbacks.calls().containsAll(Arrays.asList("adWillShow", "webDidClick", "adDidClosed")));
    }

    @Test
    public void theNextCreativesAreAPageWithItsBottomThirdToTouchThenTheMarkup() throws Exception {
        // Closing and waiting for readiness again moves on to the next creative in the sample
        // answer: a page, then markup.
        preload();
        ((Button) show().getChildAt(2)).performClick();
        waitUntilReady();

        InterstitialView view = show();
        WebView page = (WebView) view.getChildAt(0);
        // The page creative is loaded by URL, not as data.
        assertEquals("https://adxapi.example/media/page.html", shadowOf(page).getLastLoadedUrl());
        View overlay = view.getChildAt(1);
        // Layout must have given a height first; for a view 900 high the overlay is 300 high with
        // its bottom at 900, the lower third.
        assertTrue(view.getHeight() > 0);
        assertEquals(view.getHeight() / 3, overlay.getHeight());
        assertEquals(view.getHeight(), overlay.getBottom());
        ((Button) view.getChildAt(2)).performClick();
        waitUntilReady();

        // The markup creative is loaded as data with a base URL.
        WebView markup = (WebView) show().getChildAt(0);
        assertTrue(shadowOf(markup).getLastLoadDataWithBaseURL().data.contains("Sample markup ad"));
    }

    @Test
    public void aCreativeLargerThanTheScreenIsShrunkToFit() throws Exception {
        JSONObject ads = StandIns.sampleAds();
        // The second creative's companion is made twice the screen wide and one screen high, and
        // the first creative is removed so this one is served.
        JSONObject companion = ads.getJSONObject("1").getJSONArray("creatives").getJSONObject(1).getJSONObject("companion");
        ScreenSize screen = new ScreenSize(host);
        companion.put("width", screen.getWidth() * 2).put("height", screen.getHeight());
        ads.getJSONObject("1").getJSONArray("creatives").remove(0);
        StandIns.useAds(host, ads);
        preload();
        show();
        WindowManager.LayoutParams size = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        // Both sides scale by the same factor: on a 1080 by 1920 screen, 2160 by 1920 becomes 1080
        // by 960.
        assertEquals(screen.getWidth(), size.width);
        assertEquals(screen.getHeight() / 2, size.height);
    }

    @Test
    public void showBeforeReadyIsADataError() throws Exception {
        // Showing straight after preload, before anything has loaded, reports one data error and
        // nothing else.
        TGADSDK.sharedInstance().preloadInterstitial(host, callbacks);
        TGADSDK.sharedInstance().showInterstitialAD(host);
        assertEquals(Arrays.asList("dataError:Could show return false"), callbacks.calls());
    }

    @Test
    public void anErrorAnswerIsRetriedThenReportedAndALaterPreloadAsksAgain() throws Exception {
        JSONObject ads = StandIns.sampleAds();
        // Without an entry for type 1 the server answers with an error.
        ads.remove("1");
        StandIns.useAds(host, ads);
        TGADSDK.sharedInstance().preloadInterstitial(host, callbacks);
        // Each 10 ms poll moves the looper clock on 11 minutes, so the retry delays pass quickly
        // before the error is reported.
        StandIns.waitFor(60, Duration.ofMinutes(11), new Callable<Boolean>() {
            public Boolean call() {
                return callbacks.has("dataError:no ad for adtype 1");
            }
        });
        // A new preload after the report asks the server again and gets the same error a second
        // time.
        TGADSDK.sharedInstance().preloadInterstitial(host, callbacks);
        StandIns.waitFor(20, new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(callbacks.calls(), "dataError:no ad for adtype 1") == 2;
            }
        });
    }

    @Test
    public void aFailedImageDownloadGoesThroughTheRetries() throws Exception {
        JSONObject ads = StandIns.sampleAds();
        // The first creative's image URL names a missing file.
        ads.getJSONObject("1").getJSONArray("creatives").getJSONObject(0).getJSONObject("companion")
                .put("ImageResource", "{server}/media/missing.png");
        StandIns.useAds(host, ads);
        TGADSDK.sharedInstance().preloadInterstitial(host, callbacks);
        // Three adWillLoad calls mean three attempts; no adDidLoad follows, and the ad cannot be
        // shown.
        StandIns.waitFor(60, Duration.ofMinutes(11), new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(callbacks.calls(), "adWillLoad") == 3;
            }
        });
        assertFalse(callbacks.has("adDidLoad"));
        assertFalse(TGADSDK.sharedInstance().couldShowInterstitialAD(host));
    }
}
