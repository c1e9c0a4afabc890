package in.valberen.app;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Screens {
    static final String GET_URL = "https://shop.example/get.html";
    static HorizontalScrollView unusedH;
    static final LinkedHashMap<String,String> UNUSED = new LinkedHashMap<>();

    // =======================================================================
    // Home
    // =======================================================================
    public static LinearLayout body() {
        LinearLayout col = U.col();
        col.setPadding(U.dp(16), U.dp(6), U.dp(16), U.dp(28));
        return col;
    }

    public static int[] nowIST() {
        // The result is read in Asia/Kolkata regardless of the device zone. It holds {hour 0–23,
        // minute, day of week with Calendar.SUNDAY = 1}.
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        return new int[]{ c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE), c.get(java.util.Calendar.DAY_OF_WEEK) };
    }

    public static boolean isOpen() {
        // Any special-hours entry in effect right now counts as closed.
        JSONObject vh = Hours.now();
        if (vh != null) return false;
        int[] t = nowIST();
        int cur = t[0];
        // Only the hour is compared and close is exclusive. With the defaults 8 and 22, the shop
        // counts as open from 8:00 through 21:59. If "close" is not greater than "open", this
        // returns false all day.
        return cur >= D.shop.optInt("open", 8) && cur < D.shop.optInt("close", 22);
    }

    public static void add(LinearLayout col, View v, int topDp) {
        LinearLayout.LayoutParams lp = U.lpw();
        lp.topMargin = U.dp(topDp);
        col.addView(v, lp);
    }

    /** A 3D stage for a scene; tapping it runs the action that fits the scene. */
    public static View stage3d(MainActivity a, String scene, int heightDp, String badge) {
        FrameLayout stage = new FrameLayout(a);
        int c0, c1;
        if (U.dark) { c0 = 0xFF0B1633; c1 = 0xFF050A18; }
        else        { c0 = 0xFFF3F7FF; c1 = 0xFFDFE9FB; }
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c0, c1});
        bg.setCornerRadius(U.dp(22));
        bg.setStroke(U.dp(1), U.LINE);
        stage.setBackground(bg);
        U.clip(stage, 22);

        Stage3D cube = new Stage3D(a, scene);
        final String sc = scene;
        cube.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Scenes are dispatched in three groups: home/cctv, contact/about, and everything
            // else. The hint text at 85 uses the same grouping, so change both together.
            if ("home".equals(sc) || "cctv".equals(sc)) { Cctv.home(a); return; }
            if ("contact".equals(sc) || "about".equals(sc)) { a.maps(); return; }
            // Every other scene goes to WhatsApp. For example, scene "tv" asks about "tv
            // products", and "services" reads "your services".
            String item = "services".equals(sc) ? "your services" : (sc + " products");
            a.wa("Hi Acme Electronics, I want to know about " + item + ".");
        }});
        stage.addView(cube, new FrameLayout.LayoutParams(-1, -1));

        if (badge != null) {
            LinearLayout pill = U.row();
            pill.setPadding(U.dp(10), U.dp(6), U.dp(12), U.dp(6));
            pill.setBackground(U.round(0xD90B2A6B, 8));
            pill.addView(Fx.pulse(a, 0xFF22B8FF, 5));
            TextView bt = U.tv(badge, 13f, 0xFFFFFFFF, 600);
            bt.setPadding(U.dp(6), 0, 0, 0);
            pill.addView(bt);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
            lp.leftMargin = U.dp(22); lp.topMargin = U.dp(22);
            stage.addView(pill, lp);
        }
        String hintText = ("home".equals(sc) || "cctv".equals(sc)) ? "Tilt to look around \u00B7 tap for My CCTV"
                        : (("contact".equals(sc) || "about".equals(sc)) ? "Tilt to look around \u00B7 tap for directions"
                        : "Tilt to look around \u00B7 tap to enquire");
        TextView hint = U.tv(hintText, 11f, 0xFFEAF1FF, 700);
        hint.setBackground(U.round(0x990A1430, 99));
        hint.setPadding(U.dp(10), U.dp(5), U.dp(10), U.dp(5));
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hlp.bottomMargin = U.dp(22);
        stage.addView(hint, hlp);
        // The hint stays fully visible for 5 s, then fades out over 0.8 s.
        hint.animate().alpha(0f).setStartDelay(5000).setDuration(800).start();

        // The stage sets its own height here, but add() overrides it (see home), so callers
        // re-apply it.
        stage.setLayoutParams(new LinearLayout.LayoutParams(-1, U.dp(heightDp)));
        return stage;
    }

    public static View home(final MainActivity a) {
        LinearLayout root = body();

        // Top bar: brand mark + wordmark + settings
        LinearLayout top = U.row();
        top.setPadding(0, U.dp(8), 0, U.dp(12));
        ImageView mark = U.img("shree-mark", 14);
        mark.setBackgroundColor(0);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(mark, U.lp(U.dp(46), U.dp(46)));
        LinearLayout ident = U.col();
        ident.setPadding(U.dp(12), 0, 0, 0);
        ident.addView(U.one(U.h("Acme Electronics", 20)));
        LinearLayout openRow = U.row();
        boolean livenow = isOpen();
        openRow.addView(Fx.pulse(a, livenow ? U.OK : U.RED, 6));
        JSONObject vhh = Hours.now();
        // When a special-hours entry is in effect, its own line replaces the open/closed text.
        // isOpen() is always false in that case, so the dot and the text are both red.
        TextView openTv = U.one(U.tv(vhh != null ? Hours.line(vhh) : ((livenow ? D.t("open") : D.t("closed")) + " \u00B7 " + D.t("hoursV")), 12.5f, livenow ? U.OK : U.RED, 700));
        openRow.addView(openTv);
        ident.addView(openRow);
        top.addView(ident, U.wt(1));
        FrameLayout gear = new FrameLayout(a);
        gear.setBackground(U.ripple(U.round(U.SURF, 99, U.LINE), 99));
        gear.addView(U.ico("i-gear", 20, U.TEXT), new FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
        U.tap(gear, new View.OnClickListener() { public void onClick(View v) { settings(a); } });
        top.addView(gear, U.lp(U.dp(44), U.dp(44)));
        root.addView(top);

        // One branded band carries the greeting and the welcome line.
        FrameLayout brand = new FrameLayout(a);
        // The darker end of the band is U.BRAND mixed with black at 0.38.
        int c2=Theme.mix(U.BRAND, 0xFF000000, 0.38f);
        brand.setBackground(U.grad(U.BRAND, c2, 22));
        // Elevation is added in the light theme only.
        if (!U.dark) brand.setElevation(U.dp(4));
        U.clip(brand, 22);
        Gfx.Aurora aur = new Gfx.Aurora(a);
        brand.addView(aur, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout brandCol = U.col();
        brandCol.setPadding(U.dp(18), U.dp(15), U.dp(18), U.dp(16));
        int hr = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata")).get(java.util.Calendar.HOUR_OF_DAY);
        // Hour 0–11 selects "greetM", 12–16 "greetA", and 17–23 "greetE", all based on the Kolkata
        // hour.
        String greet = D.t(hr < 12 ? "greetM" : (hr < 17 ? "greetA" : "greetE"));
        LinearLayout gr = U.row();
        gr.addView(U.tv(greet, 13f, 0xCCFFFFFF, 700), U.wt(1));
        brandCol.addView(gr);
        TextView wh = U.tv(D.t("welcome"), 19.5f, 0xFFFFFFFF, 800);
        wh.setPadding(0, U.dp(3), 0, U.dp(2));
        brandCol.addView(wh);
        brandCol.addView(U.tv(D.t("welcomeSub"), 12.5f, 0xE6FFFFFF, 500));
        brand.addView(brandCol, new FrameLayout.LayoutParams(-1, -2));
        add(root, brand, 4);
        U.enter(brand, 0);

        // 3D stage for the home scene
        View s3 = stage3d(a, "home", 240, "Acme Electronics \u00B7 Riverside");
        // add() attaches the view with new layout params from U.lpw(), replacing the ones stage3d
        // set, so the 240dp height has to be applied again after the add. The hero slides at 208
        // are sized the same way for the same reason.
        add(root, s3, 12); s3.getLayoutParams().height = U.dp(240);
        U.enter(s3, 1);

        // Live clock in IST, ticking every second while attached.
        LinearLayout clock = U.row();
        clock.setBackground(U.round(U.SURF, 22, U.LINE));
        clock.setPadding(U.dp(14), U.dp(10), U.dp(14), U.dp(10));
        clock.addView(U.ico("i-clock", 18, U.BRAND));
        LinearLayout cc = U.col();
        cc.setPadding(U.dp(10), 0, 0, 0);
        final TextView dt = U.tv("", 12.5f, U.MUTED, 700);
        final TextView ct = U.tv("", 16f, U.BRAND, 800);
        cc.addView(dt); cc.addView(ct);
        clock.addView(cc, U.wt(1));
        add(root, clock, 6);
        U.enter(clock, 2); // staggered entrance

        // Locale.US keeps day and month names in English whatever the device language. Both
        // formats are pinned to Asia/Kolkata, so the clock shows shop time, e.g. "9:05:07 PM", not
        // device time.
        final java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("EEEE, d MMMM yyyy", java.util.Locale.US);
        final java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat("h:mm:ss a", java.util.Locale.US);
        df.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        tf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        final android.os.Handler ch = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable[] tick = new Runnable[1];
        // The one-element array lets the runnable re-post itself, which an anonymous class cannot
        // do through a local that is still being assigned. An exception before postDelayed ends
        // the ticking until the view is attached again.
        tick[0] = new Runnable() { public void run() { try {
            java.util.Date now = new java.util.Date();
            dt.setText(df.format(now)); ct.setText(tf.format(now));
            ch.postDelayed(tick[0], 1000);
        } catch (Exception ignored) {} } };
        clock.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            // Ticking starts on attach and stops on detach, so nothing is posted while the clock
            // is off-screen. Re-attaching starts it again straight away.
            public void onViewAttachedToWindow(View v) { ch.post(tick[0]); }
            public void onViewDetachedFromWindow(View v) { ch.removeCallbacks(tick[0]); }
        });

        // Search bar; opens the search screen.
        LinearLayout search = U.row();
        search.setBackground(U.ripple(U.round(U.SURF, 22, U.LINE), 22));
        search.setPadding(U.dp(14), 0, U.dp(14), 0);
        search.addView(U.ico("i-search", 19, U.FAINT));
        TextView phTv = U.tv("Search products, repairs, CCTV\u2026", 14.5f, U.FAINT, 500);
        phTv.setPadding(U.dp(10), 0, 0, 0);
        search.addView(phTv, U.wt(1));
        U.tap(search, new View.OnClickListener() { public void onClick(View v) { search(a); } });
        root.addView(search, new LinearLayout.LayoutParams(-1, U.dp(50)));
        U.enter(search, 3);

        // Hours and festival cards, when there are any
        int hi = 4;
        View hoursCard = Hours.card(a);
        // Hours.card and Fest.card may return null, in which case nothing is added and no entrance
        // index is used.
        if (hoursCard != null) { add(root, hoursCard, 14); U.enter(hoursCard, hi++); }
        View fest = Fest.card(a);
        if (fest != null) { add(root, fest, 14); U.enter(fest, hi++); }

        // Promo slides
        JSONArray slides = D.arr("slides");
        View hero = new Fx.Hero(a, slides);
        add(root, hero, 14); hero.getLayoutParams().height = U.dp(210);
        U.enter(hero, hi++);

        // Ticker
        StringBuilder tk = new StringBuilder();
        JSONArray tk0 = D.arr("ticker");
        // The separator follows every entry, including the last, so the end of the text runs into
        // the start with the same spacing. An empty array gives empty text.
        for (int i = 0; i < tk0.length(); i++) tk.append(tk0.optString(i)).append("     \u25CF     ");
        FrameLayout ticker = new FrameLayout(a);
        ticker.setBackground(U.round(U.BRAND_SOFT, 14));
        U.clip(ticker, 14);
        ticker.addView(new Fx.Ticker(a, tk.toString()), new FrameLayout.LayoutParams(-1, -2));
        add(root, ticker, 12);

        // Big utility buttons
        String[][] acts = {
            {"i-phone", D.t("call"), "#ea580c"},
            {"i-wa", D.t("whatsapp"), "#16a34a"},
            {"i-nav", D.t("directions"), "#2563eb"},
            {"i-cal", D.t("book"), "#7c3aed"}
        };
        View[] cells = new View[4];
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            LinearLayout cell = U.col();
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setBackground(U.ripple(U.round(U.SURF, 18, U.LINE), 18));
            cell.setPadding(U.dp(4), U.dp(14), U.dp(4), U.dp(12));
            cell.addView(U.solidBadge(acts[i][0], U.c(acts[i][2]), 46));
            TextView cellLabel = U.tv(acts[i][1], 12.5f, U.TEXT, 700);
            TextView cl = U.fit(cellLabel, 2);
            cl.setGravity(Gravity.CENTER);
            cl.setPadding(0, U.dp(8), 0, 0);
            cell.addView(cl, U.lpw());
            U.tap(cell, new View.OnClickListener() { public void onClick(View v) {
                // These index checks follow the order of the acts rows. Reorder both together.
                if (idx == 0) a.callSheet();
                else if (idx == 1) a.wa("Hi Acme Electronics");
                else if (idx == 2) a.maps();
                else bookVisit(a);
            }});
            cells[i] = cell;
            U.enter(cell, hi++);
        }
        add(root, U.grid(4, cells, 10), 14);

        // Today at the shop
        root.addView(todayCard(a), U.m(U.lpw(), 0, 14, 0, 0));

        // Smart tools
        root.addView(U.section("Smart tools", null, null));
        root.addView(toolsGrid(a));

        // Warranty lookup
        root.addView(Warranty.homeCard(a), U.m(U.lpw(), 0, 14, 0, 0));

        // Ask card
        root.addView(askCard(a), U.m(U.lpw(), 0, 18, 0, 0));

        // Why customers trust us
        root.addView(U.section("Why people trust us", null, null));
        root.addView(statsRow());

        // About, 30-second version
        root.addView(U.section("Acme Electronics in 30 seconds", null, null));
        ViewGroup about = U.card();
        JSONArray fr = D.arr("about30");
        for (int i = 0; i < fr.length(); i++) {
            JSONArray f = fr.optJSONArray(i);
            // The first row gets no top margin and later rows get 14dp. Badge colours alternate
            // brand, blue, brand, and so on.
            about.addView(iconRow(f.optString(0), f.optString(1), f.optString(2), i % 2 == 0 ? U.BRAND : U.BLUE), U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
        }
        root.addView(about);

        // Shop by category
        root.addView(U.section(D.t("shopBy"), D.t("seeAll"), new View.OnClickListener() { public void onClick(View v) { a.showTab(3); } }));
        root.addView(catRow(a));

        // Services
        root.addView(U.section(D.t("ourServices"), D.t("seeAll"), new View.OnClickListener() { public void onClick(View v) { a.showTab(1); } }));
        root.addView(svxRow(a));

        // CCTV live view preview
        root.addView(U.section("My CCTV live view", "Open", new View.OnClickListener() { public void onClick(View v) { Cctv.home(a); } }));
        FrameLayout camPrev = new FrameLayout(a);
        JSONArray lc = D.arr("liveCams");
        // liveCams must hold at least one entry. The two strings of its first entry feed the
        // preview.
        Fx.Cam camView = new Fx.Cam(a, lc.optJSONArray(0).optString(0), lc.optJSONArray(0).optString(1));
        camPrev.addView(camView, new FrameLayout.LayoutParams(-1, -1));
        // The call to action changes once at least one recorder has been saved.
        TextView cta = U.tv(Cctv.load().isEmpty() ? "Add your DVR / NVR \u00B7 scan QR" : "Tap to watch your cameras", 13, 0xFFFFFFFF, 700);
        cta.setBackground(U.round(0xCC000000, 99));
        cta.setPadding(U.dp(12), U.dp(7), U.dp(12), U.dp(7));
        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        ctaLp.setMargins(0, 0, U.dp(10), U.dp(10));
        camPrev.addView(cta, ctaLp);
        U.tap(camPrev, new View.OnClickListener() { public void onClick(View v) { Cctv.home(a); } });
        root.addView(camPrev, new LinearLayout.LayoutParams(-1, U.dp(190)));

        // Help & guides
        root.addView(U.section("Guides & help", null, null));
        root.addView(guideRow(a, D.arr("homeGuides")));

        // Combo kits
        root.addView(U.section("Combo kits", null, null));
        root.addView(kits(a));

        // Visual trust
        root.addView(U.section("Inside our shop", null, null));
        root.addView(gallery(a));

        // How it works
        root.addView(U.section("How it works", null, null));
        root.addView(steps(D.arr("how")));

        // Who we serve
        root.addView(U.section("Who we serve", null, null));
        root.addView(chips(D.strings(D.arr("serve"))));

        root.addView(ratingCard(a), U.m(U.lpw(), 0, 18, 0, 0));

        // Why us
        root.addView(U.section(D.t("why"), null, null));
        JSONArray why = D.arr("why");
        View[] wc = new View[why.length()];
        for (int i = 0; i < why.length(); i++) {
            JSONArray w = why.optJSONArray(i);
            ViewGroup c = U.card();
            c.addView(U.badge(w.optString(0), i % 2 == 0 ? U.BRAND : U.BLUE, 40));
            TextView wt = U.tv(w.optString(1), 14.5f, U.TEXT, 800);
            wt.setPadding(0, U.dp(10), 0, U.dp(2));
            c.addView(wt);
            c.addView(U.tv(w.optString(2), 12.5f, U.MUTED, 500));
            wc[i] = c;
        }
        root.addView(U.grid(2, wc, 10));

        // Reviews
        root.addView(U.section(D.t("reviews"), null, null));
        root.addView(reviews(a));

        // FAQ
        root.addView(U.section("Questions", null, null));
        root.addView(faq(D.arr("faq")));

        // Footer
        root.addView(footer(a));

        View page = a.scroll(root);
        // Brand-tinted wash at the top, fading into the page background.
        int c3 = Theme.mix(U.BRAND, U.dark ? U.BG : 0xFFFFFFFF, U.dark ? 0.9f : 0.93f);
        page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{c3, U.BG, U.BG}));
        return page;
    }

    // =======================================================================
    // Tab pages
    // =======================================================================
    public static View tabPage(MainActivity a, LinearLayout body) { return a.scroll(body); }

    public static LinearLayout footer(final MainActivity a) {
        LinearLayout f = U.col();
        f.setGravity(Gravity.CENTER_HORIZONTAL);
        f.setPadding(0, U.dp(26), 0, U.dp(6));
        f.addView(U.tv("Acme Electronics", 12.5f, U.FAINT, 700));
        f.addView(U.tv("Riverside, Metro City", 12.5f, U.FAINT, 500));
        LinearLayout links = U.row();
        links.setPadding(0, U.dp(6), 0, 0);
        // "legal" must contain "privacy" and "terms" objects, because optJSONObject returns null
        // for a missing key and the chained call would then throw.
        TextView priv = U.tv(D.obj("legal").optJSONObject("privacy").optString("t"), 12.5f, U.BRAND, 700);
        TextView term = U.tv(D.obj("legal").optJSONObject("terms").optString("t"), 12.5f, U.BRAND, 700);
        priv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { legal(a, "privacy"); } });
        term.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { legal(a, "terms"); } });
        links.addView(priv); links.addView(U.tv("   \u00B7   ", 12.5f, U.FAINT, 500)); links.addView(term);
        f.addView(links);
        f.addView(U.tv("App version " + D.VERSION, 11.5f, U.FAINT, 500));
        return f;
    }

    // =======================================================================
    // Shared row builders
    // =======================================================================
    public static LinearLayout iconRow(String ico, String title, String sub, int color) {
        LinearLayout r = U.row();
        r.setGravity(Gravity.TOP);
        r.addView(U.badge(ico, color, 38));
        LinearLayout c = U.col();
        c.setPadding(U.dp(12), 0, 0, 0);
        c.addView(U.tv(title, 14.5f, U.TEXT, 800));
        // A null or empty subtitle adds no second line, so the row shows only the title.
        if (sub != null && sub.length() > 0) c.addView(U.tv(sub, 13f, U.MUTED, 500));
        r.addView(c, U.wt(1));
        return r;
    }

}
