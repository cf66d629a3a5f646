package gartedex.facebook.ads.internal.adapters.a;

/**
 * One card of an ad, with its media.
 */
public class h {
	private final a a;

	public h(final a media) {
		this.a = media;
	}

	public a c() {
		return a;
	}

	/** a card's media: its caption */
	public static class a {
		private final String a;

		public a(final String caption) {
			this.a = caption;
		}

		public String c() {
			return a;
		}
	}
}
