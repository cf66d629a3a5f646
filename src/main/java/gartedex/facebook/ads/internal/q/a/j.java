package gartedex.facebook.ads.internal.q.a;

import android.view.View;

/**
 * What a view of an ad is, marked on the view.
 */
public enum j {
	INTERNAL_AD_MEDIA;

	public static void a(final View view, final j kind) {
		view.setTag(kind);
	}
}
