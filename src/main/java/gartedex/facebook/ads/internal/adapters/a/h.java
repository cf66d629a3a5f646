package gartedex.facebook.ads.internal.adapters.a;

/**
 * One card of an ad, with its media.
 */
public class h {
	private final a media;

	public h(final a media) {
		this.media = media;
	}

	public a c() {
		return media;
	}

	/** a card's media: its caption */
	public static class a {
		private final String caption;

		public a(final String caption) {
			this.caption = caption;
		}

		public String c() {
			return caption;
		}
	}
}
