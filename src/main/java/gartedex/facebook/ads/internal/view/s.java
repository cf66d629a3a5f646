package gartedex.facebook.ads.internal.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view that shows an ad's media.
 */
public class s extends ImageView {
	public s(final Context context) {
		super(context);
	}
}
