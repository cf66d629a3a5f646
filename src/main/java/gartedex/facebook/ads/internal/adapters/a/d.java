package gartedex.facebook.ads.internal.adapters.a;

/**
 * The colours of one gradient type: the background, and the background in full screen.
 */
public class d {
	private final int background;
	private final int fullscreenBackground;

	public d(final int background, final int fullscreenBackground) {
		this.background = background;
		this.fullscreenBackground = fullscreenBackground;
	}

	public int d(final boolean fullscreen) {
		return fullscreen ? fullscreenBackground : background;
	}
}
