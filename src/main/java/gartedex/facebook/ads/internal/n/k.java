package gartedex.facebook.ads.internal.n;

import android.graphics.Typeface;

/**
 * The text style of a native ad's layout: typeface, title and body colours and sizes.
 */
public class k {
	private final Typeface b;
	private final int e;
	private final int f;
	private final int g;
	private final int j;

	public k(final Typeface typeface, final int titleColor, final int bodyColor, final int titleSize, final int bodySize) {
		this.b = typeface;
		this.e = titleColor;
		this.f = bodyColor;
		this.g = titleSize;
		this.j = bodySize;
	}

	public Typeface a() {
		return b;
	}

	public int c() {
		return e;
	}

	public int d() {
		return f;
	}

	public int h() {
		return g;
	}

	public int i() {
		return j;
	}
}
