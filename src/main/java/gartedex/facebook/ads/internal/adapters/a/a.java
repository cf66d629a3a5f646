package gartedex.facebook.ads.internal.adapters.a;

/**
 * The colours of the two gradient types.
 */
public class a {
	private final d first;
	private final d second;

	public a(final d first, final d second) {
		this.first = first;
		this.second = second;
	}

	public d a() {
		return first;
	}

	public d b() {
		return second;
	}
}
