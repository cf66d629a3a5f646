package gartedex.facebook.ads.internal.n;

/**
 * A native ad: its title.
 */
public class f {
	private final String title;

	public f(final String title) {
		this.title = title;
	}

	public String r() {
		return title;
	}
}
