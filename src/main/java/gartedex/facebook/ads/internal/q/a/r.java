package gartedex.facebook.ads.internal.q.a;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Applies a window mode (normal, or full screen) to the window that shows a view.
 */
public class r {

	public enum a {
		DEFAULT,
		FULL_SCREEN
	}

	private static final int FULL_SCREEN_UI = View.SYSTEM_UI_FLAG_FULLSCREEN
		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private final View b;
	private Window c;

	public r(final View view) {
		this.b = view;
	}

	public void a(final Window window) {
		this.c = window;
	}

	public void a(final a mode) {
		final boolean full = mode == a.FULL_SCREEN;
		b.setSystemUiVisibility(full ? FULL_SCREEN_UI : View.SYSTEM_UI_FLAG_VISIBLE);
		if (c != null) {
			if (full) {
				c.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				c.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/** releases the window */
	public void a() {
		a(a.DEFAULT);
		c = null;
	}
}
