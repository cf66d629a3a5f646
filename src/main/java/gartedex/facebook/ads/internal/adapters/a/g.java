package gartedex.facebook.ads.internal.adapters.a;

import java.util.List;

/**
 * The properties of a full-screen ad: title, colours, subtitle and cards.
 */
public class g {
	private final String e;
	private final a f;
	private final String g;
	private final List<h> h;

	public g(final String title, final a colors, final String subtitle, final List<h> cards) {
		this.e = title;
		this.f = colors;
		this.g = subtitle;
		this.h = cards;
	}

	public String a() {
		return e;
	}

	public a b() {
		return f;
	}

	public String c() {
		return g;
	}

	public List<h> d() {
		return h;
	}
}
