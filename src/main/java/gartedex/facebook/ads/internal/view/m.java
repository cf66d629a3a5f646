/*
 * Static text-styling helpers. Titles take style.c() color, style.h() size and style.a() in bold.
 * Bodies take style.d(), style.i() and plain style.a().
 */
package gartedex.facebook.ads.internal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import gartedex.facebook.ads.internal.n.f;
import gartedex.facebook.ads.internal.n.k;

public abstract class m {

    /**
     * Returns a new LinearLayout holding one styled title whose text is ad.r().
     */
    public static LinearLayout a(final Context context, final f ad,
                                 final k style) {
        final LinearLayout linearLayout = new LinearLayout(context);
        final q adTitle = new q(context);
        adTitle.setText(ad.r());
        a(adTitle, style);
        linearLayout.addView(adTitle);
        return linearLayout;
    }

    public static void a(final TextView adTitle, final k style) {
        adTitle.setTextColor(style.c());
        adTitle.setTextSize(style.h());
        // The two-argument setTypeface applies bold on top of the style's own typeface.
        adTitle.setTypeface(style.a(), Typeface.BOLD);
    }

    public static void b(final TextView adBody, final k style) {
        adBody.setTextColor(style.d());
        adBody.setTextSize(style.i());
        adBody.setTypeface(style.a());
    }
}
