/*
 * Checks FallbackRequester against the AdServer from StandIns.sampleServer. Each request test
 * builds a request with AdRequestBuilder and sends it to TGADConfig.bestSite. The listener only
 * stores results in two fields, and nothing waits, so preloadRequest must have called it by the
 * time it returns. setUp calls TGADSDK.initialize first, and tests that change appId or json on
 * the shared config do so after that call. The tracking test checks only the server's hit log.
 */
package com.pelnotra.tgsdklib.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelnotra.tgsdklib.AdRequestBuilder;
import com.pelnotra.tgsdklib.SdkReset;
import com.pelnotra.tgsdklib.StandIns;
import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FallbackRequesterTest {
    private AdServer server;
    private Activity activity;
    private JSONObject success;
    private String failure;
    /**
     * Keeps the last result of each kind. A test reads both fields, so the one left null shows
     * which path preloadRequest took.
     */
    private final TGADRequestListener listener = new TGADRequestListener() {
        @Override
        public void onPreloadSuccess(JSONObject data) {
            success = data;
        }

        @Override
        public void onPreloadFailure(String error) {
            failure = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        server = StandIns.sampleServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // initialize gets StandIns.APP_ID, and anErrorTextIsAFailure later overwrites appId, so
        // the overwritten id is what that request carries.
        TGADSDK.initialize(activity, StandIns.APP_ID, "tg-1");
    }

    /** The default endpoint, as the short initialize gives it. */
    private static String url() {
        // Read from the shared config at call time, after setUp's initialize has run.
        return TGADConfig.sharedInstance().bestSite;
    }

    @Test
    public void thePlainJsonRequestGetsTheAnswer() throws Exception {
        // Banner request for ad type "3" at 320 by 50. The assertions follow the call directly, so
        // success must already be set.
        new FallbackRequester().preloadRequest(url(), AdRequestBuilder.buildRequest(activity, "3", 320, 50), listener);
        assertNull(failure);
        assertEquals("banner-1", success.getJSONObject("ad").getString("adid"));
    }

    @Test
    public void anErrorTextIsAFailure() throws Exception {
        // Set after initialize, so the server sees this id and names it back; the whole failure
        // string is compared and success must stay null.
        TGADConfig.sharedInstance().appId = "不是这个应用";
        new FallbackRequester().preloadRequest(url(), AdRequestBuilder.buildRequest(activity, "0", 0, 0), listener);
        assertNull(success);
        assertEquals("unknown app id: 不是这个应用", failure);
    }

    @Test
    public void withoutJsonTheAnswerGoesThroughTheParser() throws Exception {
        // With json off, the built request asks for type xml, and the answer is still expected on
        // the listener as a JSON object holding three creatives.
        TGADConfig.sharedInstance().json = false;
        JSONObject request = AdRequestBuilder.buildRequest(activity, "1", 0, 0);
        assertEquals("xml", request.getString("type"));
        new FallbackRequester().preloadRequest(url(), request, listener);
        assertEquals(3, success.getJSONArray("creatives").length());
    }

    @Test
    public void aTrackingRequestReachesTheServer() throws Exception {
        // sendRequest takes no listener, so the only sign it ran is the path in server.hits(),
        // checked without any wait.
        new FallbackRequester().sendRequest("https://adxapi.example/track/fallback/start");
        assertTrue(server.hits().contains("GET /track/fallback/start"));
    }
}
