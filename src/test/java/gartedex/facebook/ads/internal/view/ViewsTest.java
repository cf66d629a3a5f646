/*
 * Checks views built by l, m and a subclass of i under Robolectric. Each test builds its views
 * directly, then reads children by index, layout params, text sizes, background colors and window
 * flags, so the assertions fix the child order and sizes these classes give. The full-screen test
 * runs its steps in this order: set the listener, call a(activity, properties), show twice, change
 * the configuration, click the toolbar, then call onDestroy.
 */
package gartedex.facebook.ads.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gartedex.facebook.ads.AudienceNetworkActivity;
import gartedex.facebook.ads.internal.adapters.a.a;
import gartedex.facebook.ads.internal.adapters.a.d;
import gartedex.facebook.ads.internal.adapters.a.g;
import gartedex.facebook.ads.internal.adapters.a.h;
import gartedex.facebook.ads.internal.m.c;
import gartedex.facebook.ads.internal.n.f;
import gartedex.facebook.ads.internal.n.k;
import gartedex.facebook.ads.internal.q.a.j;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A full-screen ad view as its callers subclass it. */
    static class Page extends i {
        Page(AudienceNetworkActivity activity) {
            super(activity, new c());
        }

        /**
         * Gives the test a name for a(View, boolean, int) of i. In the test, type 1 leaves a white
         * background and type 2 a dark gray one with these properties.
         */
        void show(View content, boolean fullscreen, int gradientType) {
            a(content, fullscreen, gradientType);
        }
    }

    @Test
    public void theMediaViewFillsItsParentCroppedAndMarked() {
        // Built from the application context, with no activity.
        l media = new l(RuntimeEnvironment.getApplication());
        View contents = media.getAdContentsView();
        // getAdContentsView must return the first child itself, so callers reaching it either way
        // get the same view.
        assertSame(media.getChildAt(0), contents);
        assertTrue(contents instanceof s);
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) contents).getScaleType());
        assertEquals(j.INTERNAL_AD_MEDIA, contents.getTag());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, contents.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, contents.getLayoutParams().height);
    }

    @Test
    public void titlesAndBodiesAreStyledFromTheStyle() {
        // The test expects m.a to give the title red at 20 and bold, and m.b to restyle the same
        // TextView blue at 12.
        k style = new k(Typeface.SERIF, Color.RED, Color.BLUE, 20, 12);
        LinearLayout layout = m.a(RuntimeEnvironment.getApplication(), new f("Play now"), style);
        TextView title = (TextView) layout.getChildAt(0);
        assertTrue(title instanceof q);
        assertEquals("Play now", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        // getTextSize is in pixels, and dividing by scaledDensity gives back sp, compared within
        // 0.01.
        assertEquals(20f, title.getTextSize() / title.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        // Only the BOLD bit is masked, so a bold italic face passes too.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle() & Typeface.BOLD);
        m.b(title, style);
        assertEquals(Color.BLUE, title.getCurrentTextColor());
        assertEquals(12f, title.getTextSize() / title.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void theFullScreenViewShowsContentUnderItsToolbarAndReleasesOnDestroy() {
        final AudienceNetworkActivity activity = Robolectric.buildActivity(AudienceNetworkActivity.class).setup().get();
        final FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // WHITE and BLACK in the first d, GREEN and DKGRAY in the second. The title ends up as
        // toolbar child 1 and the single card's text as child 3.
        g properties = new g("Sample", new a(new d(Color.WHITE, Color.BLACK), new d(Color.GREEN, Color.DKGRAY)),
                "by the advertiser", Collections.singletonList(new h(new h.a("card one"))));
        Page page = new Page(activity);
        final View[] handed = new View[1];
        // The page hands itself to this listener to be attached, and root.addView here is what
        // gives it a parent.
        page.setListener(new FullScreenAdView.a() {
            @Override
            public void a(View view) {
                handed[0] = view;
                root.addView(view);
            }
        });
        page.a(activity, properties);

        View content = new View(activity);
        // Not fullscreen: the content sits at index 0 with a top margin of TOOLBAR_HEIGHT, leaving
        // room for the toolbar of that height at index 1.
        page.show(content, false, 1);
        assertSame(page, handed[0]);
        assertSame(content, page.getChildAt(0));
        assertEquals(i.TOOLBAR_HEIGHT, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin);
        AdToolbar toolbar = (AdToolbar) page.getChildAt(1);
        assertEquals(i.TOOLBAR_HEIGHT, toolbar.getLayoutParams().height);
        assertEquals(Color.WHITE, ((ColorDrawable) page.getBackground()).getColor());
        assertEquals("Sample", ((TextView) toolbar.getChildAt(1)).getText().toString());
        assertEquals("card one", ((TextView) toolbar.getChildAt(3)).getText().toString());

        // Showing the same content again with fullscreen removes the margin and sets
        // FLAG_FULLSCREEN on the activity's window.
        page.show(content, true, 2);
        assertEquals(0, ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin);
        assertEquals(Color.DKGRAY, ((ColorDrawable) page.getBackground()).getColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // A configuration change hides the toolbar. It comes back only after the looper runs and a
        // global layout is dispatched by hand.
        page.dispatchConfigurationChanged(new Configuration());
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        page.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Toolbar child 0 finishes the activity.
        toolbar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());

        // onDestroy must empty the page, detach it from root, and clear the FLAG_FULLSCREEN set by
        // the fullscreen show.
        page.onDestroy();
        assertEquals(0, page.getChildCount());
        assertNull(page.getParent());
        assertFalse((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
