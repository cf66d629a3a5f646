/*
 * Abstract full-screen ad container that stacks a content view and a toolbar of TOOLBAR_HEIGHT
 * inside a RelativeLayout. The activity setup method must run before the layout method, because it
 * stores the color scheme that layout reads and wires the toolbar's close action to finish the
 * activity. Each layout call removes prior children, adds content then toolbar, sets a background
 * color and tells the listener. Full-screen window mode is requested only when a listener is set,
 * fullscreen is asked for and the device is on KitKat or later.
 */
package gartedex.facebook.ads.internal.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import gartedex.facebook.ads.AudienceNetworkActivity;
import gartedex.facebook.ads.internal.adapters.a.d;
import gartedex.facebook.ads.internal.m.c;
import gartedex.facebook.ads.internal.q.a.r;
import gartedex.facebook.ads.internal.q.a.x;

public abstract class i extends RelativeLayout implements FullScreenAdView {

	/**
	 * The fixed 56 is multiplied by x.b, and the result serves as both the toolbar height and the
	 * content's top margin.
	 */
	protected static final int TOOLBAR_HEIGHT = (int) (56 * x.b);

	private @Nullable
	FullScreenAdView.a listener;
	private final r windowMode;

	protected final c ad;
	protected final AdToolbar toolbar;
	protected gartedex.facebook.ads.internal.adapters.a.a colors;

	protected i(
		final Context context,
		final c ad) {
		// Built on the application context, so the toolbar created below with getContext() also
		// gets the application context.
		super(context.getApplicationContext());

		this.ad = ad;
		this.toolbar = new AdToolbar(getContext());
		this.windowMode = new r(this);
	}

	private void clear() {
		removeAllViews();
		x.b(this);
	}

	/**
	 * A gradientType of 1 picks the first color set and any other value picks the second. colors
	 * stays null until the activity setup method has run.
	 */
	protected void a(final View view, final boolean fullscreen, final int gradientType) {
		windowMode.a(r.a.DEFAULT);

		// Clear existing views
		clear();

		// Show content view
		final LayoutParams mainParams = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT);
		// Without fullscreen, the content starts below the toolbar. With it, the content runs
		// under the toolbar, which is always pinned to the top.
		mainParams.setMargins(0, fullscreen ? 0 : TOOLBAR_HEIGHT, 0, 0);
		addView(view, mainParams);

		// Show toolbar
		final LayoutParams toolbarParams = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			TOOLBAR_HEIGHT);
		toolbarParams.addRule(ALIGN_PARENT_TOP);

		int backgroundColor;
		if (gradientType == 1) {
			backgroundColor = colors.a().d(fullscreen);
			toolbar.a(colors.a(), fullscreen);
		} else {
			backgroundColor = colors.b().d(fullscreen);
			toolbar.a(colors.b(), fullscreen);
		}

		// Added after the content so that it draws over the content.
		addView(toolbar, toolbarParams);
		x.a(this, backgroundColor);

		if (listener != null) {
			listener.a(this);

			// Reached only with a listener set, so without one the mode stays DEFAULT from the
			// first line.
			if (fullscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				windowMode.a(r.a.FULL_SCREEN);
			}
		}
	}

	public void a(final AudienceNetworkActivity audienceNetworkActivity, final gartedex.facebook.ads.internal.adapters.a.g adProperties) {
		windowMode.a(audienceNetworkActivity.getWindow());

		// Stored for later layout calls. The toolbar setup below reads adProperties.d().get(0), so
		// that list needs at least one entry.
		colors = adProperties.b();

		// Initialize toolbar with the ad properties
		toolbar.a(adProperties.a(), adProperties.c(), adProperties.d().get(0).c().c());
		toolbar.setToolbarListener(
			new AdToolbar.a() {
				@Override
				public void a() {
					// Pressing the toolbar's close control finishes the hosting activity.
					audienceNetworkActivity.finish();
				}
			});
	}

	protected FullScreenAdView.a getAudienceNetworkListener() {
		return listener;
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		toolbar.d();

		super.onConfigurationChanged(newConfig);

		// Wait for the next layout stage to refresh toolbar state
		final ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
				public void onGlobalLayout() {
					toolbar.e();

					// Removes itself after its first run, so the toolbar refresh happens once per
					// configuration change.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						observer.removeOnGlobalLayoutListener(this);
					} else {
						observer.removeGlobalOnLayoutListener(this);
					}
				}
			});
	}

	@Override
	public void onDestroy() {
		// Clears the toolbar callback before removing views, so the toolbar can no longer finish
		// the activity.
		windowMode.a();
		toolbar.setToolbarListener(null);
		clear();
	}

	@Override
	public void setListener(final FullScreenAdView.a listener) {
		this.listener = listener;
	}
}
