/*
 * Tests DanmuView, which moves comments across itself. setData takes a JSONArray of m and p
 * entries, and each p's fifth field (300, 1200 here) matches when that comment appears as a
 * TextView child; each child is removed again after it has crossed. Time moves only by idling
 * Robolectric's main looper, and watch() logs children added and removed. The viewer's own
 * comments go through showAddDanmu's PopupWindow of choices or addItem, and each reaches
 * OnDanmuAddListener as JSON text.
 */
package com.pelnotra.tgsdklib.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DanmuViewTest {
    private Activity activity;
    private DanmuView view;
    private Button button;
    private final List<String> added = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        view = new DanmuView(activity);
        button = new Button(activity);
        button.setText("弹");
        layout.addView(view);
        layout.addView(button);
        activity.setContentView(layout);
        // Runs the pending layout before the tests start, so the view in the FrameLayout is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        view.setOnDanmuAddListener(new DanmuView.OnDanmuAddListener() {
            @Override
            public void onDanmuAdd(String info) {
                added.add(info);
            }
        });
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The comments that came on screen, by their text, and how many have crossed it and gone. */
    private final List<String> came = new ArrayList<>();
    private int gone = 0;

    /**
     * Logs child text into came and removals into gone; only children added after this call are
     * seen.
     */
    private void watch() {
        view.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                came.add(((TextView) child).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                gone++;
            }
        });
    }

    /**
     * Two comments: "first" timed at 300 and "second" at 1200, each with its own color field.
     */
    private static JSONArray comments() throws Exception {
        return new JSONArray("[{\"m\":\"first\",\"p\":\"0,0,ffffff,0,300\"},{\"m\":\"second\",\"p\":\"0,1,ffeb3b,1,1200\"}]");
    }

    @Test
    public void serverCommentsCrossTheViewAtTheirTimes() throws Exception {
        watch();
        view.setData(comments());
        assertEquals(View.VISIBLE, view.getVisibility());
        // Nothing has appeared at 250 ms, "first" has by 350, and by 6350 both have come and both
        // have left, so gone is 2.
        idleFor(250);
        assertTrue(came.isEmpty());
        idleFor(100);
        assertEquals(Arrays.asList("first"), came.subList(0, 1));
        idleFor(6000);
        assertEquals(Arrays.asList("first", "second"), came);
        assertEquals(2, gone);
    }

    @Test
    public void commentsGivenBeforeTheFirstDrawComeOnceItIsDrawn() throws Exception {
        // A fresh view gets its data before it is in any window, and the comments must still come
        // once setContentView attaches it.
        view = new DanmuView(activity);
        view.setData(comments());
        watch();
        activity.setContentView(view);
        idleFor(2000);
        assertEquals(Arrays.asList("first", "second"), came);
    }

    @Test
    public void hideStopsTheCommentsAndShowStartsThemAgain() throws Exception {
        watch();
        view.setData(comments());
        // hide right after setData keeps even the 300 ms comment away for 2000 ms. show starts the
        // schedule again, and both appear within the next 6000.
        view.hide();
        idleFor(2000);
        assertTrue(came.isEmpty());
        view.show();
        idleFor(6000);
        assertEquals(Arrays.asList("first", "second"), came);
    }

    @Test
    public void aPickedCommentRendersAndReadsBackAsTheViewersOwn() throws Exception {
        view.setData(comments());
        // Hiding keeps the two server comments off screen, so the only child that comes is the
        // picked one.
        view.hide();
        view.showAddDanmu(button);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ViewGroup choices = (ViewGroup) popup.getContentView();
        // The popup offers five choices, and picking one must close it.
        assertEquals(5, choices.getChildCount());
        TextView pick = (TextView) choices.getChildAt(0);
        pick.performClick();
        assertFalse(popup.isShowing());

        watch();
        idleFor(150);
        assertEquals(Arrays.asList(pick.getText().toString()), came);
        JSONObject own = new JSONObject(added.get(0));
        assertEquals(pick.getText().toString(), own.getString("m"));
        // The viewer's comment read back through setData parses with type 2, and its p has five
        // fields like the server's.
        assertEquals(5, own.getString("p").split(",").length);

        DanmuView reader = new DanmuView(activity);
        reader.setData(new JSONArray().put(own));
        // danmus is private, so it is read by reflection; the cast to List<Danmu> is unchecked.
        java.lang.reflect.Field field = DanmuView.class.getDeclaredField("danmus");
        field.setAccessible(true);
        Danmu read = ((List<Danmu>) field.get(reader)).get(0);
        assertEquals(2, read.getType());
        assertEquals(pick.getText().toString(), read.getText());
    }

    @Test
    public void theViewersFirstTwoCommentsCountDownAndTheThirdSpendsTheButton() {
        // The first two comments turn the button into an unclickable countdown digit from 0 to 4
        // that returns to its label after 6 s. The third comment empties the label for good, and
        // all three reach the listener.
        view.showAddDanmu(button);
        view.addItem("one");
        idleFor(150);
        assertTrue(button.getText().toString().matches("[0-4]"));
        assertFalse(button.isClickable());
        idleFor(6000);
        assertEquals("弹", button.getText().toString());
        assertTrue(button.isClickable());

        view.addItem("two");
        idleFor(6100);
        assertEquals("弹", button.getText().toString());

        view.addItem("three");
        idleFor(200);
        assertEquals("", button.getText().toString());
        assertFalse(button.isClickable());
        assertEquals(3, added.size());
    }
}
