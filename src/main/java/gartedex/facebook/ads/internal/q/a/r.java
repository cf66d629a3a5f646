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

	private final View view;
	private Window window;

	public r(final View view) {
		this.view = view;
	}

	public void a(final Window window) {
		this.window = window;
	}

	public void a(final a mode) {
		final boolean full = mode == a.FULL_SCREEN;
		view.setSystemUiVisibility(full ? FULL_SCREEN_UI : View.SYSTEM_UI_FLAG_VISIBLE);
		if (window != null) {
			if (full) {
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/** releases the window */
	public void a() {
		a(a.DEFAULT);
		window = null;
	}
}
