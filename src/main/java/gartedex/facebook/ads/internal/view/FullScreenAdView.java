package gartedex.facebook.ads.internal.view;

import android.view.View;

/**
 * A full-screen ad view: it hands itself to its listener once its content is set.
 */
public interface FullScreenAdView {

	void setListener(a listener);

	void onDestroy();

	interface a {
		void a(View view);
	}
}
