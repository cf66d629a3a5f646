package gartedex.facebook.ads.internal.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gartedex.facebook.ads.internal.adapters.a.d;

/**
 * The toolbar above a full-screen ad: a close button, the ad's title, subtitle and first card's
 * caption.
 */
public class f_2 extends LinearLayout {

	public interface a {
		/** the toolbar was closed */
		void a();
	}

	private final Button b;
	private final TextView c;
	private final TextView d;
	private final TextView e;
	private a f;

	public f_2(final Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		b = new Button(context);
		b.setText("X");
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (f != null) {
					f.a();
				}
			}
		});
		c = new TextView(context);
		d = new TextView(context);
		e = new TextView(context);
		addView(b);
		addView(c);
		addView(d);
		addView(e);
	}

	public void a(final d colors, final boolean fullscreen) {
		final int background = colors.d(fullscreen);
		setBackgroundColor(background);
		// text that stays readable on the background
		final int text = Color.luminance(background) > 0.5f ? Color.BLACK : Color.WHITE;
		c.setTextColor(text);
		d.setTextColor(text);
		e.setTextColor(text);
	}

	public void a(final String title, final String subtitle, final String caption) {
		c.setText(title);
		d.setText(subtitle);
		e.setText(caption);
	}

	public void setToolbarListener(final a listener) {
		f = listener;
	}

	/** before a configuration change: hidden until the new layout */
	public void d() {
		setVisibility(INVISIBLE);
	}

	/** after the new layout */
	public void e() {
		setVisibility(VISIBLE);
	}
}
