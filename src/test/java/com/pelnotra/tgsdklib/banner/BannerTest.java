/*
 * Drives the banner against the sample ad server. setUp resets the SDK singletons, takes the
 * port-443 server with its hits cleared, registers an advertising id and a browser on a fresh
 * activity, and initializes the SDK. load() puts a 320 by 50 banner with interval 30 into the
 * activity's content view and starts it; tests then wait on callbacks, on the private bannerList
 * queue read by reflection, or on the server's hit log. Tests that change the ads swap the
 * port-443 server for one on a temporary ads file, and tearDown puts the sample one back.
 */
package com.pelnotra.tgsdklib.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnotra.tgsdklib.Callbacks;
import com.pelnotra.tgsdklib.SdkReset;
import com.pelnotra.tgsdklib.StandIns;
import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.AdIdService;
import stubs.AdServer;
import stubs.Device;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BannerTest {
    private AdServer server;
    private Activity host;
    private TGADBanner banner;
    private final Callbacks callbacks = new Callbacks();

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        server = StandIns.sampleServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AdIdService.register(host.getApplication(), "aaid-7");
        Device.installBrowser(host);
        TGADSDK.initialize(host, StandIns.APP_ID, "tg-1");
    }

    @After
    public void tearDown() throws Exception {
        // Asking for the sample server stops any variant on port 443 and starts the sample again,
        // so later tests do not inherit changed ads.
        StandIns.sampleServer();
    }

    private void load() {
        // getInstance gives the shared banner; the interval of 30 pairs with the 30-second idles
        // below that expect the next banner.
        banner = TGADBanner.getInstance(host).setAdSize(320, 50).setBannerListener(callbacks).setInterval(30);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(banner);
        banner.loadAd();
    }

    private void waitForQueue(final int size) throws Exception {
        // The queue fills in the background, so its size is polled, failing after 10 seconds.
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return queue().size() >= size;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<BannerAd> queue() throws Exception {
        // The field is private; reflection returns the banner's own list, so later calls see its
        // current contents.
        Field field = TGADBanner.class.getDeclaredField("bannerList");
        field.setAccessible(true);
        return (List<BannerAd>) field.get(banner);
    }

    @Test
    public void loadShowTapAndRotate() throws Exception {
        load();
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return callbacks.has("onShow");
            }
        });
        // By the first onShow the SDK has read the advertising id registered in setUp.
        assertEquals("aaid-7", TGADSDK.sharedInstance().aaid);
        View first = banner.getChildAt(0);
        assertTrue(first instanceof ImageView);
        // The tap starts an activity whose data is the landing page URL.
        first.performClick();
        assertEquals("https://adxapi.example/landing/banner", shadowOf(host).getNextStartedActivity().getDataString());
        waitForQueue(1);

        // the app lets go of the shared banner; the one on screen still turns over
        banner.onDestory();
        // Idling 30 seconds of looper time runs the rotation: a queued banner replaces the first
        // rather than being added beside it, so there is still exactly one child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, banner.getChildCount());
        assertNotSame(first, banner.getChildAt(0));
        // Each shown banner sends one impression, so two impressions show the rotated banner was
        // displayed as well.
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(server.hits(), "GET /track/banner/impression") == 2;
            }
        });
        StandIns.waitForHit(server, "GET /track/banner/click", "GET /track/banner/download_start",
                "GET /track/banner/download_success");
        // onShow is counted for both banners, onClicked for the single tap.
        assertEquals(2, Collections.frequency(callbacks.calls(), "onShow"));
        assertEquals(1, Collections.frequency(callbacks.calls(), "onClicked"));
    }

    @Test
    public void anHtmlBannerGetsAClearOverlayThatTakesTheTap() throws Exception {
        // The image creative of ad type 3 is swapped for an html one, so the answer carries
        // markup.
        JSONObject ads = StandIns.sampleAds();
        JSONObject ad = ads.getJSONObject("3").getJSONObject("ad");
        ad.getJSONObject("creatives").remove("image");
        ad.getJSONObject("creatives").put("html", new JSONObject().put("source", "<p>Sample HTML banner</p>"));
        StandIns.serverWith(443, ads);
        load();
        // a banner as TGADBanner makes one from the answer, kept here to finish its page
        Field listener = TGADBanner.class.getDeclaredField("onImageLoadListener");
        // The private listener is attached so this BannerAd reports back to the banner as one it
        // made itself would.
        listener.setAccessible(true);
        BannerAd html = new BannerAd(banner);
        html.setLoadListener((BannerAd.BannerLoadListener) listener.get(banner));
        // The {server} placeholder is filled in here because this answer never passes through the
        // server.
        html.loadFromJson(host, new JSONObject().put("ad", new JSONObject(ad.toString().replace("{server}", "https://adxapi.example"))));
        WebView page = (WebView) html.adView;
        assertEquals("<p>Sample HTML banner</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // Finishing the page by hand is what has to place the page into the banner.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);

        assertEquals(page, banner.getChildAt(0));
        // A transparent overlay sits above the page and takes the tap, which counts as a banner
        // click.
        View overlay = banner.getChildAt(1);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) overlay.getBackground()).getColor());
        overlay.performClick();
        assertEquals(1, Collections.frequency(callbacks.calls(), "onClicked"));
    }

    @Test
    public void expiredBannersAreDroppedFromTheQueueAndTheShownOneStays() throws Exception {
        JSONObject ads = StandIns.sampleAds();
        // A short expiration_time lets queued banners lapse within the 30-second idle below, as
        // the test expects.
        ads.getJSONObject("3").getJSONObject("ad").put("expiration_time", 1000);
        StandIns.serverWith(443, ads);
        load();
        waitForQueue(1);
        // no more banners come
        TGADConfig.sharedInstance().appId = "not-this-app";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After the idle the expired queued banners have been dropped.
        assertTrue(queue().isEmpty());
        View shown = banner.getChildAt(0);
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return callbacks.has("onBannerLoadFailed:unknown app id: not-this-app");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // With nothing to rotate to, the shown banner stays put, the same view and the only child.
        assertSame(shown, banner.getChildAt(0));
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void anImageTheServerLacksShowsNoBanner() throws Exception {
        JSONObject ads = StandIns.sampleAds();
        // The image URL names a file the server does not have.
        ads.getJSONObject("3").getJSONObject("ad").getJSONObject("creatives").getJSONObject("image")
                .getJSONObject("master").put("url", "{server}/media/missing.png");
        AdServer variant = StandIns.serverWith(443, ads);
        load();
        // Once the download has started, settle waits for the looper and servers to go quiet; null
        // skips the executor check.
        StandIns.waitForHit(variant, "GET /track/banner/download_start");
        StandIns.settle(null);
        assertFalse(callbacks.has("onShow"));
        assertEquals(0, banner.getChildCount());
        // download_start without download_success: the failed download shows no banner and reports
        // no success.
        assertFalse(StandIns.hasHit(variant.hits(), "GET /track/banner/download_success"));
    }

    @Test
    public void aBannerMadeByTheAppLoadsAndShows() throws Exception {
        // A banner built with new rather than getInstance must load and show the same way.
        banner = new TGADBanner(host).setAdSize(320, 50).setBannerListener(callbacks).setInterval(30);
        ((FrameLayout) host.findViewById(android.R.id.content)).addView(banner);
        banner.loadAd();
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return callbacks.has("onShow");
            }
        });
        assertTrue(banner.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void aFailedRequestCallsOnBannerLoadFailed() throws Exception {
        // With an unknown app id, the only callback is the load failure carrying the server's
        // message.
        TGADConfig.sharedInstance().appId = "not-this-app";
        load();
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return !callbacks.calls().isEmpty();
            }
        });
        assertEquals(Collections.singletonList("onBannerLoadFailed:unknown app id: not-this-app"), callbacks.calls());
    }
}
