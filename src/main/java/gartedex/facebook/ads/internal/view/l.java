/*
 * Ad view whose only child is a media view that fills the layout with center-crop scaling. That
 * same media view is returned as the ad contents view.
 */
package gartedex.facebook.ads.internal.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gartedex.facebook.ads.internal.n.g;
import gartedex.facebook.ads.internal.q.a.j;

public class l extends g {

	private s mediaView;

	public l(final Context context) {
		super(context);

		mediaView = new s(context);
		mediaView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		j.a(mediaView, j.INTERNAL_AD_MEDIA);
		addView(mediaView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public View getAdContentsView() {
		return mediaView;
	}
}
