package gartedex.facebook.ads.internal.view;

import android.content.Context;
import android.widget.TextView;

/**
 * A text view of an ad's layout.
 */
public class q extends TextView {
	public q(final Context context) {
		super(context);
	}
}
