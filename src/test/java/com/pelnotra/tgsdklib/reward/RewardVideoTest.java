package com.pelnotra.tgsdklib.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnotra.tgsdklib.Callbacks;
import com.pelnotra.tgsdklib.SdkReset;
import com.pelnotra.tgsdklib.StandIns;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGVideoActivity;
import com.pelnotra.tgsdklib.TGWebActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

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
public class RewardVideoTest {
    private AdServer server;
    private Activity host;
    private final Callbacks callbacks = new Callbacks();

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        server = StandIns.sampleServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AdIdService.register(host.getApplication(), "aaid-42");
        TGADSDK.initialize(host, StandIns.APP_ID, "tg-1");
        TGADSDK.sharedInstance().setUserGDPRConsentStatus("1");
    }

    private void preload() throws Exception {
        TGADSDK.sharedInstance().preloadVideoAD(host, callbacks);
        StandIns.waitFor(20, new Callable<Boolean>() {
            public Boolean call() {
                return TGADSDK.sharedInstance().couldShowVideoAD(host);
            }
        });
    }

    @Test
    public void preloadShowCompleteCompanionAndClose() throws Exception {
        preload();
        assertEquals("aaid-42", TGADSDK.sharedInstance().aaid);
        assertEquals(Arrays.asList("preloadSuccess", "adWillLoad", "adDidLoad"), callbacks.calls());
        assertTrue(new File(TGADRewardConfig.getInstance().currentADPath).getName().startsWith("TGVideoAD_"));

        TGADSDK.sharedInstance().showVideoAD(host);
        TGVideoActivity video = Device.launchNext(host);
        assertNotNull(video);
        Device.endPlayback(video);
        StandIns.waitForHit(server, "GET /track/companion/loadBegin");
        assertTrue(video.isFinishing());

        TGWebActivity web = Device.launchNext(video);
        WebView page = Device.find(web.getWindow().getDecorView(), WebView.class);
        assertEquals("https://adxapi.example/media/page.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ViewGroup layout = (ViewGroup) page.getParent();
        layout.getChildAt(1).performClick();
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals("https://adxapi.example/landing/companion", opened.getDataString());
        layout.getChildAt(2).performClick();
        assertTrue(web.isFinishing());

        StandIns.waitForHit(server, "GET /track/companion/close");
        List<String> hits = server.hits();
        for (String event : new String[]{"video/loadBegin", "video/loadSuccess", "video/start", "video/midpoint",
                "video/complete", "companion/start", "companion/loadBegin", "companion/loadSuccess",
                "companion/click", "companion/close"}) {
            assertTrue(event + " in " + hits, StandIns.hasHit(hits, "GET /track/" + event));
        }
        assertTrue(callbacks.calls().containsAll(Arrays.asList("adWillShow", "adVideoCompleted", "webDidClick", "adDidClosed")));
    }
}
