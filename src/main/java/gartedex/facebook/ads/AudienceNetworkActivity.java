package gartedex.facebook.ads;

import android.app.Activity;

/**
 * The activity that hosts a full-screen ad view (internal.view.i).
 */
public class AudienceNetworkActivity extends Activity {
}
