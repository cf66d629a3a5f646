/*
 * Tests VideoPlayer's playback polling while Robolectric's main looper is paused. setUp attaches a
 * player to a FrameLayout in an activity, records onCompleted and onError into heard, and starts a
 * path. The player checks its position through a Handler on the main looper, and idleFor moves the
 * clock so each test controls when those checks run. Completion must follow the position, and
 * detaching the view must stop the checks.
 */
package com.pelnotra.tgsdklib.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private FrameLayout layout;
    private VideoPlayer player;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        player = new VideoPlayer(activity);
        layout.addView(player);
        player.setVideoplayerListener(new PlaybackListener() {
            public void onCompleted() { heard.add("completed"); }
            public void onProgress(int progress, int total) { }
            public void onError(String error) { heard.add("error"); }
        });
        player.playVideo("/data/video.mp4");
    }

    @Test
    public void theEndComesWhenThePlaybackGetsThereNotWhenItsTimeIsUp() {
        // Only the duration, 10000 ms, is set, and the position stays 0. heard staying empty after
        // 12 s shows completion is not timed from the length.
        shadowOf(player).setDuration(10000);
        player.resumePlayback(0);
        // held at the start, as while buffering, for longer than the video lasts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(0, heard.size());
        // Seeking to 9990, 10 ms short of the 10000 duration, must be enough for a check within
        // 100 ms to report completed exactly once.
        player.seekTo(9990);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, heard.size());
        assertEquals("completed", heard.get(0));
    }

    @Test
    public void aRemovedPlayerStopsAskingForItsProgress() throws Exception {
        // the duration is not known yet: the player keeps asking
        player.resumePlayback(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Removing the view must clear the handler's pending what-0 messages; otherwise polling
        // keeps running for a player that is off screen.
        layout.removeView(player);
        Field field = VideoPlayer.class.getDeclaredField("handler");
        field.setAccessible(true);
        assertFalse(((Handler) field.get(player)).hasMessages(0));
    }
}
