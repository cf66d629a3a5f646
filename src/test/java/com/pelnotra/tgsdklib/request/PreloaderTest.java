/*
 * Drives Preloader against the AdServer from StandIns. preload(adType) sends the request for that
 * type, and the answer reaches the listener as a JSON object or as a failure text. The callback
 * comes after preload returns, so each test polls with StandIns.waitFor(10, ...) until either slot
 * is set. Preloader.sendJson is checked as a one-way tracker: its URL must reach the server
 * unchanged. Its connection must also go back to the pool of the OkHttpClient held by
 * RequesterFactory's OkHttpRequester.
 */
package com.pelnotra.tgsdklib.request;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.pelnotra.tgsdklib.SdkReset;
import com.pelnotra.tgsdklib.StandIns;
import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.TGADSDK;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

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
public class PreloaderTest {
    private Activity activity;
    private AdServer server;
    /**
     * Single-element arrays hold the last result, so the listener writes and the Callable polls
     * read the same slot.
     */
    private final JSONObject[] success = new JSONObject[1];
    private final String[] failure = new String[1];
    private final TGADRequestListener listener = new TGADRequestListener() {
        @Override
        public void onPreloadSuccess(JSONObject data) {
            success[0] = data;
        }

        @Override
        public void onPreloadFailure(String error) {
            failure[0] = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        server = StandIns.sampleServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TGADSDK.initialize(activity, StandIns.APP_ID, "tg-1");
    }

    @Test
    public void encryptedRequestGetsTheDecryptedAnswer() throws Exception {
        // The poll ends on either outcome, so a failure shows up in the assertions below rather
        // than as a wait timeout.
        new Preloader(activity, listener).preload("1");
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return success[0] != null || failure[0] != null;
            }
        });
        assertEquals(null, failure[0]);
        // The success payload carries an empty error string next to three creatives; the first
        // creative's companion image is checked as the sample ads give it.
        assertEquals("", success[0].getString("error"));
        assertEquals(3, success[0].getJSONArray("creatives").length());
        assertEquals("https://adxapi.example/media/interstitial.png", success[0].getJSONArray("creatives")
                .getJSONObject(0).getJSONObject("companion").getString("ImageResource"));
    }

    @Test
    public void anEmptyAnswerIsAFailure() throws Exception {
        // Makes the answer for type "1" JSON null; Preloader must report that as this fixed
        // failure text, not as a success with no data.
        StandIns.useAds(activity, StandIns.sampleAds().put("1", JSONObject.NULL));
        new Preloader(activity, listener).preload("1");
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return success[0] != null || failure[0] != null;
            }
        });
        assertEquals("Preload request failed", failure[0]);
    }

    @Test
    public void aTrackerGoesAsItIsAndGivesBackItsConnection() throws Exception {
        // Takes the private client field by reflection to reach its ConnectionPool. evictAll
        // empties the pool, so any idle connection seen later comes from sendJson.
        Field field = OkHttpRequester.class.getDeclaredField("client");
        field.setAccessible(true);
        final ConnectionPool pool = ((OkHttpClient) field.get(RequesterFactory.getInstance())).connectionPool();
        pool.evictAll();
        // The query holds an escaped plus and a literal plus; the server must see both as written,
        // so sendJson may neither encode nor decode the URL.
        Preloader.sendJson("https://adxapi.example/track/q?a=1%2B2&b=x+y");
        StandIns.waitForHit(server, "GET /track/q?a=1%2B2&b=x+y");
        // OkHttp returns a connection to the pool as idle only once the response body has been
        // read or closed, so this wait shows sendJson released it.
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return pool.idleConnectionCount() > 0;
            }
        });
    }

    @Test
    public void wrongAppIdGetsTheServersError() throws Exception {
        // Set after initialize in setUp, so the request carries this id; the server's error text
        // reaches onPreloadFailure whole, and success stays null.
        TGADConfig.sharedInstance().appId = "not-this-app";
        new Preloader(activity, listener).preload("0");
        StandIns.waitFor(10, new Callable<Boolean>() {
            public Boolean call() {
                return success[0] != null || failure[0] != null;
            }
        });
        assertEquals(null, success[0]);
        assertEquals("unknown app id: not-this-app", failure[0]);
    }
}
