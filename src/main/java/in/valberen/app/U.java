/*
 * Builds the app's views, colours, fonts and animations in code, from static state that init()
 * must fill first. init stores the context and sets dens to display density times the text-size
 * factor TS. It loads the fonts on its first call and copies the light or dark colour set into the
 * colour fields. Almost every builder reads ctx, dens, dark and those colours, so views built
 * before init lack a context and have zero sizes and colours. textSize() changes dens only for
 * views built after it. The small helpers (round, ripple, tv, tap, dp) are layered into the
 * composite builders, loop() and foreground() drive looping animators from view visibility, and
 * bmp() keeps a bitmap cache.
 */
package in.valberen.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/** Shared UI helpers: theme colours, fonts, views and animations. */
final class U {
    /**
     * Context kept from init(); every view constructor, asset open and resource lookup here goes
     * through it.
     */
    static Context ctx;
    /**
     * Pixels per dp already multiplied by TS, so dp() scales spacing with the text-size option
     * too; for example density 2.0 with TS 1.15 gives 2.3, and dp(10) is 23 px.
     */
    static float dens;
    /**
     * Picks the colour set in init and also changes tone(), the ripple colour, card elevation and
     * badge tint strength.
     */
    static boolean dark;

    // theme colours, set by init()
    static int BG, SURF, SURF2, LINE, TEXT, MUTED, FAINT, BRAND, BRAND_SOFT, BLUE, OK, WA, RED;

    /**
     * Decoded bitmaps keyed by asset name; nothing in this class removes an entry, so each cached
     * bitmap stays in memory.
     */
    static final HashMap<String, Bitmap> IMG = new HashMap<String, Bitmap>();
    static final android.animation.TimeInterpolator AD =
        new android.view.animation.AccelerateDecelerateInterpolator();
    /**
     * Ties a repeating animator to the view's life: on attach it registers layout and focus
     * listeners that re-check visibility, and on detach it removes them and cancels the animator,
     * so the next attach starts it again from the beginning. Calling this twice for one view adds
     * a second attach listener and replaces the view's LOOPS entry.
     */
    public static void loop(View v, android.animation.ValueAnimator va) {
        // run only while the app is foreground and the view is attached and shown.
        // Attach, foreground and layout changes all re-run sync.
        final Runnable sync = new Runnable() {
            public void run() {
                // Pausing rather than cancelling when hidden keeps the animator's position, so
                // resume() carries on from where it stopped.
                boolean on = FG && v.isAttachedToWindow() && v.isShown();
                if (on) { if (!va.isStarted()) va.start(); else if (va.isPaused()) va.resume(); }
                else    { if (va.isStarted() && !va.isPaused()) va.pause(); }
            }
        };
        // The listeners are kept in finals so the exact same instances can be removed again on
        // detach.
        final android.view.ViewTreeObserver.OnGlobalLayoutListener gl =
                new android.view.ViewTreeObserver.OnGlobalLayoutListener() { public void onGlobalLayout(){ sync.run(); } };
        final android.view.ViewTreeObserver.OnWindowFocusChangeListener wf =
                new android.view.ViewTreeObserver.OnWindowFocusChangeListener() { public void onWindowFocusChanged(boolean ok){ sync.run(); } };
        View.OnAttachStateChangeListener lis = new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View vv){
                vv.getViewTreeObserver().addOnGlobalLayoutListener(gl);
                vv.getViewTreeObserver().addOnWindowFocusChangeListener(wf); sync.run();
            }
            public void onViewDetachedFromWindow(View vv){
                vv.getViewTreeObserver().removeOnGlobalLayoutListener(gl);
                vv.getViewTreeObserver().removeOnWindowFocusChangeListener(wf); va.cancel();
            }
        };
        // The attach listener is not fired for an attachment that has already happened, so the
        // current state is handled by hand two lines down.
        v.addOnAttachStateChangeListener(lis);
        LOOPS.put(v, new WeakReference<Runnable>(sync));
        if (v.isAttachedToWindow()) lis.onViewAttachedToWindow(v);
    }
    // App-level foreground flag; foreground() re-runs every loop's sync.
    static boolean FG = true;
    /**
     * Weak keys let views be collected while the map still lets foreground() reach each live
     * loop's sync.
     */
    static final WeakHashMap<View, WeakReference<Runnable>> LOOPS = new WeakHashMap<View, WeakReference<Runnable>>();
    /**
     * Scratch rect reused by every onScreen call, so its contents are overwritten each time.
     */
    static final Rect VR = new Rect();
    public static void foreground(boolean fg) {
        FG = fg;
        // Iterates over a copy so that changes to LOOPS while a sync runs, including cleared weak
        // entries, do not disturb the loop.
        for (WeakReference<Runnable> r : new ArrayList<WeakReference<Runnable>>(LOOPS.values())) {
            Runnable s = r == null ? null : r.get(); if (s != null) s.run();
        }
    }
    // on-screen test: shown, window visible and some part inside the visible area
    public static boolean onScreen(View v) {
        // getGlobalVisibleRect returns false when the view is clipped away entirely, such as
        // scrolled out of its parent.
        return v.isShown() && v.getWindowVisibility() == View.VISIBLE && v.getGlobalVisibleRect(VR);
    }
    /**
     * Can be called again to switch theme; fonts are loaded only while F4 is still null, while
     * dens and colours are recomputed each time.
     */
    public static void init(Context c, boolean isDark) { ctx = c; dens = c.getResources().getDisplayMetrics().density * TS; dark = isDark;
        if (F4 == null) {
            try {
                AssetManager am = c.getAssets();
                F4 = Typeface.createFromAsset(am, "fonts/pjs-400.ttf");
                F5 = Typeface.createFromAsset(am, "fonts/pjs-500.ttf");
                F7 = Typeface.createFromAsset(am, "fonts/pjs-700.ttf");
                F8 = Typeface.createFromAsset(am, "fonts/pjs-800.ttf");
            } catch (Exception e) {
                // fall back to the system font when the bundled fonts cannot be loaded
                F4 = F5 = Typeface.DEFAULT;
                F7 = F8 = Typeface.DEFAULT_BOLD;
            }
        }
        // Each colour is parsed from its Tok string through c(); Theme.apply runs only after all
        // fields are set.
        if (dark) { BG=c(Tok.DARK_BG);SURF=c(Tok.DARK_SURF);SURF2=c(Tok.DARK_SURF2);LINE=c(Tok.DARK_LINE);TEXT=c(Tok.DARK_TEXT);MUTED=c(Tok.DARK_MUTED);FAINT=c(Tok.DARK_FAINT);BRAND=c(Tok.DARK_BRAND);BRAND_SOFT=c(Tok.DARK_BRAND_SOFT);BLUE=c(Tok.DARK_BLUE);OK=c(Tok.DARK_OK);WA=c(Tok.DARK_WA);RED=c(Tok.DARK_RED); }
        else { BG=c(Tok.LIGHT_BG);SURF=c(Tok.LIGHT_SURF);SURF2=c(Tok.LIGHT_SURF2);LINE=c(Tok.LIGHT_LINE);TEXT=c(Tok.LIGHT_TEXT);MUTED=c(Tok.LIGHT_MUTED);FAINT=c(Tok.LIGHT_FAINT);BRAND=c(Tok.LIGHT_BRAND);BRAND_SOFT=c(Tok.LIGHT_BRAND_SOFT);BLUE=c(Tok.LIGHT_BLUE);OK=c(Tok.LIGHT_OK);WA=c(Tok.LIGHT_WA);RED=c(Tok.LIGHT_RED); }
        Theme.apply(dark); }

    /**
     * Reports true only when there is an active network and it has the internet capability; a
     * missing network or missing capabilities gives false.
     */
    public static boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) { return true; } // state unknown: assume online
    }

    /**
     * Color.parseColor throws IllegalArgumentException on strings it cannot parse, which would
     * abort init.
     */
    public static int c(String hex) { return Color.parseColor(hex); }

    // User text-size option: scales every sp text through dens. 0=S 1=M 2=L
    static final float[] TS_OPT = {0.90f, 1.00f, 1.15f};
    static float TS = 1f;
    public static void textSize(int sel) {
        // Out-of-range choices are clamped: -1 gives 0.90 and 5 gives 1.15.
        TS = TS_OPT[Math.max(0, Math.min(TS_OPT.length - 1, sel))];
        // Before init, only TS is stored; init multiplies by TS itself, so the choice still takes
        // effect.
        if (ctx != null) dens = ctx.getResources().getDisplayMetrics().density * TS;
    }
    public static int dp(float d) { return Math.round(d * dens); }
    /**
     * Replaces the alpha byte and keeps RGB; a must be in 0..1, for example 0.12 gives round(30.6)
     * = 31, which is 0x1F.
     */
    public static int alpha(int c, float a) { return (c & 0x00FFFFFF) | (Math.round(a * 255) << 24); }

    public static GradientDrawable round(int fill, float rdp) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(rdp)); return g;
    }
    public static GradientDrawable round(int fill, float rdp, int stroke) {
        // Stroke width is at least 1 px even if dp(1) rounds to 0.
        GradientDrawable g = round(fill, rdp); g.setStroke(Math.max(1, dp(1)), stroke); return g;
    }
    public static GradientDrawable grad(int c1, int c2, float rdp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        g.setCornerRadius(dp(rdp)); return g;
    }
    public static Drawable ripple(Drawable content, float rdp) {
        // Only the mask's shape matters, so the ripple is bounded to the same rounded corners as
        // the content.
        GradientDrawable mask = round(0xFFFFFFFF, rdp);
        // Dark mode ripples with 12% white, light mode with 12% of the text colour.
        return new RippleDrawable(ColorStateList.valueOf(alpha(dark ? 0xFFFFFFFF : TEXT, .12f)), content, mask);
    }
    public static void clip(View v, final float rdp) {
        v.setOutlineProvider(new ViewOutlineProvider() {
            // The outline is taken from the current size on each call, so the rounded clip follows
            // later resizes.
            public void getOutline(View vv, Outline o) { o.setRoundRect(0, 0, vv.getWidth(), vv.getHeight(), dp(rdp)); }
        });
        v.setClipToOutline(true);
    }

    // ===== text =====
    static Typeface F4, F5, F7, F8;

    public static TextView tv(String text, float spSize, int color, int weight) {
        TextView t = new TextView(ctx);
        t.setText(text);
        // TS is applied here separately because sp sizes are converted by the system, not through
        // dens; 14 sp at TS 1.15 becomes 16.1 sp.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize * TS);
        t.setTextColor(color);
        Typeface f;
        // Weights between the tiers round down, so 600 gets the 500 face and 300 gets the 400
        // face.
        if (weight >= 800) f = F8;
        else if (weight >= 700) f = F7;
        else if (weight >= 500) f = F5;
        else f = F4;
        t.setTypeface(f);
        // keep the font's full padding so descenders are not clipped
        t.setIncludeFontPadding(true);
        t.setLineSpacing(0, 1.12f);
        // no hyphenation; balanced line breaks
        t.setHyphenationFrequency(android.text.Layout.HYPHENATION_FREQUENCY_NONE);
        t.setBreakStrategy(android.text.Layout.BREAK_STRATEGY_BALANCED);
        return t;
    }

    public static TextView h(String text, float spSize) { return tv(text, spSize, TEXT, 800); }

    public static TextView p(String text) {
        return tv(text, 14f, MUTED, 400);
    }

    public static TextView one(TextView t) { t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); return t; }

    // Shrinks the text (down to 75%) while it is ellipsized or a word is broken across lines.
    public static TextView fit(final TextView t, final int maxLines) {
        t.setSingleLine(false);
        t.setMaxLines(maxLines);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // The floor is fixed from the size at call time; a 40 px text can shrink no lower than 30
        // px.
        final float floor = t.getTextSize() * 0.75f;
        t.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int top, int r, int b, int ol, int ot, int orr, int ob) {
                android.text.Layout lay = t.getLayout(); if (lay == null) return;
                int n = lay.getLineCount(); boolean cramped = false;
                if (n > 0 && lay.getEllipsisCount(n - 1) > 0) cramped = true;
                // also catch a line break inside a word
                CharSequence tx = t.getText();
                // For each line break but the last, letters on both sides of the break that are
                // not whitespace, with no hyphen before it, mean a word was split.
                for (int i = 0; !cramped && i < n - 1; i++) { int le = lay.getLineEnd(i);
                    if (le > 0 && le < tx.length()) { int pi = le - 1;
                        if (!Character.isWhitespace(tx.charAt(pi)) && !Character.isWhitespace(tx.charAt(le)) && tx.charAt(pi) != '-') cramped = true; } }
                if (!cramped) return;
                // Stops within half a pixel of the floor so the shrinking cannot go on forever.
                if (t.getTextSize() <= floor + 0.5f) return;
                final float nx = Math.max(floor, t.getTextSize() * 0.92f);
                // The new size is posted rather than set inside the layout callback; it triggers a
                // fresh layout, and this listener checks again.
                t.post(new Runnable() { @Override public void run() { t.setTextSize(TypedValue.COMPLEX_UNIT_PX, nx); } });
            }
        });
        return t;
    }

    // ===== layout =====
    public static LinearLayout col() { LinearLayout l = new LinearLayout(ctx); l.setOrientation(LinearLayout.VERTICAL); return l; }
    public static LinearLayout row() { LinearLayout l = new LinearLayout(ctx); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    public static LinearLayout.LayoutParams lp(int w, int h) { return new LinearLayout.LayoutParams(w, h); }
    public static LinearLayout.LayoutParams lpw() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }
    /**
     * Zero width with a weight makes the row share leftover width by weight.
     */
    public static LinearLayout.LayoutParams wt(float w) { return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w); }
    public static <T extends ViewGroup.MarginLayoutParams> T m(T lp, int l, int t, int r, int b) { lp.setMargins(dp(l), dp(t), dp(r), dp(b)); return lp; }

    /**
     * The parameter named dp does not hide the method, so dp(dp) still converts the height to
     * pixels.
     */
    public static View space(int dp) { View v = new View(ctx); v.setLayoutParams(lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(dp))); return v; }
    public static void pad(View v, int all) { v.setPadding(dp(all), dp(all), dp(all), dp(all)); }
    public static void pad(View v, int h, int vt) { v.setPadding(dp(h), dp(vt), dp(h), dp(vt)); }

    // ===== composite components =====
    public static LinearLayout card() {
        LinearLayout c = col();
        c.setBackground(round(SURF, 22, LINE));
        pad(c, 16);
        // Elevation shadow only in light mode; dark cards rely on the stroke.
        if (!dark) c.setElevation(dp(2.5f));
        return c;
    }

    public static LinearLayout tapCard(View.OnClickListener click) {
        LinearLayout c = card();
        // Replaces the plain card background with a ripple over the same rounded shape.
        c.setBackground(ripple(round(SURF, 22, LINE), 22));
        tap(c, click); // 3-D tilt + ripple
        return c;
    }

    // Press feedback: shrink and tilt toward the touch point, spring back on
    // release. Composes with any ripple the view already has.
    public static void tap(final View v, View.OnClickListener click) {
        v.setClickable(true);
        v.setOnClickListener(click);
        v.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View w, android.view.MotionEvent e) {
        if (e.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            // Clamped to 1 so a view not yet laid out cannot cause division by zero.
            float vw = Math.max(1, w.getWidth()), vh = Math.max(1, w.getHeight());
            float strength = vw > dp(300) ? 5f : 9f;   // wide cards tilt less
            // Uses raw density, not dens, so the text-size option does not change the perspective.
            w.setCameraDistance(8000 * ctx.getResources().getDisplayMetrics().density);
            // With strength 9, a touch at the top edge gives rotationX +4.5 and one at the right
            // edge rotationY +4.5; the centre gives no tilt.
            w.animate().setStartDelay(0).scaleX(.965f).scaleY(.965f)
                .rotationX((0.5f - e.getY()/vh) * strength)
                .rotationY((e.getX()/vw - 0.5f) * strength)
                .setDuration(110).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
        } else if (e.getAction() == android.view.MotionEvent.ACTION_UP || e.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
            w.animate().setStartDelay(0).scaleX(1f).scaleY(1f).rotationX(0f).rotationY(0f)
                .setDuration(260).setInterpolator(new android.view.animation.OvershootInterpolator(2.2f)).start(); // soft 3-D spring
        }
        return false; // let the ripple + click still run
    } });
    }

    // ===== icons (drawable/ic_<name>, falling back to ic_spark) =====
    public static Drawable icon(String name, int color) {
        // Strips an "i-" prefix and swaps dashes for underscores: "i-wa" becomes ic_wa and
        // "arrow-left" becomes ic_arrow_left.
        String n = name.startsWith("i-") ? name.substring(2) : name;
        int res = ctx.getResources().getIdentifier("ic_" + n.replace('-', '_'), "drawable", ctx.getPackageName());
        // If ic_spark is also absent, res stays 0 and getDrawable below throws.
        if (res == 0) res = ctx.getResources().getIdentifier("ic_spark", "drawable", ctx.getPackageName());
        // mutate() gives this drawable its own state, so tinting it does not recolour other
        // drawables loaded from the same resource.
        Drawable d = ctx.getDrawable(res).mutate();
        d.setTint(tone(color));
        return d;
    }

    // In dark mode, opaque colours that are too dark (luminance < 0.36) are
    // lightened step by step so they stay visible. Everything else is returned unchanged.
    public static int tone(int color) {
        if (!dark || Color.alpha(color) < 200) return color;
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Each step moves every channel 18% toward 255, at most 8 times; pure black goes 45, 82,
        // 113, 138, 159, 176 and stops there at luminance about 0.43.
        for (int k = 0; k < 8 && lum(r, g, b) < 0.36; k++) {
            r = (int) ((255 - r) * 0.18f + r);
            g = (int) ((255 - g) * 0.18f + g);
            b = (int) ((255 - b) * 0.18f + b);
        }
        return Color.argb(Color.alpha(color), r, g, b);
    }
    public static double lum(int r, int g, int b) {
        double[] c = {r / 255.0, g / 255.0, b / 255.0};
        // Converts sRGB channels to linear light before weighting, the relative-luminance formula
        // used for WCAG contrast.
        for (int i = 0; i < 3; i++) c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    public static ImageView ico(String name, int sizeDp, int color) {
        ImageView iv = new ImageView(ctx);
        iv.setImageDrawable(icon(name, color));
        iv.setLayoutParams(lp(dp(sizeDp), dp(sizeDp)));
        return iv;
    }

    // tinted rounded icon badge
    public static FrameLayout badge(String name, int color, int sizeDp) {
        FrameLayout b = new FrameLayout(ctx);
        // translucent tint of the colour instead of a solid fill
        int bfill = alpha(tone(color), dark ? 0.20f : 0.13f);
        b.setBackground(round(bfill, sizeDp * 0.32f));
        ImageView iv = ico(name, Math.round(sizeDp * 0.5f), color);
        int in = dp(sizeDp * 0.5f);
        b.addView(iv, new FrameLayout.LayoutParams(in, in, Gravity.CENTER));
        b.setLayoutParams(lp(dp(sizeDp), dp(sizeDp)));
        return b;
    }

    // solid badge: white glyph on a gradient of the colour
    public static FrameLayout solidBadge(String name, int color, int sizeDp) {
        FrameLayout b = new FrameLayout(ctx);
        // The lighter stop adds 38 to each channel, capped at 255, and Color.rgb makes it opaque;
        // 0xFF2060A0 gives 0x4686C6.
        int c2 = Color.rgb(Math.min(255, Color.red(color) + 38), Math.min(255, Color.green(color) + 38), Math.min(255, Color.blue(color) + 38));
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c2, color});
        gd.setCornerRadius(dp(sizeDp * 0.32f));
        b.setBackground(gd);
        b.setElevation(dp(3));
        int in = Math.round(sizeDp * 0.52f);
        ImageView iv = new ImageView(ctx);
        Drawable d = icon(name, 0xFFFFFFFF);
        d.setTint(0xFFFFFFFF);
        iv.setImageDrawable(d);
        b.addView(iv, new FrameLayout.LayoutParams(dp(in), dp(in), Gravity.CENTER));
        b.setLayoutParams(lp(dp(sizeDp), dp(sizeDp)));
        return b;
    }

    // Button (ripple + tap tilt)
    public static LinearLayout btn(String label, final String icon, int bg, int fg, View.OnClickListener click) {
        LinearLayout b = row();
        b.setGravity(Gravity.CENTER);
        b.setBackground(ripple(round(bg, 16), 16));
        b.setPadding(dp(18), dp(13), dp(18), dp(13));
        b.setMinimumHeight(dp(50));
        // An 8 dp wide, 1 px tall spacer separates the icon from the label.
        if (icon != null) { b.addView(ico(icon, 18, fg)); View sp = new TextView(ctx); sp.setLayoutParams(lp(dp(8), 1)); b.addView(sp); }
        TextView t = tv(label, 14.5f, fg, 700);
        t.setGravity(Gravity.CENTER);
        b.addView(t);
        tap(b, click);
        return b;
    }

    public static LinearLayout primary(String label, String icon, View.OnClickListener click) {
        // The transparent fill passed here is replaced by the gradient background below.
        LinearLayout b = btn(label, icon, 0, 0xFFFFFFFF, click);
        // gradient from brand to a slightly darker brand
        int mid = Theme.mix(BRAND, 0xFF000000, 0.16f);
        b.setBackground(ripple(grad(BRAND, mid, 16), 16));
        b.setElevation(dp(dark ? 2 : 4));
        return b;
    }

    public static LinearLayout waBtn(String label, View.OnClickListener click) { return btn(label, "i-wa", WA, 0xFFFFFFFF, click); }

    public static LinearLayout ghost(String label, String icon, View.OnClickListener click) {
        LinearLayout b = btn(label, icon, SURF2, TEXT, click);
        // outlined surface
        b.setBackground(ripple(round(SURF2, 16, LINE), 16));
        return b;
    }

    // pill chip
    public static TextView chip(String label, boolean active) {
        TextView t = tv(label, 13f, active ? 0xFFFFFFFF : TEXT, 700);
        // A 999 dp radius is far beyond any chip height, which gives fully rounded ends.
        t.setBackground(active ? round(BRAND, 999) : round(SURF2, 999, LINE));
        t.setPadding(dp(14), dp(8), dp(14), dp(8));
        return t;
    }

    // small tone pill
    public static TextView pill(String text, int color) {
        TextView t = tv(text, 12f, color, 700);
        t.setBackground(round(alpha(color, dark ? .20f : .12f), 999));
        t.setPadding(dp(10), dp(4), dp(10), dp(4));
        return t;
    }

    // Section header: left gradient bar + title, with an optional small text action.
    public static LinearLayout section(String title, String action, View.OnClickListener act) {
        LinearLayout r = row();
        r.setPadding(dp(2), dp(22), dp(2), dp(10));
        // left gradient bar, 4dp wide, 18dp high
        View bar = new View(ctx);
        bar.setBackground(grad(BRAND, Theme.mix(BRAND, 0xFF000000, 0.20f), 4));
        bar.setLayoutParams(lp(dp(4), dp(18)));
        r.addView(bar);
        TextView t = h(title, 18); t.setPadding(dp(10), 0, 0, 0);
        // The weighted title takes the remaining width, pushing the optional action to the right
        // end.
        r.addView(t, wt(1));
        if (action != null) {
            TextView a = tv(action, 13.5f, BRAND, 700); a.setPadding(dp(8), dp(4), dp(4), dp(4));
            // The action also gets tap()'s tilt and spring.
            tap(a, act); r.addView(a);
        }
        return r;
    }

    public static HorizontalScrollView hs(LinearLayout lay) {
        HorizontalScrollView sc = new HorizontalScrollView(ctx);
        sc.setHorizontalScrollBarEnabled(false);
        sc.setOverScrollMode(View.OVER_SCROLL_NEVER); // no overscroll effect
        // With padding clipping off, children can draw into the scroll view's padding, such as
        // shadows at the edges.
        sc.setClipToPadding(false);
        sc.addView(lay);
        return sc;
    }

    // grid built from rows of weighted cells
    public static LinearLayout grid(int cols, View[] cells, int gapDp) {
        LinearLayout g = col();
        // Builds one row per cols cells; cols must be at least 1 or i never advances. Five cells
        // in 2 columns give rows starting at 0, 2 and 4.
        for (int i = 0; i < cells.length; i += cols) {
            LinearLayout r = row();
            r.setGravity(Gravity.TOP);
            // Baseline alignment off and MATCH_PARENT height let each cell stretch to the tallest
            // cell in its row.
            r.setBaselineAligned(false);
            for (int c = 0; c < cols; c++) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                if (c > 0) p.leftMargin = dp(gapDp);
                // An empty filler keeps a short last row's cells the same width as the rows above.
                if (i + c < cells.length) r.addView(cells[i + c], p);
                else r.addView(new View(ctx), p);
            }
            LinearLayout.LayoutParams rp = lpw();
            if (i > 0) rp.topMargin = dp(gapDp);
            g.addView(r, rp);
        }
        return g;
    }

    // ===== image library =====
    // Images are loaded from assets/img/<name>.webp and cached by name.
    public static Bitmap bmp(String name) {
        Bitmap b = IMG.get(name);
        // A missing asset throws and returns null without caching, so later calls try to open it
        // again.
        if (b != null) return b;
        try {
            java.io.InputStream in = ctx.getAssets().open("img/" + name + ".webp");
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            b = BitmapFactory.decodeStream(in, null, o);
            in.close();
            IMG.put(name, b);
            return b;
        } catch (Exception e) { return null; }
    }

    // center-crop ImageView, rounded when rdp > 0
    public static ImageView img(String name, float rdp) {
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap b = bmp(name);
        if (b != null) iv.setImageBitmap(b);
        iv.setBackgroundColor(SURF2); // shown when the image is missing
        if (rdp > 0) clip(iv, rdp);
        return iv;
    }

    // file path to image name without folder and extension; null gives "contact"
    public static String imgName(String file) {
        if (file == null) return "contact";
        // Keeps the part after the last slash and drops the extension: "a/b/photo.jpg" gives
        // "photo", while ".hidden" stays whole because its dot is at 0.
        String n = file.substring(file.lastIndexOf('/') + 1);
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    // fade, slide and tilt in, staggered by index
    public static void enter(View v, int index) {
        // The pivot 120 dp below the top sets where the 14 degree tilt hinges.
        v.setAlpha(0f); v.setTranslationY(dp(18)); v.setCameraDistance(9000 * ctx.getResources().getDisplayMetrics().density); v.setPivotY(dp(120)); v.setRotationX(14f);
        v.animate().setStartDelay(0)
           .setInterpolator(AD).alpha(1f).translationY(0f).rotationX(0f).setStartDelay(Math.min(index, 10) * 45L).setDuration(420)
           .setInterpolator(new android.view.animation.DecelerateInterpolator(2f)).start();
    }

    // tap ping: scale .6 to 1 with an overshoot
    public static void pop(View v) {
        // Starts invisible at 60% size so the overshoot grows past full size before settling.
        v.setScaleX(.6f); v.setScaleY(.6f); v.setAlpha(0f);
        v.animate().setStartDelay(0)
           .setInterpolator(AD).scaleX(1f).scaleY(1f).alpha(1f).setDuration(380)
           .setInterpolator(new android.view.animation.OvershootInterpolator(1.6f)).start();
    }

    // count-up numbers: eased from 0 to target

    public static void countUp(final TextView t, double target, final int decimals, final String suffix, long delay) {

        // The animator runs on float, so a large or very precise double target loses precision.
        final android.animation.ValueAnimator a = android.animation.ValueAnimator.ofFloat(0f, (float) target);

        a.setDuration(1300); a.setStartDelay(delay); a.setInterpolator(new android.view.animation.DecelerateInterpolator(2f));

        a.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() { public void onAnimationUpdate(android.animation.ValueAnimator an) {

            float v = (Float) an.getAnimatedValue();

            // Locale.US keeps a dot as the decimal separator; with decimals 0 the value is
            // rounded, so a target of 4.5 with 1 decimal and suffix "%" ends as "4.5%".
            t.setText((decimals > 0 ? String.format(java.util.Locale.US, "%." + decimals + "f", v) : String.valueOf(Math.round(v))) + suffix);

        } });

        a.start();

    }

    public U() {}
}
