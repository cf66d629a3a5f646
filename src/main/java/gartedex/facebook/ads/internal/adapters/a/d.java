package gartedex.facebook.ads.internal.adapters.a;

/**
 * The colours of one gradient type: the background, and the background in full screen.
 */
public class d {
	private final int a;
	private final int b;

	public d(final int background, final int fullscreenBackground) {
		this.a = background;
		this.b = fullscreenBackground;
	}

	public int d(final boolean fullscreen) {
		return fullscreen ? b : a;
	}
}
