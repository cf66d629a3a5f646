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
public class AdToolbar extends LinearLayout {

	public interface a {
		/** the toolbar was closed */
		void a();
	}

	private final Button closeButton;
	private final TextView title;
	private final TextView subtitle;
	private final TextView caption;
	private a listener;

	public AdToolbar(final Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		closeButton = new Button(context);
		closeButton.setText("X");
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (listener != null) {
					listener.a();
				}
			}
		});
		title = new TextView(context);
		subtitle = new TextView(context);
		caption = new TextView(context);
		addView(closeButton);
		addView(title);
		addView(subtitle);
		addView(caption);
	}

	public void a(final d colors, final boolean fullscreen) {
		final int background = colors.d(fullscreen);
		setBackgroundColor(background);
		// text that stays readable on the background
		final int text = Color.luminance(background) > 0.5f ? Color.BLACK : Color.WHITE;
		title.setTextColor(text);
		subtitle.setTextColor(text);
		caption.setTextColor(text);
	}

	public void a(final String title, final String subtitle, final String caption) {
		this.title.setText(title);
		this.subtitle.setText(subtitle);
		this.caption.setText(caption);
	}

	public void setToolbarListener(final a listener) {
		this.listener = listener;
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
