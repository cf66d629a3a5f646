package gartedex.facebook.ads.internal.adapters.a;

/**
 * The colours of the two gradient types.
 */
public class a {
	private final d c;
	private final d d;

	public a(final d first, final d second) {
		this.c = first;
		this.d = second;
	}

	public d a() {
		return c;
	}

	public d b() {
		return d;
	}
}
