package gartedex.facebook.ads.internal.n;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A view group that holds an ad's contents.
 */
public abstract class g extends FrameLayout {

	public g(final Context context) {
		super(context);
	}

	public abstract View getAdContentsView();
}
