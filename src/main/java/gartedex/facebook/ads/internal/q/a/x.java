package gartedex.facebook.ads.internal.q.a;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

/**
 * View helpers.
 */
public class x {

	/** the display density */
	public static final float b = Resources.getSystem().getDisplayMetrics().density;

	/** takes the view out of its parent */
	public static void b(final View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public static void a(final View view, final int color) {
		view.setBackgroundColor(color);
	}
}
