package gartedex.facebook.ads.internal.n;

import android.graphics.Typeface;

/**
 * The text style of a native ad's layout: typeface, title and body colours and sizes.
 */
public class k {
	private final Typeface typeface;
	private final int titleColor;
	private final int bodyColor;
	private final int titleSize;
	private final int bodySize;

	public k(final Typeface typeface, final int titleColor, final int bodyColor, final int titleSize, final int bodySize) {
		this.typeface = typeface;
		this.titleColor = titleColor;
		this.bodyColor = bodyColor;
		this.titleSize = titleSize;
		this.bodySize = bodySize;
	}

	public Typeface a() {
		return typeface;
	}

	public int c() {
		return titleColor;
	}

	public int d() {
		return bodyColor;
	}

	public int h() {
		return titleSize;
	}

	public int i() {
		return bodySize;
	}
}
