/*
 * Stand-in for what a device does and Robolectric does not: it starts the activity that another
 * activity asked for, has a browser installed, and ends a video's playback (Robolectric's VideoView plays nothing), through
 * the player's own end message, as VideoPlayer posts it when the video has played to its end.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelnotra.tgsdklib.video.VideoPlayer;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

public final class Device {

    /** Starts the activity that the given one asked for last, or gives null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launchNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Installs a browser: an app that opens http and https links. */
    public static void installBrowser(Context context) throws Exception {
        ComponentName browser = new ComponentName("example.browser", "example.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, links);
    }

    /** Plays the activity's video to its end. */
    public static void endPlayback(Activity activity) throws Exception {
        VideoPlayer player = find(activity.getWindow().getDecorView(), VideoPlayer.class);
        Field handler = VideoPlayer.class.getDeclaredField("handler");
        handler.setAccessible(true);
        ((Handler) handler.get(player)).sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
