/*
 * An immutable holder for a full-screen ad's title, colours, subtitle and card list, read back
 * through getters a to d in constructor order. The card list is stored as given, so later changes
 * the caller makes to it show through d().
 */
package gartedex.facebook.ads.internal.adapters.a;

import java.util.List;

/**
 * The properties of a full-screen ad: title, colours, subtitle and cards.
 */
public class g {
	private final String title;
	private final a colors;
	private final String subtitle;
	private final List<h> cards;

	public g(final String title, final a colors, final String subtitle, final List<h> cards) {
		this.title = title;
		this.colors = colors;
		this.subtitle = subtitle;
		this.cards = cards;
	}

	public String a() {
		return title;
	}

	public a b() {
		return colors;
	}

	public String c() {
		return subtitle;
	}

	public List<h> d() {
		return cards;
	}
}
