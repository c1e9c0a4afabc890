/*
 * Builds the app's styled views from a light or dark palette that init() loads into static fields,
 * so init() must run before any colour field is read; page() and drawer() call it themselves.
 * Small factories for text, cards, buttons, chips, tiles and fields sit on top of U's helpers and
 * feed two composite builders. page() assembles a full screen: top bar, header, then content.
 * drawer() adds a sliding navigation panel to the activity's root. Its nested Entry tree is
 * rendered by addEntries, hasCur and entry, and every item shares one closer that slides the panel
 * out before navigating.
 */
package in.valberen.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared theme for the app: the light/dark palette, text styles, cards,
 * buttons, list rows, fields, the page chrome and the navigation drawer.
 * Headings use the display face from {@code assets/fonts/sg-700.ttf}.
 */
final class W {
    /** Gradient colours of the top bar (top, bottom). */
    static final int NAV1 = Color.parseColor("#24418F");
    static final int NAV2 = Color.parseColor("#1B3170");
    static final int GOLD = Color.parseColor("#FFD862");

    /** Tag for content views that manage their own scrolling. */
    static final String FILL = "fill-page";

    /**
     * inited and dark record which palette the colour fields hold, so init() can tell when U.dark
     * has changed since the last load.
     */
    static boolean inited, dark;
    /**
     * Palette slots, filled only by init(); each holds 0 until the first init() call.
     */
    static int BG, CARD, LINE, INK, MUTED, FAINT, BLUE, KICK, SOFT, FIELD, OK, RED, AMBER, PURPLE;
    static Typeface DISP; // display face for headings

    public static void init() {
        // Returns early only when a palette is already loaded for the current U.dark value.
        // Toggling the theme elsewhere makes the next call reload every colour.
        if (inited && dark == U.dark) return;
        inited = true; dark = U.dark;
        if (dark) {
            BG     = c("#0C1423");   // deep inky navy
            CARD   = c("#142137");   // elevated slate card
            LINE   = c("#2D405E");   // softer border
            INK    = c("#EDF3FF");   // cool off-white
            MUTED  = c("#B0BED3");
            FAINT  = c("#7D8DA8");
            BLUE   = c("#3B82F6");   // brand blue as the dark-mode accent
            KICK   = c("#9ABAFF");
            SOFT   = c("#1A2A47");
            FIELD  = c("#101B2E");
            OK     = c("#34D399");
            RED    = c("#F87171");
            AMBER  = c("#FBBF24");
            PURPLE = c("#A78BFA");
        } else {
            BG     = c("#F4F7FC");   // faintly cool page
            CARD   = Color.WHITE;    // elevated cards
            LINE   = c("#DCE4EF");
            INK    = c("#0B1529");   // deep ink
            MUTED  = c("#4D5C74");
            FAINT  = c("#8A97AD");
            BLUE   = c("#2563EB");   // primary blue
            KICK   = c("#185DF2");
            SOFT   = c("#EAF1FE");   // blue-tint wash
            FIELD  = Color.WHITE;
            OK     = c("#16A34A");
            RED    = c("#DC2626");
            AMBER  = c("#D97706");
            PURPLE = c("#7C3AED");
        }
        // Display face for headings. Loaded once; falls back to the extra-bold
        // body font if the asset can't be loaded.
        if (DISP == null) {
            // The typeface is loaded once and kept across theme switches, because the null check
            // skips this block on later calls. Any load failure falls back to U.F8, so DISP is
            // non-null after the first init().
            try { DISP = Typeface.createFromAsset(U.ctx.getAssets(), "fonts/sg-700.ttf"); }
            catch (Exception e) { DISP = U.F8; }
        }
    }

    public static int c(String hex) { return Color.parseColor(hex); }
    /**
     * Thin pass-throughs to U so callers can use W alone.
     */
    public static int dp(float v) { return U.dp(v); }
    public static TextView tv(String s, float sp, int color, int weight) { return U.tv(s, sp, color, weight); }

    // ── Type ──────────────────────────────────────────────────────────────
    public static TextView h(String s, float sp) { TextView v = tv(s, sp, INK, 800); v.setTypeface(DISP); v.setLetterSpacing(-0.02f); return v; }
    public static TextView p(String s)                                  { return tv(s, 14, MUTED, 500); }
    /**
     * Upper-casing uses Locale.ROOT, so the result does not change with the device language.
     */
    public static TextView kicker(String s) { TextView v = tv(s.toUpperCase(Locale.ROOT), 11.5f, KICK, 800); v.setLetterSpacing(0.06f); return v; }

    // ── Surfaces ──────────────────────────────────────────────────────────
    public static GradientDrawable box(int fill, float radius) { return U.round(fill, radius, LINE); }

    public static LinearLayout card() {
        LinearLayout c = U.col();
        c.setBackground(box(CARD, 16));
        c.setPadding(dp(16), dp(16), dp(16), dp(14));
        // Cards get elevation only in light mode; in dark mode they rely on their fill and border
        // alone.
        if (!dark) c.setElevation(dp(1)); // soft lift in light mode
        return c;
    }

    public static LinearLayout tapCard(View.OnClickListener l) {
        LinearLayout c = card();
        // Replaces the plain card background with a rippled copy of the same box, so the look is
        // kept and a touch effect is added.
        c.setBackground(U.ripple(box(CARD, 16), 16));
        c.setClickable(true); c.setOnClickListener(l);
        return c;
    }

    // ── Buttons ───────────────────────────────────────────────────────────
    public static LinearLayout btn(String text, String icon, int bg, int fg, int stroke, float sp, View.OnClickListener l) {
        LinearLayout b = U.row();
        b.setGravity(Gravity.CENTER);
        // A stroke of 0 means no border, so a colour whose int value is 0 cannot be used as a
        // border.
        GradientDrawable shape = stroke == 0 ? U.round(bg, 10) : U.round(bg, 10, stroke);
        b.setBackground(U.ripple(shape, 10));
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        // The minimum height follows the text size: above 13sp the button is 46dp tall, otherwise
        // 36dp. primary and ghost use 14.5sp and get 46dp; small uses 12.5sp, gets 36dp, then
        // overrides it to 34dp.
        b.setMinimumHeight(dp(sp > 13 ? 46 : 36));
        // With an icon, an 8dp-wide empty view is added between the icon and the label as a
        // spacer.
        if (icon != null) { b.addView(U.ico(icon, 17, fg)); b.addView(new View(U.ctx), U.lp(dp(8), 1)); }
        TextView tv = tv(text, sp, fg, 800); tv.setGravity(Gravity.CENTER); b.addView(tv);
        b.setClickable(true); b.setOnClickListener(l);
        return b;
    }
    public static LinearLayout primary(String text, String icon, View.OnClickListener l) {
        LinearLayout b = btn(text, icon, BLUE, Color.WHITE, 0, 14.5f, l);
        if (!dark) b.setElevation(dp(2));
        return b;
    }
    public static LinearLayout ghost(String text, String icon, View.OnClickListener l) { return btn(text, icon, CARD, INK, LINE, 14.5f, l); }
    public static LinearLayout small(String text, View.OnClickListener l) {
        LinearLayout b = btn(text, null, CARD, INK, LINE, 12.5f, l);
        // Resets the padding and height that btn applied, giving a tighter button than the 12.5sp
        // rule alone would.
        b.setPadding(dp(12), dp(6), dp(12), dp(6)); b.setMinimumHeight(dp(34)); return b;
    }

    public static TextView chip(String text, boolean active) {
        TextView tv = tv(text, 13, active ? Color.WHITE : INK, 700);
        // A radius of 999 is larger than half of any chip's height, so both ends become fully
        // round. The active state swaps the bordered card fill for a solid BLUE.
        tv.setBackground(active ? U.round(BLUE, 999) : U.round(CARD, 999, LINE));
        tv.setPadding(dp(14), dp(8), dp(14), dp(8));
        return tv;
    }
    public static TextView pill(String text, int color) { return U.pill(text, color); }

    // ── Section / header rows ─────────────────────────────────────────────
    public static LinearLayout section(String title, String action, View.OnClickListener onAction) {
        LinearLayout row = U.row();
        row.setPadding(dp(2), dp(18), dp(2), dp(10));
        // The title takes all free width through weight 1, which pushes the optional action button
        // to the right edge.
        row.addView(h(title, 16), U.wt(1));
        if (action != null) row.addView(small(action, onAction));
        return row;
    }
    public static LinearLayout titled(String title, String action, View.OnClickListener onAction) {
        LinearLayout c = card();
        LinearLayout head = U.row();
        head.addView(h(title, 16), U.wt(1));
        if (action != null) head.addView(small(action, onAction));
        // A 10dp bottom margin separates the heading row from whatever the caller adds to the card
        // next.
        c.addView(head, U.m(U.lpw(), 0, 0, 0, 10));
        return c;
    }

    // ── Icon tiles ────────────────────────────────────────────────────────
    public static View tile(String iconOrLetters, int color) {
        FrameLayout tile = new FrameLayout(U.ctx);
        // The tint is stronger in dark mode (22% against 12%), so the tile stays visible on the
        // darker card.
        tile.setBackground(U.round(U.alpha(color, dark ? 0.22f : 0.12f), 12));
        // Strings starting with "i-" are treated as icon names; anything else is drawn as text
        // that fills the tile.
        if (iconOrLetters.startsWith("i-")) {
            tile.addView(U.ico(iconOrLetters, 20, color),
                new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        } else {
            TextView tv = tv(iconOrLetters, 19, color, 800);
            tv.setGravity(Gravity.CENTER);
            tile.addView(tv, new FrameLayout.LayoutParams(-1, -1));
        }
        tile.setLayoutParams(U.lp(dp(42), dp(42)));
        return tile;
    }

    /** Initials avatar circle — gradient (blue→purple) with white initials. */
    public static View avatar(String who) {
        // Collects up to two initials from whitespace-separated words. For example, "  ada
        // lovelace king " becomes "AL", because the third word is skipped once two letters are
        // held.
        String s = who == null ? "" : who.trim(), ini = "";
        for (String p : s.split("\\s+")) if (!p.isEmpty() && ini.length() < 2) ini += Character.toUpperCase(p.charAt(0));
        // A null, blank or whitespace-only name falls back to "AS". The gradient below uses fixed
        // colours, so the avatar looks the same in both themes.
        TextView tv = tv(ini.isEmpty() ? "AS" : ini, 13, Color.WHITE, 800);
        tv.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c("#2563EB"), c("#7C3AED")});
        g.setShape(GradientDrawable.OVAL);
        tv.setBackground(g);
        tv.setLayoutParams(U.lp(dp(38), dp(38)));
        return tv;
    }

    public static void field(View v) {
        v.setBackground(U.round(FIELD, 10, LINE));
        v.setPadding(dp(14), dp(12), dp(14), dp(12));
        // The check covers EditText too, since it is a TextView. Other views get only the
        // background and padding.
        if (v instanceof TextView) { ((TextView) v).setTextColor(INK); ((TextView) v).setHintTextColor(FAINT); }
    }

    // ── Top bar parts ─────────────────────────────────────────────────────
    public static Drawable bar() {
        // The bar gradient uses the fixed NAV colours, so it looks the same in light and dark
        // mode.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{NAV1, NAV2});
    }
    public static TextView barTxt(String s, View.OnClickListener l) {
        TextView b = new TextView(U.ctx); b.setText(s); b.setTextColor(Color.WHITE);
        b.setTypeface(U.F8); b.setGravity(Gravity.CENTER); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setBackground(U.ripple(U.round(U.alpha(Color.WHITE, 0.10f), 10, U.alpha(Color.WHITE, 0.3f)), 10));
        b.setClickable(true); b.setOnClickListener(l);
        // Tagged "fixed", unlike barBtn, which sets no tag.
        b.setTag("fixed");
        b.setLayoutParams(U.m(U.lp(dp(36), dp(36)), 4, 0, 0, 0));
        return b;
    }
    public static View barBtn(String ico, String label, View.OnClickListener l) {
        LinearLayout b = U.row(); b.setGravity(Gravity.CENTER);
        b.setBackground(U.ripple(U.round(U.alpha(Color.WHITE, 0.10f), 10, U.alpha(Color.WHITE, 0.3f)), 10));
        // Without a label the button is a square 40dp icon with no side padding. With a label it
        // wraps its content, padded 12dp on each side.
        b.setPadding(dp(label == null ? 0 : 12), 0, dp(label == null ? 0 : 12), 0);
        b.addView(U.ico(ico, 18, Color.WHITE));
        if (label != null) b.addView(tv(label, 14, Color.WHITE, 800), U.m(new LinearLayout.LayoutParams(-2, -2), 8, 0, 0, 0));
        b.setClickable(true); b.setOnClickListener(l);
        b.setLayoutParams(U.lp(label == null ? dp(40) : -2, dp(40)));
        return b;
    }

    /**
     * The page chrome. Gradient top bar (back, menu, title, text-size and theme
     * tools, home), page header (kicker + title + optional trailing widget and
     * extra row), then the content, hosted in a scroll view unless tagged FILL.
     */
    public static LinearLayout page(String kicker, String title, View content, View headerWidget, View extra,
                             boolean home, Runnable onMenu, Runnable onHome, Runnable onBack) {
        // Refreshes the palette first, so a page built after a theme toggle uses the new colours.
        init();
        LinearLayout p = U.col();
        p.setBackgroundColor(BG);
        p.setClickable(true); // swallow taps so they don't reach views underneath
        // The root is tagged with the title string.
        p.setTag(title);
        // Top bar
        LinearLayout top = U.row();
        top.setBackground(bar());
        top.setPadding(dp(10), dp(8), dp(10), dp(8));
        if (!home) {
            // The back button appears on every non-home page. onBack must then be non-null, or the
            // tap throws when the lambda runs.
            View back = barBtn("i-back", null, (v) -> onBack.run());
            top.addView(back);
            ((LinearLayout.LayoutParams) back.getLayoutParams()).rightMargin = dp(8);
        }
        if (onMenu != null) top.addView(barBtn("i-menu", "Menu", (v) -> onMenu.run()));
        // The title is single-line and takes the remaining width, with 12dp on its left and 8dp on
        // its right.
        top.addView(U.one(tv(title, 15, Color.WHITE, 700)), U.m(U.wt(1), 12, 0, 8, 0));
        // Text size and light/dark toggles, shown when there is a menu.
        if (onMenu != null) {
            // The text-size and theme controls are only added when onMenu is non-null, so a page
            // without a menu has no bar tools.
            top.addView(barTxt("A\u2212", (v) -> Adm.fontStep(-1)));
            top.addView(barTxt("A+", (v) -> Adm.fontStep(1)));
            // The glyph and its description name the mode a tap switches to, not the current one.
            View theme = barTxt(dark ? "\u2600" : "\u263E", (v) -> Adm.toggleTheme());
            theme.setContentDescription(dark ? "Light mode" : "Dark mode");
            top.addView(theme);
            ((LinearLayout.LayoutParams) theme.getLayoutParams()).rightMargin = dp(6);
        }
        // The home button needs both a non-home page and a menu, and onHome must then be non-null.
        if (!home && onMenu != null) top.addView(barBtn("i-home", null, (v) -> onHome.run()));
        p.addView(top, new LinearLayout.LayoutParams(-1, dp(56)));
        // Page header
        LinearLayout head = U.col();
        head.setBackgroundColor(CARD);
        head.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout hrow = U.row();
        hrow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout tcol = U.col();
        tcol.addView(kicker(kicker));
        tcol.addView(h(title, 21), U.m(U.lpw(), 0, 2, 0, 0));
        hrow.addView(tcol, U.wt(1));
        if (headerWidget != null) {
            // A view can have only one parent, and adding one that is still attached elsewhere
            // throws. Detaching it first lets callers reuse a widget across rebuilt pages.
            if (headerWidget.getParent() != null) ((ViewGroup) headerWidget.getParent()).removeView(headerWidget);
            // Style a text widget as a compact blue button.
            if (headerWidget instanceof TextView) {
                TextView tv = (TextView) headerWidget;
                // U.TS scales 13.5sp by the user's text-size setting.
                tv.setTextColor(Color.WHITE); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f * U.TS); tv.setTypeface(U.F8);
                tv.setBackground(U.ripple(U.round(BLUE, 10), 10));
                tv.setPadding(dp(14), dp(9), dp(14), dp(9)); tv.setGravity(Gravity.CENTER);
            }
            hrow.addView(headerWidget, U.m(new LinearLayout.LayoutParams(-2, -2), 10, 0, 0, 0));
        }
        head.addView(hrow, U.lpw());
        if (extra != null) head.addView(extra, U.m(U.lpw(), 0, 12, 0, 0));
        p.addView(head, U.lpw());
        // Hairline under the header
        View hair = new View(U.ctx); hair.setBackgroundColor(LINE);
        // On low-density screens dp(1) can round to 0. The max keeps the line at least 1px tall.
        p.addView(hair, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));
        // Content — pages tagged FILL manage their own scrolling and take the
        // remaining space directly; everything else is host-scrolled.
        if (content.getParent() != null) ((ViewGroup) content.getParent()).removeView(content);
        if (FILL.equals(content.getTag())) {
            // A height of 0 with weight 1 makes the content take exactly the space left below the
            // header.
            p.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            // fillViewport stretches short content to the full visible height, so the BG
            // background fills the screen.
            ScrollView sv = new ScrollView(U.ctx); sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false);
            sv.setBackgroundColor(BG);
            sv.addView(content, new FrameLayout.LayoutParams(-1, -2));
            p.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        return p;
    }

    // ── Navigation drawer (gradient brand header, active rows tinted+gold) ──
    public static final class Entry {
        /**
         * kids is left unset by the constructor and is filled in by the caller. A non-null kids
         * makes the entry a folder in addEntries, and a null go makes it a sub-heading there.
         */
        final String label; final Runnable go; final boolean sub; List<Entry> kids;
        public Entry(String l, Runnable g, boolean s) { label = l; go = g; sub = s; }
    }

    public static void drawer(MainActivity a, String roleShort, String sub, String cur,
                       LinkedHashMap<String, List<Entry>> groups, List<Entry> topItems, List<Entry> footItems) {
        init();
        // FrameLayout so a tap on the dark scrim anywhere closes the drawer.
        FrameLayout scrim = new FrameLayout(a);
        // The high elevation draws the drawer above the page views already in root. Being
        // clickable, the scrim also stops taps from reaching them.
        scrim.setElevation(dp(40)); scrim.setClickable(true);
        View dim = new View(a); dim.setBackgroundColor(c("#8C050C1E"));
        scrim.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout side = U.col();
        side.setBackgroundColor(CARD);
        side.setClickable(true);

        // Brand header — gradient bar with name + role.
        LinearLayout head = U.row();
        head.setBackground(bar());
        head.setPadding(dp(16), dp(16), dp(12), dp(14));
        LinearLayout hc = U.col();
        hc.addView(U.tv("Acme Solutions", 17, Color.WHITE, 800));
        hc.addView(U.tv(roleShort + " · " + sub, 12.5f, GOLD, 700),
            U.m(U.lpw(), 0, 2, 0, 0));
        head.addView(hc, U.wt(1));
        TextView close = tv("\u00D7", 26, Color.WHITE, 400);
        close.setGravity(Gravity.CENTER);
        close.setBackground(U.round(U.alpha(Color.WHITE, 0.12f), 10));
        head.addView(close, U.lp(dp(40), dp(40)));
        side.addView(head, U.lpw());

        // Scrollable nav body.
        ScrollView scroll = new ScrollView(a);
        LinearLayout nav = U.col();
        scroll.addView(nav, new FrameLayout.LayoutParams(-1, -2));
        side.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // The one-element array is a holder, so the close action can be built once and shared by
        // the × button, the dim area and every entry row.
        final Runnable[] closer = new Runnable[1];
        closer[0] = () -> {
            // Slides the panel left by its own measured width while the scrim fades out. Only
            // after the 200ms fade does it remove the scrim from root and from a.sheets, so both
            // stay in sync.
            side.animate().setStartDelay(0).translationX(-side.getWidth()).setDuration(180).start();
            scrim.animate().setStartDelay(0).alpha(0f).setDuration(200).withEndAction(() -> {
                a.root.removeView(scrim);
                a.sheets.remove(scrim);
            }).start();
        };
        close.setOnClickListener((v) -> closer[0].run());
        dim.setOnClickListener((v) -> closer[0].run());

        // Top-level items — never wrapped in a section.
        for (Entry it : topItems) nav.addView(entry(it, true, cur, closer[0]));

        // Collapsible sections, all collapsed by default except the one holding
        // the current page.
        for (Map.Entry<String, List<Entry>> g : groups.entrySet()) {
            // Groups with no entries are skipped completely, including their header and separator.
            if (g.getValue().isEmpty()) continue;
            LinearLayout body = U.col();
            body.setPadding(0, dp(4), 0, dp(8));
            body.setVisibility(View.GONE);

            LinearLayout hdr = U.row();
            hdr.setPadding(dp(16), 0, dp(16), 0);
            hdr.setMinimumHeight(dp(48));
            TextView name = tv(g.getKey(), 14, INK, 800);
            name.setLetterSpacing(0.02f);
            hdr.addView(name, U.wt(1));
            TextView chev = tv("\u2304", 18, INK, 700);
            hdr.addView(chev);

            // A section starts open only if it contains the current page at any depth. The
            // one-element array lets the click lambda flip the state.
            boolean[] open = new boolean[]{hasCur(g.getValue(), cur)};
            Runnable refresh = () -> {
                body.setVisibility(open[0] ? View.VISIBLE : View.GONE);
                chev.setRotation(open[0] ? 180 : 0);
                // An open section gets a translucent NAV1 wash, stronger in dark mode (25% against
                // 7%). A background of 0 means transparent when closed.
                hdr.setBackgroundColor(open[0] ? U.alpha(NAV1, dark ? 0.25f : 0.07f) : 0);
                name.setTextColor(open[0] ? (dark ? GOLD : NAV2) : INK);
            };
            hdr.setClickable(true);
            hdr.setOnClickListener((v) -> { open[0] = !open[0]; refresh.run(); });
            // Runs once right away so the first layout matches the starting open state.
            refresh.run();
            nav.addView(hdr, U.lpw());
            addEntries(a, body, g.getValue(), 0, cur, closer[0]);
            nav.addView(body, U.lpw());
            View sep = new View(a); sep.setBackgroundColor(LINE);
            nav.addView(sep, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));
        }

        // Footer items — always visible at the bottom of the drawer.
        View ft = new View(a); ft.setBackgroundColor(LINE);
        side.addView(ft, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));
        // Footer rows are added to the panel below the scroll view, not inside it, so they stay in
        // place while the nav list scrolls.
        for (Entry it : footItems) side.addView(entry(it, true, cur, closer[0]));

        // The panel width is the smaller of 340dp and 88% of the screen width. For example, on a
        // 1080px screen at density 3, 340dp is 1020px and 88% is 950px, so w is 950.
        int w = Math.min(dp(340), (int) (a.getResources().getDisplayMetrics().widthPixels * 0.88f));
        scrim.addView(side, new FrameLayout.LayoutParams(w, -1, Gravity.START));
        // The scrim stores its panel as its tag, and a.sheets records the scrim.
        scrim.setTag(side);
        a.root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        a.sheets.add(scrim);
        // Animate in.
        side.setTranslationX(-w);
        side.animate().setStartDelay(0).translationX(0).setDuration(220).start();
        dim.setAlpha(0f); dim.animate().setStartDelay(0).alpha(1).setDuration(220).start();
    }

    /** True if this node, or any descendant, is the page currently being viewed. */
    public static boolean hasCur(List<Entry> list, String cur) {
        // A depth-first search that matches labels exactly. Two entries with the same label would
        // both count as current.
        for (Entry e : list) {
            if (e.label.equals(cur)) return true;
            if (e.kids != null && hasCur(e.kids, cur)) return true;
        }
        return false;
    }

    /** Renders entries, rendering nested entries (those with kids) as collapsible folders. */
    public static void addEntries(MainActivity a, LinearLayout parent, List<Entry> list, int depth, String cur, Runnable closer) {
        for (Entry it : list) {
            if (it.kids != null) {
                LinearLayout kid = U.col();
                kid.setVisibility(View.GONE);
                LinearLayout row = U.row();
                // Folder rows are indented 28dp plus 14dp per depth level. For example, depth 2
                // gives 56dp.
                row.setPadding(dp(28 + depth * 14), 0, dp(16), 0);
                row.setMinimumHeight(dp(44));
                TextView lab = tv(it.label, 14.5f, INK, 700);
                row.addView(lab, U.wt(1));
                TextView caret = tv("\u203A", 20, FAINT, 700);
                row.addView(caret);
                // A folder starts expanded when any descendant is the current page. This way the
                // path to the active entry is visible when the drawer opens.
                boolean[] open = new boolean[]{hasCur(it.kids, cur)};
                Runnable refresh = () -> {
                    kid.setVisibility(open[0] ? View.VISIBLE : View.GONE);
                    // The caret turns 90 degrees when open. Folder labels take the same gold or
                    // NAV2 highlight as section headers.
                    caret.setRotation(open[0] ? 90 : 0);
                    lab.setTextColor(open[0] ? (dark ? GOLD : NAV2) : INK);
                };
                row.setClickable(true);
                row.setOnClickListener((v) -> { open[0] = !open[0]; refresh.run(); });
                refresh.run();
                parent.addView(row, U.lpw());
                // Children are built into the hidden kid column right away, one level deeper, so
                // toggling only changes visibility.
                addEntries(a, kid, it.kids, depth + 1, cur, closer);
                parent.addView(kid, U.lpw());
            } else {
                // An entry with no action becomes a sub-heading rather than a tappable row.
                View v = (it.go == null) ? subHead(it.label) : entry(it, false, cur, closer);
                // Nested leaves keep their own base padding and gain 14dp per level. For example,
                // a depth-1 entry row moves from 28dp to 42dp.
                if (depth > 0) v.setPadding(v.getPaddingLeft() + dp(depth * 14), v.getPaddingTop(),
                                            v.getPaddingRight(), v.getPaddingBottom());
                parent.addView(v);
            }
        }
    }

    public static View subHead(String text) {
        TextView tv = tv(text.toUpperCase(Locale.ROOT), 11, FAINT, 800);
        tv.setLetterSpacing(0.06f);
        tv.setPadding(dp(28), dp(10), dp(16), dp(4));
        return tv;
    }

    public static View entry(Entry it, boolean top, String cur, Runnable closer) {
        boolean active = it.label.equals(cur);
        // Top-level and active rows are drawn extra-bold; nested inactive rows use weight 600.
        TextView row = tv(it.label, 14.5f, INK, active ? 800 : (top ? 800 : 600));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(dp(top ? 48 : 44));
        row.setPadding(dp(top ? 16 : 28), dp(6), dp(16), dp(6));
        GradientDrawable bgd = new GradientDrawable();
        // The current page's row gets a faint 12% tint; all other rows are transparent under the
        // ripple.
        bgd.setColor(it.label.equals(cur) ? U.alpha(c("#FFB400"), 0.12f) : Color.TRANSPARENT);
        row.setBackground(U.ripple(bgd, 0));
        row.setClickable(true);
        // Starts the close animation first, then runs the action 160ms later on the row's message
        // queue. This lets the slide-out begin before the next page is built.
        row.setOnClickListener((v) -> { closer.run(); row.postDelayed(it.go, 160); });
        return row;
    }

    // ── Misc ──────────────────────────────────────────────────────────────
    public static LinearLayout list() { LinearLayout c = card(); c.setPadding(0, dp(4), 0, dp(4)); return c; }
    /**
     * Limits the text to one line and ends it with an ellipsis when it does not fit.
     */
    public static TextView one(TextView tv) { tv.setSingleLine(true); tv.setEllipsize(TextUtils.TruncateAt.END); return tv; }
    public static void style(EditText e) { field(e); }
    /**
     * Converts sp to pixels using the current display metrics, cutting off any fraction. For
     * example, 14sp at a scaled density of 3 gives 42.
     */
    public static int sp(float sp) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, U.ctx.getResources().getDisplayMetrics()); }
}
