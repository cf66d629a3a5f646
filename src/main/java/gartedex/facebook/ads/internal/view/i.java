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

public abstract class i extends RelativeLayout implements a_2 {

	protected static final int a_4 = (int) (56 * x.b);

	private @Nullable
	a_2.a e;
	private final r f_3;

	protected final c b_5;
	protected final f_2 c_5;
	protected gartedex.facebook.ads.internal.adapters.a.a d_4;

	protected i(
		final Context context,
		final c ad) {
		super(context.getApplicationContext());

		this.b_5 = ad;
		this.c_5 = new f_2(getContext());
		this.f_3 = new r(this);
	}

	private void a() {
		removeAllViews();
		x.b(this);
	}

	protected void a(final View view, final boolean fullscreen, final int gradientType) {
		f_3.a(r.a.DEFAULT);

		// Clear existing views
		a();

		// Show content view
		final LayoutParams mainParams = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT);
		mainParams.setMargins(0, fullscreen ? 0 : a_4, 0, 0);
		addView(view, mainParams);

		// Show toolbar
		final LayoutParams toolbarParams = new LayoutParams(
			LayoutParams.MATCH_PARENT,
			a_4);
		toolbarParams.addRule(ALIGN_PARENT_TOP);

		int backgroundColor;
		if (gradientType == 1) {
			backgroundColor = d_4.a().d(fullscreen);
			c_5.a(d_4.a(), fullscreen);
		} else {
			backgroundColor = d_4.b().d(fullscreen);
			c_5.a(d_4.b(), fullscreen);
		}

		addView(c_5, toolbarParams);
		x.a(this, backgroundColor);

		if (e != null) {
			e.a(this);

			if (fullscreen && Build.VERSION.SDK_INT >= 19) {
				f_3.a(r.a.FULL_SCREEN);
			}
		}
	}

	public void a(final AudienceNetworkActivity audienceNetworkActivity, final gartedex.facebook.ads.internal.adapters.a.g adProperties) {
		f_3.a(audienceNetworkActivity.getWindow());

		d_4 = adProperties.b();

		// Initialize toolbar with the ad properties
		c_5.a(adProperties.a(), adProperties.c(), adProperties.d().get(0).c().c());
		c_5.setToolbarListener(
			new f_2.a() {
				@Override
				public void a() {
					audienceNetworkActivity.finish();
				}
			});
	}

	protected a_2.a getAudienceNetworkListener() {
		return e;
	}

	@Override
	protected void onConfigurationChanged(final Configuration newConfig) {
		c_5.d();

		super.onConfigurationChanged(newConfig);

		// Wait for the next layout stage to refresh toolbar state
		final ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
				public void onGlobalLayout() {
					c_5.e();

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
		f_3.a();
		c_5.setToolbarListener(null);
		a();
	}

	@Override
	public void setListener(final a_2.a listener) {
		this.e = listener;
	}
}
