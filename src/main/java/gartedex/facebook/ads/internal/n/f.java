package gartedex.facebook.ads.internal.n;

/**
 * A native ad: its title.
 */
public class f {
	private final String a;

	public f(final String title) {
		this.a = title;
	}

	public String r() {
		return a;
	}
}
