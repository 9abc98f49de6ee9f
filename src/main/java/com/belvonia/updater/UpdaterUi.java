/*
 * Builds the dark, right-to-left views and drawables shared by updater screens: columns, rows, a
 * scrolling root, text labels, bordered boxes, buttons and cards. Every size is given in dp and
 * converted to pixels through dp, and colours come from the ARGB constants. Buttons are built from
 * label and box, and cards from col and box, so changes to those helpers carry through. No state
 * is held: every member is static and the constructor is private.
 */
package com.belvonia.updater;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared look & feel for all updater screens (dark, boxed controls). */
final class UpdaterUi {
    /**
     * Colours are packed ARGB ints with a full-alpha high byte; lighten relies on this layout.
     */
    static final int BG = 0xFF0E1216;
    static final int CARD = 0xFF1C242B;
    static final int LINE = 0xFF37474F;
    static final int GREY = 0xFF90A4AE;
    static final int MUTE = 0xFFB0BEC5;
    static final int WHITE = 0xFFFFFFFF;
    static final int YELLOW = 0xFFFFD600;
    static final int CYAN = 0xFF4FC3F7;
    static final int GREEN = 0xFF2E7D32;
    static final int GREEN2 = 0xFF43A047;
    static final int RED = 0xFFC62828;
    static final int ORANGE = 0xFFEF6C00;

    private UpdaterUi() {}

    static int dp(Context c, float d) {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 12 dp at density 2.625
        // gives 31.5 + 0.5, so 32 px.
        return (int) (d * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Force left-to-right rendering for paths/URLs/numbers so they never jumble in this RTL layout. */
    static String ltr(String s) {
        // Wraps the text in a U+200E left-to-right mark on each side.
        return "\u200E" + s + "\u200E";
    }

    static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return l;
    }

    static LinearLayout rowH(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return l;
    }

    static ScrollView scroll(Activity a, LinearLayout root) {
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(BG);
        // Stretches the child to the full viewport height when its content is shorter than the
        // screen.
        sv.setFillViewport(true);
        sv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = dp(a, 12);
        root.setPadding(p, p, p, p);
        // root spans the width and grows in height to allow scrolling.
        sv.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return sv;
    }

    static TextView label(Context c, String t, float sp, int color, boolean bold) {
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        // Right-to-left text direction to match this RTL layout.
        v.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Under RTL, START aligns the text to the right edge.
        v.setGravity(Gravity.START);
        int p = dp(c, 3);
        v.setPadding(p, p, p, p);
        return v;
    }

    static GradientDrawable box(Context c, int fill, int radiusDp, int strokeDp, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(c, radiusDp));
        // A stroke width of 0 or less leaves the box with no border.
        if (strokeDp > 0) g.setStroke(dp(c, strokeDp), stroke);
        return g;
    }

    /** Lightened variant of a colour for the pressed and focused states. */
    private static int lighten(int c) {
        // Adds 24 to each channel and clamps it at 255, e.g. GREEN 0xFF2E7D32 becomes 0xFF46954A;
        // the input alpha is dropped and the result is always opaque.
        int r = Math.min(255, ((c >> 16) & 0xFF) + 24);
        int g = Math.min(255, ((c >> 8) & 0xFF) + 24);
        int b = Math.min(255, (c & 0xFF) + 24);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Boxed, focusable button: thin border at rest, lighter fill + yellow ring when focused/pressed. */
    static TextView button(Context c, String text, float sp, int solidColor, View.OnClickListener l) {
        TextView b = label(c, text, sp, WHITE, true);
        b.setGravity(Gravity.CENTER);
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so the pressed and focused entries
        // must come before the empty catch-all, which matches every state.
        bg.addState(new int[]{android.R.attr.state_pressed}, box(c, lighten(solidColor), 12, 3, YELLOW));
        bg.addState(new int[]{android.R.attr.state_focused}, box(c, lighten(solidColor), 12, 3, YELLOW));
        bg.addState(new int[]{}, box(c, solidColor, 12, 1, LINE));
        b.setBackground(bg);
        // Lets key navigation reach the button so the focused ring can appear.
        b.setFocusable(true);
        b.setClickable(true);
        int p = dp(c, 12);
        b.setPadding(p, dp(c, 12), p, dp(c, 12));
        b.setMinHeight(dp(c, 48));
        b.setOnClickListener(l);
        return b;
    }

    /** A view that stacks below the previous one with a small gap (use as a LinearLayout child). */
    static LinearLayout.LayoutParams stacked(Context c, int topDp) {
        // Full width with wrapped height; only the top margin sets the gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, topDp);
        return lp;
    }

    /** A small dark "card" column panel with a thin border. */
    static LinearLayout card(Context c) {
        // Built on col, so the card keeps the vertical RTL orientation.
        LinearLayout l = col(c);
        l.setBackground(box(c, CARD, 12, 1, LINE));
        int p = dp(c, 10);
        l.setPadding(p, p, p, p);
        return l;
    }
}
