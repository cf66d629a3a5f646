package gartedex.facebook.ads.internal.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import gartedex.facebook.ads.internal.n.g;
import gartedex.facebook.ads.internal.q.a.j;

public class l extends g {

	private s a;

	public l(final Context context) {
		super(context);

		a = new s(context);
		a.setScaleType(ImageView.ScaleType.CENTER_CROP);
		j.a(a, j.INTERNAL_AD_MEDIA);
		addView(a, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public View getAdContentsView() {
		return a;
	}
}
