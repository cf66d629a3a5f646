/*
 * Exercises the rewarded video flow through TGADSDK under Robolectric. preloadVideoAD fetches an
 * ad from the AdServer and keeps its creative as a file, and couldShowVideoAD turns true once it
 * can be shown. showVideoAD starts TGVideoActivity, which, when the ad has a companion, hands over
 * to TGWebActivity after playback. Callbacks logs each SDK callback as a string in order, and
 * server.hits() logs each tracking GET, so the tests assert on both lists. Tests that change the
 * ads install them with StandIns.useAds before preloading, and private views of TGVideoActivity
 * are read by reflection.
 */
package com.pelnotra.tgsdklib.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnotra.tgsdklib.Callbacks;
import com.pelnotra.tgsdklib.SdkReset;
import com.pelnotra.tgsdklib.StandIns;
import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.TGVideoActivity;
import com.pelnotra.tgsdklib.TGWebActivity;
import com.pelnotra.tgsdklib.video.VideoPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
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
    /**
     * One recorder per test whose calls() keeps growing across preloads, which the expiry and
     * retry tests rely on when they count entries.
     */
    private final Callbacks callbacks = new Callbacks();

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        server = StandIns.sampleServer();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered before initialize; the first test checks that this id ends up in
        // TGADSDK.aaid. Consent "1" is then set before any preload.
        AdIdService.register(host.getApplication(), "aaid-42");
        TGADSDK.initialize(host, StandIns.APP_ID, "tg-1");
        TGADSDK.sharedInstance().setUserGDPRConsentStatus("1");
    }

    /**
     * Polls couldShowVideoAD for up to 20. A preload that never becomes showable ends in the
     * wait's timeout rather than in an assertion.
     */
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
        // An exact compare, so exactly these three callbacks, in this order, must come before
        // showing.
        assertEquals(Arrays.asList("preloadSuccess", "adWillLoad", "adDidLoad"), callbacks.calls());
        assertTrue(new File(TGADRewardConfig.getInstance().currentADPath).getName().startsWith("TGVideoAD_"));

        TGADSDK.sharedInstance().showVideoAD(host);
        TGVideoActivity video = Device.launchNext(host);
        assertNotNull(video);
        // After playback ends, the companion's loadBegin tracker is awaited before isFinishing is
        // checked.
        Device.endPlayback(video);
        StandIns.waitForHit(server, "GET /track/companion/loadBegin");
        assertTrue(video.isFinishing());

        TGWebActivity web = Device.launchNext(video);
        // The page loads the companion's page URL. onPageFinished is called by hand because the
        // test must invoke the WebViewClient itself.
        WebView page = Device.find(web.getWindow().getDecorView(), WebView.class);
        assertEquals("https://adxapi.example/media/page.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // The controls sit by index in the WebView's parent: 1 opens the landing page, 3 starts
        // TGVideoActivity again with extra replay=yes, and 2 closes. Reordering that layout breaks
        // these clicks.
        ViewGroup layout = (ViewGroup) page.getParent();
        layout.getChildAt(1).performClick();
        Intent opened = shadowOf(web).getNextStartedActivity();
        assertEquals("https://adxapi.example/landing/companion", opened.getDataString());
        layout.getChildAt(3).performClick();
        Intent replay = shadowOf(web).getNextStartedActivity();
        assertEquals(TGVideoActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals("yes", replay.getStringExtra("replay"));
        layout.getChildAt(2).performClick();
        assertTrue(web.isFinishing());

        // waitForHit waits until every tracker listed here has reached the server, covering the
        // video and then the companion stages.
        StandIns.waitForHit(server, "GET /track/video/loadBegin", "GET /track/video/loadSuccess", "GET /track/video/start",
                "GET /track/video/midpoint", "GET /track/video/complete", "GET /track/companion/start",
                "GET /track/companion/loadBegin", "GET /track/companion/loadSuccess", "GET /track/companion/click",
                "GET /track/companion/close");
        // containsAll rather than an exact list, because other callbacks fired during the show may
        // sit between these.
        assertTrue(callbacks.calls().containsAll(Arrays.asList("adWillShow", "adVideoCompleted", "webDidClick", "adDidClosed")));
    }

    /**
     * getDeclaredField sees only fields declared on the object's own class, so a field moved to a
     * superclass or renamed throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void withoutCompanionTheCallToActionOpensAndCloseCancels() throws Exception {
        JSONObject ads = StandIns.sampleAds();
        // Without a companion on the first creative of type "0", the end of playback shows
        // controls in place and starts no second activity.
        ads.getJSONObject("0").getJSONArray("creatives").getJSONObject(0).remove("companion");
        // useAds returns the server now serving these ads, and its hits receive this test's
        // trackers, not those of the setUp server.
        AdServer variant = StandIns.useAds(host, ads);
        preload();
        TGADSDK.sharedInstance().showVideoAD(host);
        TGVideoActivity video = Device.launchNext(host);
        Button close = (Button) field(video, "closeButton");
        Button cta = (Button) field(video, "ctaButton");
        // Close is hidden during playback. Close and the call-to-action both appear only once
        // playback ends, and nothing further is launched.
        assertEquals(View.GONE, close.getVisibility());
        Device.endPlayback(video);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, cta.getVisibility());
        assertNull(Device.launchNext(video));

        cta.performClick();
        // The landing address comes from the variant ads, on a different port from the setUp
        // server.
        assertEquals("https://adxapi.example:8444/landing/video", shadowOf(video).getNextStartedActivity().getDataString());
        close.performClick();
        assertTrue(video.isFinishing());
        // Closing after completion sends the cancel tracker, and the call-to-action click sends
        // the click tracker.
        StandIns.waitForHit(variant, "GET /track/video/cancel", "GET /track/video/click");
        assertTrue(callbacks.calls().containsAll(Arrays.asList("adVideoCompleted", "videoDidClick", "adDidClosed")));
    }

    @Test
    public void theViewersCommentJoinsTheComments() throws Exception {
        preload();
        TGADSDK.sharedInstance().showVideoAD(host);
        TGVideoActivity video = Device.launchNext(host);
        // Visible from the start. A click opens a PopupWindow of choices, and picking the first
        // appends it as the third entry of the current linear's danmakuResource, after the ad's
        // two, with an s field added.
        Button comment = (Button) field(video, "danmuButton");
        assertEquals(View.VISIBLE, comment.getVisibility());
        comment.performClick();
        PopupWindow popup = shadowOf(host.getApplication()).getLatestPopupWindow();
        TextView pick = (TextView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        pick.performClick();

        JSONArray comments = TGADRewardConfig.getInstance().currentLinear.getJSONArray("danmakuResource");
        assertEquals(3, comments.length());
        assertEquals(pick.getText().toString(), comments.getJSONObject(2).getString("m"));
        assertTrue(comments.getJSONObject(2).has("s"));
    }

    @Test
    public void theMuteButtonFollowsTheMusicVolume() throws Exception {
        preload();
        TGADSDK.sharedInstance().showVideoAD(host);
        TGVideoActivity video = Device.launchNext(host);
        AudioManager audio = (AudioManager) video.getSystemService(Context.AUDIO_SERVICE);
        // Starting from volume 5, mute drops the music stream to 0 and sets muted. Unmute sets the
        // volume to 1 rather than back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ImageView mute = (ImageView) field(video, "muteButton");
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(true, field(video, "muted"));
        mute.performClick();
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(false, field(video, "muted"));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The volume is zeroed outside the button, then the change broadcast is sent. Idling the
        // main looper delivers it, and the activity must then mark itself muted.
        video.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, field(video, "muted"));
    }

    @Test
    public void showBeforeReadyIsADataError() throws Exception {
        // Showing straight after preloadVideoAD, before the ad is ready, yields only this data
        // error and starts no activity; by the exact compare, no load callback has fired yet
        // either.
        TGADSDK.sharedInstance().preloadVideoAD(host, callbacks);
        TGADSDK.sharedInstance().showVideoAD(host);
        assertEquals(Arrays.asList("dataError:Could show return false"), callbacks.calls());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void anExpiredCreativeIsNotShownAndIsRequestedAgain() throws Exception {
        JSONObject ads = StandIns.sampleAds();
        // With this expirationTime the creative still loads and adDidLoad fires, but showVideoAD
        // refuses it, and a second adWillLoad follows as a new request.
        ads.getJSONObject("0").getJSONArray("creatives").getJSONObject(0).put("expirationTime", "1000");
        StandIns.useAds(host, ads);
        TGADSDK.sharedInstance().preloadVideoAD(host, callbacks);
        StandIns.waitFor(20, new Callable<Boolean>() {
            public Boolean call() {
                return callbacks.has("adDidLoad");
            }
        });
        TGADSDK.sharedInstance().showVideoAD(host);
        assertTrue(callbacks.has("dataError:Could show return false"));
        assertNull(shadowOf(host).getNextStartedActivity());
        StandIns.waitFor(20, new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(callbacks.calls(), "adWillLoad") == 2;
            }
        });
    }

    @Test
    public void anErrorAnswerIsRetriedThenReported() throws Exception {
        JSONObject ads = StandIns.sampleAds();
        // With type "0" gone the server has no ad to give. The exact list below shows retries
        // report nothing until the single final dataError.
        ads.remove("0");
        StandIns.useAds(host, ads);
        TGADSDK.sharedInstance().preloadVideoAD(host, callbacks);
        // Besides its limit of 60, this wait is given an eleven-minute Duration, unlike the other
        // waits.
        StandIns.waitFor(60, Duration.ofMinutes(11), new Callable<Boolean>() {
            public Boolean call() {
                return !callbacks.calls().isEmpty();
            }
        });
        assertEquals(Arrays.asList("dataError:no ad for adtype 0"), callbacks.calls());

        // a later preload asks the server again
        TGADSDK.sharedInstance().preloadVideoAD(host, callbacks);
        StandIns.waitFor(20, new Callable<Boolean>() {
            public Boolean call() {
                return callbacks.calls().size() == 2;
            }
        });
        assertEquals("dataError:no ad for adtype 0", callbacks.calls().get(1));
    }

    @Test
    public void theSecondCreativeComesNextThoughAskedForWhileItDownloads() throws Exception {
        preload();
        TGADSDK.sharedInstance().showVideoAD(host);
        assertNotNull(Device.launchNext(host));
        // While the first ad is showing, couldShowVideoAD is false, and the next preload() waits
        // for it to turn true again.
        assertFalse(TGADSDK.sharedInstance().couldShowVideoAD(host));
        preload();
        // the second creative came, and nothing else was fetched meanwhile
        assertEquals(1, Collections.frequency(server.hits(), "GET /track/video/loadBegin"));
        TGADSDK.sharedInstance().showVideoAD(host);
        assertNotNull(Device.launchNext(host));
        // The second show plays the second creative, known by its own start tracker.
        StandIns.waitForHit(server, "GET /track/video2/start");
    }

    @Test
    public void aDownloadThatNoAppOpensLeavesThePageOpen() throws Exception {
        // Sets the companion directly and starts TGWebActivity with playtype reward, so no preload
        // is needed.
        TGADRewardConfig.getInstance().currentCompanion = new JSONObject().put("HTMLResource", "https://adxapi.example/media/page.html");
        TGWebActivity web = Robolectric.buildActivity(TGWebActivity.class,
                new Intent(host, TGWebActivity.class).putExtra("playtype", "reward")).setup().get();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The blob download therefore finds no handler, and the page must stay open anyway.
        shadowOf(host.getApplication()).checkActivities(true);
        WebView page = Device.find(web.getWindow().getDecorView(), WebView.class);
        shadowOf(page).getDownloadListener().onDownloadStart("blob:https://adxapi.example/1", "", "", "video/mp4", 0);
        assertFalse(web.isFinishing());
    }

    @Test
    public void aPlayerErrorSendsFailAndCallsAdError() throws Exception {
        preload();
        TGADSDK.sharedInstance().showVideoAD(host);
        TGVideoActivity video = Device.launchNext(host);
        VideoPlayer player = Device.find(video.getWindow().getDecorView(), VideoPlayer.class);
        // An IO error through the player's error listener must report adError with this text,
        // finish the activity and send the fail tracker.
        shadowOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(callbacks.has("adError:Ad resource is null"));
        assertTrue(video.isFinishing());
        StandIns.waitForHit(server, "GET /track/video/fail");
    }
}
