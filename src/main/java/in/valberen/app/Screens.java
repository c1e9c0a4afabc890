/*
 * Builds the app's screens in code: the home page, the tab pages for services, shop, details and
 * contact, and pages pushed on top of them such as category, guide, search, settings, themes,
 * request wizards, the charger finder, the storage calculator and the CCTV planner. Each builder
 * assembles views with the U helpers, fills them from the JSON content read through D, and then
 * either returns a root view for a tab (wrapped by MainActivity.scroll) or hands it to
 * MainActivity.push or sheet. Choices persist in the D.P preferences and in D lists such as
 * favourites and requests. Most actions end in a WhatsApp message, a call, a map, a link or the AI
 * tab, all through MainActivity. Pages that change the look or text size rebuild the UI through
 * MainActivity.rebuild and reopen themselves after a short delay. The small reusable controls near
 * the end keep their state in one-element arrays that their listeners capture.
 */
package in.valberen.app;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builders here are static and take the MainActivity they render for. Per-page state lives in
 * views and captured arrays rather than in fields of this class.
 */
final class Screens {
    static final String GET_URL = "https://shop.example/get.html";
    static HorizontalScrollView unusedH;
    static final LinkedHashMap<String,String> UNUSED = new LinkedHashMap<>();

    // =======================================================================
    // Home
    // =======================================================================
    public static LinearLayout body() {
        // Most page bodies in this class start from this column. The 28dp bottom padding leaves
        // space under the last card, and the 16dp sides set the gutter that cards and grids line
        // up with.
        LinearLayout col = U.col();
        col.setPadding(U.dp(16), U.dp(6), U.dp(16), U.dp(28));
        return col;
    }

    public static int[] nowIST() {
        // Reads the wall clock in the Asia/Kolkata zone whatever the device zone is. Returns {hour
        // 0-23, minute, day of week}, with day of week in Calendar numbering (Sunday = 1 to
        // Saturday = 7); contactParts turns it into a 0-based index for its day list.
        java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        return new int[]{ c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE), c.get(java.util.Calendar.DAY_OF_WEEK) };
    }

    public static boolean isOpen() {
        // Any special-hours entry in effect right now counts as closed.
        if (Hours.now() != null) return false;
        // Only the hour is compared, so the window is half-open. With the default open 8 and close
        // 22, 21:59 counts as open and 22:00 as closed. Minutes never matter here, and the
        // defaults apply when D.shop lacks either key.
        int cur = nowIST()[0];
        return cur >= D.shop.optInt("open", 8) && cur < D.shop.optInt("close", 22);
    }

    public static void add(LinearLayout col, View v, int topDp) {
        // The view gets fresh full-width params from U.lpw(), so any layout params it already had,
        // including a fixed height, are dropped. Callers that need a height set it on
        // getLayoutParams() after this call.
        LinearLayout.LayoutParams lp = U.lpw();
        lp.topMargin = U.dp(topDp);
        col.addView(v, lp);
    }

    /** A 3D stage for a scene; tapping it runs the action that fits the scene. */
    public static View stage3d(MainActivity a, String scene, int heightDp, String badge) {
        FrameLayout stage = new FrameLayout(a);
        int c0, c1;
        // The two-stop vertical gradient is picked once from U.dark when the stage is built. A
        // later theme switch needs a rebuild to change it.
        if (U.dark) { c0 = 0xFF0B1633; c1 = 0xFF050A18; }
        else        { c0 = 0xFFF3F7FF; c1 = 0xFFDFE9FB; }
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{c0, c1});
        bg.setCornerRadius(U.dp(22));
        bg.setStroke(U.dp(1), U.LINE);
        stage.setBackground(bg);
        // U.clip gets the same 22 radius as the background corners, so the cube and the overlays
        // share the rounded outline.
        U.clip(stage, 22);

        // The scene string does two jobs: Stage3D receives it for what it renders, and the click
        // listener below uses it to choose the tap action.
        Stage3D cube = new Stage3D(a, scene);
        cube.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Scenes are dispatched in three groups: home/cctv, contact/about, and everything
            // else. The hint text below uses the same grouping, so change both together.
            if ("home".equals(scene) || "cctv".equals(scene)) { Cctv.home(a); return; }
            // Contact and about scenes open the map. Nothing else happens on the tap, so no
            // enquiry is sent for them.
            if ("contact".equals(scene) || "about".equals(scene)) { a.maps(); return; }
            // Any other scene becomes an enquiry built from its name. "services" reads as your
            // services, while a scene such as "computer" (set by service()) reads as "computer
            // products".
            String item = "services".equals(scene) ? "your services" : (scene + " products");
            a.wa("Hi Acme Electronics, I want to know about " + item + ".");
        }});
        stage.addView(cube, new FrameLayout.LayoutParams(-1, -1));

        // Passing a null badge leaves out the top-left pill entirely. Service and category pages
        // do this.
        if (badge != null) {
            LinearLayout pill = U.row();
            pill.setPadding(U.dp(10), U.dp(6), U.dp(12), U.dp(6));
            pill.setBackground(U.round(0xD90B2A6B, 8));
            pill.addView(Fx.pulse(a, 0xFF22B8FF, 5));
            TextView bt = U.tv(badge, 13f, 0xFFFFFFFF, 600);
            bt.setPadding(U.dp(6), 0, 0, 0);
            pill.addView(bt);
            // The pill is pinned to the top-start corner with 22dp margins, the same inset as the
            // hint at the bottom.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
            lp.leftMargin = U.dp(22); lp.topMargin = U.dp(22);
            stage.addView(pill, lp);
        }
        String hintText = ("home".equals(scene) || "cctv".equals(scene)) ? "Tilt to look around \u00B7 tap for My CCTV"
                        : (("contact".equals(scene) || "about".equals(scene)) ? "Tilt to look around \u00B7 tap for directions"
                        : "Tilt to look around \u00B7 tap to enquire");
        TextView hint = U.tv(hintText, 11f, 0xFFEAF1FF, 700);
        hint.setBackground(U.round(0x990A1430, 99));
        hint.setPadding(U.dp(10), U.dp(5), U.dp(10), U.dp(5));
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hlp.bottomMargin = U.dp(22);
        stage.addView(hint, hlp);
        // After 5 seconds the hint fades out over 0.8 seconds. It stays in the layout at alpha 0,
        // so it still takes up space but can no longer be seen.
        hint.animate().alpha(0f).setStartDelay(5000).setDuration(800).start();

        // These params carry the requested height only until the caller re-adds the stage with
        // add(), which replaces them. See the height reset after add in home.
        stage.setLayoutParams(new LinearLayout.LayoutParams(-1, U.dp(heightDp)));
        return stage;
    }

    public static View home(final MainActivity a) {
        // Sections appear in the order they are added to root. The returned view is the activity's
        // scroll wrapper around that column, with its own background wash.
        LinearLayout root = body();

        // Top bar: brand mark + wordmark + settings
        LinearLayout top = U.row();
        top.setPadding(0, U.dp(8), 0, U.dp(12));
        // The brand image is asked for with a 14 radius. Clearing its background colour and using
        // FIT_CENTER keeps the mark whole inside the 46dp square.
        ImageView mark = U.img("shree-mark", 14);
        mark.setBackgroundColor(0);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(mark, U.lp(U.dp(46), U.dp(46)));
        LinearLayout ident = U.col();
        ident.setPadding(U.dp(12), 0, 0, 0);
        ident.addView(U.one(U.h("Acme Electronics", 20)));
        LinearLayout openRow = U.row();
        // Open state is worked out once, when the page is built. The dot and text below keep the
        // same values while the page stays open; only the clock ticks.
        boolean livenow = isOpen();
        openRow.addView(Fx.pulse(a, livenow ? U.OK : U.RED, 6));
        JSONObject special = Hours.now();
        // When a special-hours entry is in effect its line replaces the normal open or closed
        // text. The colour still follows livenow, which isOpen makes false during such an entry,
        // so that line is always shown in red.
        TextView openTv = U.one(U.tv(special != null ? Hours.line(special) : ((livenow ? D.t("open") : D.t("closed")) + " \u00B7 " + D.t("hoursV")), 12.5f, livenow ? U.OK : U.RED, 700));
        openRow.addView(openTv);
        ident.addView(openRow);
        top.addView(ident, U.wt(1));
        FrameLayout gear = new FrameLayout(a);
        gear.setBackground(U.ripple(U.round(U.SURF, 99, U.LINE), 99));
        gear.addView(U.ico("i-gear", 20, U.TEXT), new FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
        // The round settings button pushes the settings page over home. It does not switch tabs.
        U.tap(gear, new View.OnClickListener() { public void onClick(View v) { settings(a); } });
        top.addView(gear, U.lp(U.dp(44), U.dp(44)));
        root.addView(top);

        // One branded band carries the greeting and the welcome line.
        FrameLayout brand = new FrameLayout(a);
        // darkEnd is U.BRAND mixed with black at 0.38. It is the lower end of the branded band's
        // gradient.
        int darkEnd=Theme.mix(U.BRAND, 0xFF000000, 0.38f);
        brand.setBackground(U.grad(U.BRAND, darkEnd, 22));
        // The shadow is added only in light mode.
        if (!U.dark) brand.setElevation(U.dp(4));
        U.clip(brand, 22);
        Gfx.Aurora aur = new Gfx.Aurora(a);
        brand.addView(aur, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout brandCol = U.col();
        brandCol.setPadding(U.dp(18), U.dp(15), U.dp(18), U.dp(16));
        // The greeting uses the Asia/Kolkata hour: 0-11 gives the morning key, 12-16 the afternoon
        // key and 17-23 the evening key. For example, 16:59 still greets with the afternoon text.
        int hr = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Kolkata")).get(java.util.Calendar.HOUR_OF_DAY);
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
        View stage = stage3d(a, "home", 240, "Acme Electronics \u00B7 Riverside");
        // add() attaches the view with new layout params from U.lpw(), replacing the ones stage3d
        // set, so the 240dp height has to be applied again after the add. The hero slides below
        // are sized the same way for the same reason.
        add(root, stage, 12); stage.getLayoutParams().height = U.dp(240);
        // Header items use entrance indices 0 to 3; the hi counter below continues from 4 for the
        // rest.
        U.enter(stage, 1);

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

        // The formats are pinned to Locale.US and the Asia/Kolkata zone. Day and month names stay
        // in English and the time matches the shop's clock whatever the phone's settings are.
        final java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("EEEE, d MMMM yyyy", java.util.Locale.US);
        final java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat("h:mm:ss a", java.util.Locale.US);
        df.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        tf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Kolkata"));
        // A main-looper Handler makes each tick run on the UI thread, where the two TextViews may
        // be updated.
        final android.os.Handler ch = new android.os.Handler(android.os.Looper.getMainLooper());
        // The one-element array lets the runnable repost itself, and lets the attach listener post
        // and remove that same instance.
        final Runnable[] tick = new Runnable[1];
        // Each tick writes the date and time and then schedules the next tick one second later. An
        // exception is caught before the repost, so after an exception the clock stops until the
        // view is attached again.
        tick[0] = new Runnable() { public void run() { try {
            java.util.Date now = new java.util.Date();
            dt.setText(df.format(now)); ct.setText(tf.format(now));
            ch.postDelayed(tick[0], 1000);
        } catch (Exception ignored) {} } };
        // Ticking starts when the clock is attached to a window and stops when it is detached. A
        // page that is no longer shown therefore leaves no callbacks posting every second.
        clock.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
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
        // The search row has a fixed 50dp height and no real input field. Tapping it opens the
        // search page, which holds the editable field.
        root.addView(search, new LinearLayout.LayoutParams(-1, U.dp(50)));
        U.enter(search, 3);

        // Hours and festival cards, when there are any
        int hi = 4;
        // Hours.card and Fest.card can return null. When they do, nothing is added and no entrance
        // index is used.
        View hoursCard = Hours.card(a);
        if (hoursCard != null) { add(root, hoursCard, 14); U.enter(hoursCard, hi++); }
        View fest = Fest.card(a);
        if (fest != null) { add(root, fest, 14); U.enter(fest, hi++); }

        // Promo slides
        JSONArray slides = D.arr("slides");
        View hero = new Fx.Hero(a, slides);
        // add() has just replaced the hero's params, so the 210dp height is set again here.
        add(root, hero, 14); hero.getLayoutParams().height = U.dp(210);
        U.enter(hero, hi++);

        // Ticker
        StringBuilder tickerText = new StringBuilder();
        JSONArray tickerItems = D.arr("ticker");
        // Every item is followed by the separator, including the last one. When the ticker wraps
        // around, the end and the start stay apart. For example, ["A","B"] becomes "A     ●     B
        // ●     ".
        for (int i = 0; i < tickerItems.length(); i++) tickerText.append(tickerItems.optString(i)).append("     \u25CF     ");
        FrameLayout ticker = new FrameLayout(a);
        ticker.setBackground(U.round(U.BRAND_SOFT, 14));
        U.clip(ticker, 14);
        ticker.addView(new Fx.Ticker(a, tickerText.toString()), new FrameLayout.LayoutParams(-1, -2));
        add(root, ticker, 12);

        // Big utility buttons
        String[][] acts = {
            {"i-phone", D.t("call"), "#ea580c"},
            {"i-wa", D.t("whatsapp"), "#16a34a"},
            {"i-nav", D.t("directions"), "#2563eb"},
            {"i-cal", D.t("book"), "#7c3aed"}
        };
        // The four cells match acts by position. Index 0 opens the call sheet, 1 sends a WhatsApp
        // greeting, 2 opens the map and 3 opens the visit booking sheet.
        View[] cells = new View[4];
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            LinearLayout cell = U.col();
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setBackground(U.ripple(U.round(U.SURF, 18, U.LINE), 18));
            cell.setPadding(U.dp(4), U.dp(14), U.dp(4), U.dp(12));
            // U.c turns the hex string from acts into the badge colour. Each action therefore
            // keeps its own colour whatever the accent is.
            cell.addView(U.solidBadge(acts[i][0], U.c(acts[i][2]), 46));
            TextView label = U.fit(U.tv(acts[i][1], 12.5f, U.TEXT, 700), 2);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, U.dp(8), 0, 0);
            cell.addView(label, U.lpw());
            U.tap(cell, new View.OnClickListener() { public void onClick(View v) {
                if (idx == 0) a.callSheet();
                else if (idx == 1) a.wa("Hi Acme Electronics");
                else if (idx == 2) a.maps();
                else bookVisit(a);
            }});
            cells[i] = cell;
            U.enter(cell, hi++);
        }
        // A four-column grid with 10 spacing keeps the four actions on one row.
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
            // about30 entries are [icon, title, subtitle]. Colours alternate BRAND and BLUE by
            // index, and only the first row has no top margin.
            about.addView(iconRow(f.optString(0), f.optString(1), f.optString(2), i % 2 == 0 ? U.BRAND : U.BLUE), U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
        }
        root.addView(about);

        // Shop by category
        root.addView(U.section(D.t("shopBy"), D.t("seeAll"), new View.OnClickListener() { public void onClick(View v) { a.showTab(MainActivity.TAB_SHOP); } }));
        root.addView(catRow(a));

        // Services
        root.addView(U.section(D.t("ourServices"), D.t("seeAll"), new View.OnClickListener() { public void onClick(View v) { a.showTab(MainActivity.TAB_SERVICES); } }));
        root.addView(svxRow(a));

        // CCTV live view preview
        root.addView(U.section("My CCTV live view", "Open", new View.OnClickListener() { public void onClick(View v) { Cctv.home(a); } }));
        FrameLayout camPrev = new FrameLayout(a);
        JSONArray lc = D.arr("liveCams");
        // The preview shows only the first liveCams entry; its two strings go to Fx.Cam unchanged.
        // The live page shows every entry.
        Fx.Cam camView = new Fx.Cam(a, lc.optJSONArray(0).optString(0), lc.optJSONArray(0).optString(1));
        camPrev.addView(camView, new FrameLayout.LayoutParams(-1, -1));
        // The call-to-action text changes with whether Cctv.load() returns saved entries. With
        // none saved it invites the user to add a recorder.
        TextView cta = U.tv(Cctv.load().isEmpty() ? "Add your DVR / NVR \u00B7 scan QR" : "Tap to watch your cameras", 13, 0xFFFFFFFF, 700);
        cta.setBackground(U.round(0xCC000000, 99));
        cta.setPadding(U.dp(12), U.dp(7), U.dp(12), U.dp(7));
        FrameLayout.LayoutParams ctaLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        ctaLp.setMargins(0, 0, U.dp(10), U.dp(10));
        camPrev.addView(cta, ctaLp);
        U.tap(camPrev, new View.OnClickListener() { public void onClick(View v) { Cctv.home(a); } });
        // The preview has a fixed 190dp height. Tapping anywhere on it opens the CCTV home.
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
        // why entries are [icon, title, text]. They become cards in a two-column grid, with badge
        // colours alternating by index.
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

        // a.scroll wraps the column. The background is set on the returned wrapper rather than on
        // root, so it covers the whole scrolling area.
        View page = a.scroll(root);
        // Brand-tinted wash at the top, fading into the page background.
        int wash = Theme.mix(U.BRAND, U.dark ? U.BG : 0xFFFFFFFF, U.dark ? 0.9f : 0.93f);
        page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{wash, U.BG, U.BG}));
        return page;
    }

    // =======================================================================
    // Tab pages
    // =======================================================================
    public static View tabPage(MainActivity a, LinearLayout body) { return a.scroll(body); }

    public static LinearLayout footer(final MainActivity a) {
        // The footer is added at the end of home and of the tab pages.
        LinearLayout f = U.col();
        f.setGravity(Gravity.CENTER_HORIZONTAL);
        f.setPadding(0, U.dp(26), 0, U.dp(6));
        f.addView(U.tv("Acme Electronics", 12.5f, U.FAINT, 700));
        f.addView(U.tv("Riverside, Metro City", 12.5f, U.FAINT, 500));
        LinearLayout links = U.row();
        links.setPadding(0, U.dp(6), 0, 0);
        // The link texts come from the "t" field of the legal privacy and terms objects, the same
        // titles the legal pages show.
        TextView priv = U.tv(D.obj("legal").optJSONObject("privacy").optString("t"), 12.5f, U.BRAND, 700);
        TextView term = U.tv(D.obj("legal").optJSONObject("terms").optString("t"), 12.5f, U.BRAND, 700);
        priv.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { legal(a, "privacy"); } });
        term.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { legal(a, "terms"); } });
        links.addView(priv); links.addView(U.tv("   \u00B7   ", 12.5f, U.FAINT, 500)); links.addView(term);
        f.addView(links);
        // D.VERSION is printed as stored, after a fixed label.
        f.addView(U.tv("App version " + D.VERSION, 11.5f, U.FAINT, 500));
        return f;
    }

    // =======================================================================
    // Shared row builders
    // =======================================================================
    public static LinearLayout iconRow(String ico, String title, String sub, int color) {
        // Top gravity keeps the badge level with the title when the subtitle wraps onto several
        // lines.
        LinearLayout r = U.row();
        r.setGravity(Gravity.TOP);
        r.addView(U.badge(ico, color, 38));
        LinearLayout c = U.col();
        c.setPadding(U.dp(12), 0, 0, 0);
        c.addView(U.tv(title, 14.5f, U.TEXT, 800));
        // A null or empty subtitle is left out, so the row is only as tall as the badge and the
        // title.
        if (sub != null && sub.length() > 0) c.addView(U.tv(sub, 13f, U.MUTED, 500));
        r.addView(c, U.wt(1));
        return r;
    }


    // Screens — browse, trust and AI sections.

    /** "Today" card — live open/closed pill + a daylight progress bar. */
    public static View todayCard(MainActivity a) {
        // Builds a card with today's open or closed headline and a bar showing how far through the
        // opening hours the current time is.
        LinearLayout c = U.card();
        // n is {hour, minute, day}. The opening hours come from D.shop with defaults of 8 and 22.
        int[] n = nowIST(); int openH = D.shop.optInt("open", 8), closeH = D.shop.optInt("close", 22);
        boolean open = isOpen();
        // Progress is minutes since opening divided by the length of the open window, held between
        // 0 and 1. At 15:00 with 8-22, nowMin = 900 - 480 = 420, totalMin = 840, so frac = 0.5.
        float totalMin = (closeH - openH) * 60f;
        float nowMin = n[0] * 60f + n[1] - openH * 60f;
        float frac = Math.max(0f, Math.min(1f, nowMin / totalMin));

        LinearLayout head = U.row();
        head.addView(U.badge("i-clock", open ? U.OK : U.RED, 40));
        LinearLayout txt = U.col(); txt.setPadding(U.dp(12), 0, 0, 0);
        txt.addView(U.tv("Today", 12.5f, U.MUTED, 700));
        String hdline;
        // minsLeft is counted to the closing hour. At 21:35 it is 1320 - 1295 = 25, giving "25
        // min". At 20:30 it is 90, giving "1 h 30 min". At 19:00 it is 180, giving "3 h " with the
        // trailing space trimmed.
        if (open) { int minsLeft = closeH*60 - (n[0]*60+n[1]); hdline = D.t("open")+" \u00b7 closes in "+(minsLeft>=60? (minsLeft/60)+" h "+(minsLeft%60>0? minsLeft%60+" min":"") : minsLeft%60+" min").trim(); }
        else hdline = D.t("closed")+" \u00b7 "+D.t("opensAt");
        // A special-hours entry replaces the headline with Hours.line. isOpen is false while such
        // an entry exists, so the badge and pill are red.
        JSONObject today = Hours.now();
        String special = today != null ? Hours.line(today) : hdline;
        txt.addView(U.tv(special,15.5f,U.TEXT,800));
        head.addView(txt, U.wt(1));
        head.addView(U.pill(open ? D.t("open") : D.t("closed"), open ? U.OK : U.RED));
        c.addView(head);

        // Open days pass the computed fraction. Closed days pass 0 when a special entry is in
        // effect or it is before opening time, and 1 when it is after closing. For example, 23:10
        // on a normal day fills the bar.
        Fx.DayBar bar = new Fx.DayBar(a, open ? frac : (today != null || n[0]*60+n[1] < openH*60 ? 0 : 1), open);
        c.addView(bar, U.m(U.lpw(), 0, 14, 0, 0));
        LinearLayout scale = U.row();
        scale.addView(U.tv("8 AM",11.5f,U.FAINT,600), U.wt(1));
        scale.addView(U.tv("3 PM",11.5f,U.FAINT,600), U.wt(1));
        TextView tEnd = U.tv("10 PM",11.5f,U.FAINT,600); tEnd.setGravity(Gravity.END);
        scale.addView(tEnd, U.wt(1));
        c.addView(scale);
        return c;
    }

    /** Grid of all tools, four to a row. */
    public static View toolsGrid(MainActivity a) {
        // tools entries are [key, icon, label, colour]. The key goes to tool() on tap, and only
        // the label is shown.
        JSONArray tools = D.arr("tools");
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < tools.length(); i++) {
            JSONArray tl = tools.optJSONArray(i);
            LinearLayout cell = U.col();
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setBackground(U.ripple(U.round(U.SURF, 18, U.LINE), 18));
            cell.setPadding(U.dp(4), U.dp(12), U.dp(4), U.dp(10));
            cell.addView(U.badge(tl.optString(1), U.c(tl.optString(3)), 42));
            TextView lbl = U.tv(tl.optString(2), 11.5f, U.TEXT, 700);
            lbl.setGravity(Gravity.CENTER); lbl.setMaxLines(2); lbl.setPadding(0, U.dp(7), 0, 0);
            cell.addView(lbl, U.lpw());
            final String key = tl.optString(0);
            U.tap(cell, new View.OnClickListener() { public void onClick(View v) { tool(a, key); } });
            cells.add(cell);
            // Each cell uses its own index for the entrance animation, so the delays restart from
            // 0 wherever the grid appears.
            U.enter(cell, i);
        }
        // The list turns into a four-column grid with 8 spacing. A last row with fewer than four
        // tools is left short.
        return U.grid(4, cells.toArray(new View[0]), 8);
    }

    public static void tool(MainActivity a, String key) {
        // The three request keys all open the same wizard, which reads its layout from
        // D.obj("wizards") under that key. A key that matches none of the branches does nothing.
        if (key.equals("quote") || key.equals("repairReq") || key.equals("amcReq")) wizard(a, key);
        else if (key.equals("charger")) charger(a);
        else if (key.equals("calc")) calc(a);
        else if (key.equals("live")) live(a);
        else if (key.equals("saved")) saved(a);
        else if (key.equals("myreq")) myReq(a);
        else if (key.equals("planner")) planner(a);
        else if (key.equals("warranty")) Warranty.open(a);
    }

    /** AI teaser — tapping anywhere jumps to the assistant tab. */
    public static View askCard(MainActivity a) {
        LinearLayout c = U.col();
        int from, to;
        // One particular accent id gets a fixed two-colour gradient. Other accents derive both
        // stops from U.BRAND through Theme.readable, the second after mixing it with white at
        // 0.28.
        if ("shree".equals(Theme.accent())) {
            from = U.c("#1f5eff");
            to = U.c("#22b8ff");
        } else {
            from = Theme.readable(U.BRAND, 3);
            to = Theme.readable(Theme.mix(U.BRAND, Color.WHITE, 0.28f), 2.4);
        }
        c.setBackground(U.grad(from, to, 22));
        c.setPadding(U.dp(18), U.dp(18), U.dp(18), U.dp(16));
        LinearLayout top = U.row();
        View sp = U.ico("i-spark", 22, Color.WHITE);
        FrameLayout ico = new FrameLayout(a); ico.setBackground(U.round(0x33FFFFFF, 14));
        ico.addView(sp, new FrameLayout.LayoutParams(U.dp(22), U.dp(22), Gravity.CENTER));
        top.addView(ico, U.lp(U.dp(44), U.dp(44)));
        LinearLayout tc = U.col(); tc.setPadding(U.dp(12), 0, 0, 0);
        tc.addView(U.tv(D.t("askTitle"), 17, Color.WHITE, 800));
        tc.addView(U.tv(D.t("askSub"), 13, 0xEEFFFFFF, 500));
        top.addView(tc, U.wt(1));
        c.addView(top);
        LinearLayout chips = U.row(); chips.setPadding(0, U.dp(14), 0, 0);
        // Starter prompts are looked up for the current language. If that language has no list,
        // the English list is used.
        JSONArray starters = D.C.optJSONObject("starters").optJSONArray(D.lang);
        if (starters == null) starters = D.C.optJSONObject("starters").optJSONArray("en");
        // At most four chips are shown. Each starter is an array whose index 1 holds the prompt
        // that is sent.
        for (int i = 0; i < Math.min(4, starters.length()); i++) {
            final String pr = starters.optJSONArray(i).optString(1);
            TextView ch = U.tv(pr, 12.5f, Color.WHITE, 700);
            ch.setBackground(U.round(0x33FFFFFF, 99));
            ch.setPadding(U.dp(12), U.dp(8), U.dp(12), U.dp(8));
            // A chip tap switches to the AI tab and then asks the prompt. A tap elsewhere on the card,
            // set below, only switches tabs.
            U.tap(ch, new View.OnClickListener() { public void onClick(View v) { a.showTab(MainActivity.TAB_AI); a.ai.ask(pr); }});
            chips.addView(ch, U.m(U.lp(-2, -2), 0, 0, 8, 0));
        }
        // U.hs puts the chip row in a horizontal scroller, so long prompts do not squeeze each
        // other.
        c.addView(U.hs(chips));
        U.tap(c, new View.OnClickListener() { public void onClick(View v) { a.showTab(MainActivity.TAB_AI); } });
        return c;
    }

    /** Stats row — big numbers that count up. */
    public static View statsRow() {
        // stats entries are [value, second argument, label]. The numbers start at "0" and
        // U.countUp animates each one, with start delays of 300, 420, 540 ms and so on by index.
        JSONArray st = D.arr("stats");
        View[] cells = new View[st.length()];
        for (int i = 0; i < st.length(); i++) {
            JSONArray s = st.optJSONArray(i);
            LinearLayout c = U.card();
            c.setGravity(Gravity.CENTER_HORIZONTAL);
            c.setPadding(U.dp(6), U.dp(14), U.dp(6), U.dp(12));
            // Number colours alternate BRAND and BLUE by index, the same pattern as the other
            // alternating lists.
            TextView num = U.tv("0", 22, i % 2 == 0 ? U.BRAND : U.BLUE, 800);
            num.setGravity(Gravity.CENTER);
            c.addView(num, U.lpw());
            TextView slbl = U.tv(s.optString(2), 11, U.MUTED, 600);
            slbl.setGravity(Gravity.CENTER); slbl.setMaxLines(2);
            c.addView(slbl, U.lpw());
            U.countUp(num, s.optDouble(0), s.optInt(1), "", 300 + i * 120);
            cells[i] = c;
        }
        // Four cells fit on one row; any further stats wrap into more rows of the grid.
        return U.grid(4, cells, 8);
    }

    /** Category slider — image cards, swipe horizontally. */
    public static View catRow(MainActivity a) {
        LinearLayout h = U.row();
        JSONArray cats = D.arr("cats");
        for (int i = 0; i < cats.length(); i++) {
            // Each card captures its own category object. A tap opens the category page with that
            // JSON.
            final JSONObject cat = cats.optJSONObject(i);
            LinearLayout c = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { Screens.category(a, cat); }});
            c.setPadding(0, 0, 0, U.dp(12));
            View img = U.img(U.imgName(cat.optString("img")), 0);
            c.addView(img, new LinearLayout.LayoutParams(-1, U.dp(96)));
            U.clip(c, 18);
            LinearLayout t = U.col(); t.setPadding(U.dp(12), U.dp(10), U.dp(12), 0);
            // The name goes through D.loc, while the subtitle is shown exactly as stored.
            t.addView(U.one(U.tv(D.loc(cat.opt("name")), 14.5f, U.TEXT, 800)));
            TextView sub = U.tv(cat.optString("sub"), 12, U.MUTED, 500);
            sub.setMaxLines(2);
            t.addView(sub);
            c.addView(t);
            // The cards are fixed at 200dp wide and scroll sideways. The margins leave 10dp
            // between cards and 4dp below them.
            h.addView(c, U.m(U.lp(U.dp(200), -1), 0, 0, 10, 4));
            U.enter(c, i);
        }
        return U.hs(h);
    }

    /** Support service cards — colored top bar, bullet points, WhatsApp ask. */
    public static View svxRow(MainActivity a) {
        LinearLayout h = U.row(); h.setGravity(Gravity.TOP);
        JSONArray svx = D.arr("svx");
        for (int i = 0; i < svx.length(); i++) {
            // svx entries hold "c" (colour), "t" (title), "d" (bullet lines) and "wa" (the
            // WhatsApp text sent on tap).
            final JSONObject sv = svx.optJSONObject(i);
            int col = U.c(sv.optString("c"));
            LinearLayout c = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { a.wa(sv.optString("wa")); }});
            View bar = new View(a); bar.setBackground(U.grad(col, U.alpha(col,.5f)|0xFF000000, 99));
            c.addView(bar, U.lp(U.dp(40), U.dp(5)));
            TextView title = U.tv(sv.optString("t"), 15, U.TEXT, 800);
            title.setPadding(0, U.dp(12), 0, U.dp(8));
            c.addView(title);
            JSONArray det = sv.optJSONArray("d");
            for (int d = 0; d < det.length(); d++) {
                LinearLayout r = U.row(); r.setGravity(Gravity.TOP);
                View dot = new View(a); dot.setBackground(U.round(col, 99));
                // The 7dp top margin lines the 6dp dot up with the first line of 12.5sp text.
                r.addView(dot, U.m(U.lp(U.dp(6), U.dp(6)), 0, 7, 8, 0));
                r.addView(U.tv(det.optString(d), 12.5f, U.MUTED, 500), U.wt(1));
                c.addView(r, U.m(U.lpw(), 0, 0, 0, 5));
            }
            LinearLayout ask = U.row(); ask.setPadding(0, U.dp(8), 0, 0);
            ask.addView(U.ico("i-wa", 16, U.WA));
            ask.addView(U.tv(" Ask on WhatsApp", 12.5f, U.WA, 800));
            c.addView(ask);
            // Fixed 230dp width. Height wraps, and top gravity on the row keeps cards of different
            // heights aligned at the top.
            h.addView(c, U.m(U.lp(U.dp(230), -2), 0, 0, 10, 4));
        }
        return U.hs(h);
    }

    /** Device guides slider. */
    public static View guideRow(MainActivity a, JSONArray ids) {
        LinearLayout h = U.row();
        JSONObject gs = D.obj("guides");
        // ids name entries in D.obj("guides"). An id with no guide is skipped, so the slider can
        // have fewer cards than ids.
        for (int i = 0; i < ids.length(); i++) {
            final String id = ids.optString(i);
            final JSONObject g = gs.optJSONObject(id);
            if (g == null) continue;
            LinearLayout c = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { Screens.guide(a, id); }});
            c.setPadding(0, 0, 0, U.dp(12));
            U.clip(c, 18);
            FrameLayout vis = new FrameLayout(a);
            vis.addView(U.img(U.imgName(g.optString("img")), 0), new FrameLayout.LayoutParams(-1, -1));
            View b = U.badge(g.optString("icon"), Color.WHITE, 34);
            // The badge's own background is replaced with a translucent dark square, so a white
            // icon stays visible over any photo.
            b.setBackground(U.round(0x55000000, 11));
            FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(U.dp(34), U.dp(34), Gravity.BOTTOM | Gravity.START);
            bl.setMargins(U.dp(10), 0, 0, U.dp(10));
            vis.addView(b, bl);
            c.addView(vis, new LinearLayout.LayoutParams(-1, U.dp(84)));
            LinearLayout t = U.col(); t.setPadding(U.dp(12), U.dp(10), U.dp(12), 0);
            t.addView(U.one(U.tv(g.optString("title"), 14, U.TEXT, 800)));
            TextView sub = U.tv(g.optString("sub"), 12, U.MUTED, 500);
            sub.setMaxLines(2); t.addView(sub);
            c.addView(t);
            h.addView(c, U.m(U.lp(U.dp(176), -1), 0, 0, 10, 4));
        }
        return U.hs(h);
    }

    /** Availability board — kits to ask about on WhatsApp. */
    public static View kits(MainActivity a) {
        JSONArray kitsArr = D.arr("kits");
        View[] cells = new View[kitsArr.length()];
        for (int i = 0; i < kitsArr.length(); i++) {
            // kits entries are [name, detail, colour]. Name and detail are also put into the
            // prefilled WhatsApp message.
            final JSONArray k = kitsArr.optJSONArray(i);
            int col = U.c(k.optString(2));
            LinearLayout c = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { a.wa("Hi Maple Computers, I want the " + k.optString(0) + " (" + k.optString(1) + "). Please share price and stock."); }});
            c.addView(U.badge("i-bag", col, 38));
            TextView nm = U.tv(k.optString(0), 14.5f, U.TEXT, 800);
            nm.setPadding(0, U.dp(10), 0, U.dp(2));
            c.addView(nm);
            c.addView(U.tv(k.optString(1), 12.5f, U.MUTED, 500));
            TextView av = U.tv(D.t("askAvail") + " \u2192", 12.5f, col, 800);
            av.setPadding(0, U.dp(8), 0, 0);
            c.addView(av);
            cells[i] = c;
        }
        return U.grid(2, cells, 10);
    }

    /** Shop photo gallery — swipe cards, tap for fullscreen viewer. */
    public static View gallery(MainActivity a) {
        LinearLayout h = U.row();
        // gallery entries are [image name, caption]. The whole array goes to viewer together with
        // the tapped index, so the viewer can page through every photo.
        final JSONArray gal = D.arr("gallery");
        for (int i = 0; i < gal.length(); i++) {
            final JSONArray p = gal.optJSONArray(i);
            FrameLayout c = new FrameLayout(a);
            U.clip(c, 18);
            c.addView(U.img(p.optString(0), 0), new FrameLayout.LayoutParams(-1, -1));
            View shade = new View(a);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0x00000000, 0xAA000000 }));
            c.addView(shade, new FrameLayout.LayoutParams(-1, U.dp(60), Gravity.BOTTOM));
            TextView cap = U.tv(p.optString(1), 12.5f, Color.WHITE, 700);
            cap.setPadding(U.dp(10), 0, U.dp(10), U.dp(9));
            c.addView(cap, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            final int idx = i;
            U.tap(c, new View.OnClickListener() {
                public void onClick(View v) { Screens.viewer(a, gal, idx); }
            });
            // Every card is 220 by 150dp, with a 10dp gap before the next one.
            h.addView(c, U.m(U.lp(U.dp(220), U.dp(150)), 0, 0, 10, 0));
        }
        return U.hs(h);
    }

    /** Fullscreen image viewer; swipe or tap to page. */
    public static void viewer(final MainActivity a, final JSONArray gal, int start) {
        FrameLayout root = new FrameLayout(a); root.setBackgroundColor(0xFF000000); root.setTag("fill");
        final ImageView big = new ImageView(a); big.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(big, new FrameLayout.LayoutParams(-1, -1));
        final TextView cap = U.tv("", 15, Color.WHITE, 700); cap.setGravity(Gravity.CENTER);
        cap.setPadding(U.dp(16), 0, U.dp(16), U.dp(30));
        root.addView(cap, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // The current index sits in an array so the gesture callbacks and the show runnable can
        // all change it.
        final int[] idx = { start };
        // show loads the image for idx[0] through U.bmp, writes the caption with a position such
        // as "2 / 5", and fades the image in from 94% scale over 320 ms.
        final Runnable show = new Runnable() { public void run() {
            JSONArray p = gal.optJSONArray(idx[0]);
            big.setImageBitmap(U.bmp(p.optString(0)));
            cap.setText(p.optString(1) + "   " + (idx[0] + 1) + " / " + gal.length());
            big.setAlpha(0f); big.setScaleX(.94f); big.setScaleY(.94f);
            big.animate().setStartDelay(0).setInterpolator(U.AD)
                .alpha(1f).scaleX(1f).scaleY(1f).setDuration(320).start();
        }};
        final GestureDetector gd = new GestureDetector(a, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown is needed: GestureDetector only goes on to report taps
            // and flings for a gesture whose down event was accepted.
            @Override public boolean onDown(MotionEvent e) { return true; }
            // A tap always moves forward and wraps at the end. With 5 photos, a tap at index 4
            // shows index 0.
            @Override public boolean onSingleTapUp(MotionEvent e) { idx[0] = (idx[0]+1) % gal.length(); show.run(); return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Flinging left (negative vx) moves forward, and flinging right moves back. Adding
                // the length before the modulo keeps the result non-negative: at index 0 with 5
                // photos, a right fling gives (0 - 1 + 5) % 5 = 4.
                idx[0] = (idx[0] + (vx < 0 ? 1 : -1) + gal.length()) % gal.length(); show.run(); return true; }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) { return gd.onTouchEvent(e); }});
        // The first photo is drawn before the page is pushed, so the page never shows an empty
        // frame.
        show.run();
        a.push("Inside our shop", root);
    }

    /** Numbered timeline steps. */
    public static View steps(JSONArray st) {
        // Each step is [title, text] and is numbered from 1 in a round badge.
        LinearLayout c = U.card();
        for (int i = 0; i < st.length(); i++) {
            JSONArray s = st.optJSONArray(i);
            LinearLayout r = U.row(); r.setGravity(Gravity.TOP);
            LinearLayout side = U.col(); side.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView num = U.tv(String.valueOf(i + 1), 13, Color.WHITE, 800);
            num.setGravity(Gravity.CENTER); num.setBackground(U.round(U.BRAND, 99));
            side.addView(num, U.lp(U.dp(28), U.dp(28)));
            // The connecting line under the badge is left out for the last step, so the timeline
            // ends at the final number.
            if (i < st.length() - 1) {
                View line = new View(U.ctx); line.setBackgroundColor(U.LINE);
                side.addView(line, U.lp(U.dp(2), U.dp(30)));
            }
            r.addView(side);
            LinearLayout body = U.col(); body.setPadding(U.dp(12), U.dp(3), 0, U.dp(6));
            body.addView(U.tv(s.optString(0), 14.5f, U.TEXT, 800));
            body.addView(U.tv(s.optString(1), 13, U.MUTED, 500));
            r.addView(body, U.wt(1));
            c.addView(r);
            U.enter(r, i);
        }
        return c;
    }

    public static View chips(List<String> items) {
        // Chips are placed in a FlowLayout built with an 8dp spacing value, so they wrap onto new
        // lines instead of scrolling.
        FlowLayout fl = new FlowLayout(U.ctx, U.dp(8));
        for (String s : items) fl.addView(U.chip(s, false));
        return fl;
    }

    /** Rating card with its own animated stars. */
    public static View ratingCard(MainActivity a) {
        LinearLayout c = U.card();
        LinearLayout r = U.row();
        r.addView(U.tv("5.0", 40, U.TEXT, 800));
        LinearLayout col = U.col(); col.setPadding(U.dp(14), 0, 0, 0);
        LinearLayout stars = U.row();
        // Five stars are always drawn. Each starts at scale 0 and pops in with an overshoot.
        for (int s = 0; s < 5; s++) {
            View st = U.ico("i-star", 20, U.c("#f5a623"));
            stars.addView(st);
            st.setScaleX(0); st.setScaleY(0);
            // In this chain the later setStartDelay and setInterpolator calls replace the first
            // ones. The stars start 300, 390, 480, 570 and 660 ms after building.
            st.animate().setStartDelay(0).setInterpolator(U.AD)
                .scaleX(1).scaleY(1).setStartDelay(300 + s * 90).setDuration(380)
                .setInterpolator(new OvershootInterpolator(3)).start();
        }
        col.addView(stars);
        col.addView(U.tv(D.t("rated"), 13, U.MUTED, 600));
        r.addView(col, U.wt(1));
        c.addView(r);
        c.addView(U.ghost("Write a Google review", "i-star", new View.OnClickListener() {
            // The review link is read from D.s("review") and opened through MainActivity.open.
            public void onClick(View v) { a.open(D.s("review")); }}),
            U.m(U.lpw(), 0, 14, 0, 0));
        return c;
    }

    public static View reviews(MainActivity a) {
        // reviews entries are [attribution, quote]. Index 1 is quoted in the card body and index 0
        // is printed below it.
        LinearLayout h = U.row(); h.setGravity(Gravity.TOP);
        JSONArray revs = D.arr("reviews");
        for (int i = 0; i < revs.length(); i++) {
            JSONArray rv = revs.optJSONArray(i);
            LinearLayout c = U.card();
            LinearLayout stars = U.row();
            // Five stars are drawn for every review; no rating value is read from the entry.
            for (int s = 0; s < 5; s++) stars.addView(U.ico("i-star", 14, U.c("#f5a623")));
            c.addView(stars);
            TextView q = U.tv("\u201C" + rv.optString(1) + "\u201D", 13.5f, U.TEXT, 500);
            q.setPadding(0, U.dp(10), 0, U.dp(10));
            c.addView(q);
            c.addView(U.tv(rv.optString(0), 12.5f, U.MUTED, 800));
            h.addView(c, U.m(U.lp(U.dp(260), -2), 0, 0, 10, 4));
        }
        return U.hs(h);
    }

    public static View faq(JSONArray faq) {
        LinearLayout col = U.col();
        for (int i = 0; i < faq.length(); i++) {
            JSONArray f = faq.optJSONArray(i);
            // faq entries are [question, answer]. Each becomes a collapsed accordion with an 8dp
            // gap below it.
            col.addView(accordion(f.optString(0), f.optString(1)),
                U.m(U.lpw(), 0, 0, 0, 8));
        }
        return col;
    }


    /* ---------------- accordion ---------------- */

    /** Collapsible card: tapping the header shows or hides the body text and turns the arrow. */
    public static View accordion(String title, String text) {
        LinearLayout box = U.col();
        box.setBackground(U.round(U.SURF, 16, U.LINE));
        // The LayoutTransition animates the box's height when the body's visibility changes, so
        // opening and closing slide instead of jumping.
        box.setLayoutTransition(new LayoutTransition());
        LinearLayout head = U.row();
        head.setPadding(U.dp(14), U.dp(14), U.dp(12), U.dp(14));
        head.addView(U.tv(title, 14, U.TEXT, 700), U.wt(1));
        final ImageView arr = U.ico("i-right", 18, U.FAINT);
        // The arrow icon is turned 90 degrees while closed. Opening turns it to 270 and closing
        // back to 90.
        arr.setRotation(90);
        head.addView(arr);
        final TextView body = U.tv(text, 13.5f, U.MUTED, 500);
        body.setPadding(U.dp(14), 0, U.dp(14), U.dp(14));
        body.setVisibility(View.GONE);
        box.addView(head);
        box.addView(body);
        head.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The visibility flag is the only open state, so every tap flips whatever is
                // showing now.
                boolean open = body.getVisibility() != View.VISIBLE;
                body.setVisibility(open ? View.VISIBLE : View.GONE);
                arr.animate().setStartDelay(0).setInterpolator(U.AD).rotation(open ? 270 : 90)
                        .setDuration(250).start();
            }
        });
        return box;
    }

    /* ---------------- services ---------------- */

    public static View services(final MainActivity a) {
        // Builds the Services tab: the planner banner, the service list, the tools grid, guides
        // and call buttons. The result goes through tabPage.
        LinearLayout b = body();
        b.addView(tabTitle(D.t("services"), "Repairs, CCTV, AMC and IT services"));

        /* Repair planner banner */
        LinearLayout plan = U.col();
        plan.setBackground(U.grad(U.c("#1d5fd1"), U.c("#4f8cff"), 22));
        plan.setPadding(U.dp(18), U.dp(18), U.dp(18), U.dp(18));
        LinearLayout prow = U.row();
        LinearLayout ptext = U.col();
        ptext.addView(U.tv(D.t("planner"), 18, Color.WHITE, 800));
        ptext.addView(U.tv(D.t("plannerSub"), 13, 0xEEFFFFFF, 500));
        prow.addView(ptext, U.wt(1));
        prow.addView(new Fx.Orbit(a, "i-cam", Color.WHITE), U.lp(U.dp(80), U.dp(80)));
        plan.addView(prow);
        TextView pbtn = U.tv(D.t("planIt") + "  \u2192", 14, U.c("#1d5fd1"), 800);
        pbtn.setBackground(U.round(Color.WHITE, 12));
        pbtn.setPadding(U.dp(16), U.dp(10), U.dp(16), U.dp(10));
        plan.addView(pbtn, U.m(U.lp(-2, -2), 0, 12, 0, 0));
        // The tap is set on the whole banner, so the white button inside it and the rest of the
        // banner both open the planner.
        U.tap(plan, new View.OnClickListener() {
            public void onClick(View v) { planner(a); }
        });
        b.addView(plan, U.m(U.lpw(), 0, 6, 0, 0));

        /* Services list */
        b.addView(U.section(D.t("ourServices"), null, null));
        // Service entries hold "img", "icon", "title", "sub" and "id". A tap passes the whole
        // object to service().
        JSONArray svc = D.arr("services");
        for (int i = 0; i < svc.length(); i++) {
            final JSONObject s = svc.optJSONObject(i);
            LinearLayout row = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { service(a, s); }
            });
            // tapCard gives a card that lays out its children vertically. It is switched to
            // horizontal here so the image, text and arrow sit side by side.
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(U.dp(10), U.dp(10), U.dp(14), U.dp(10));
            row.addView(U.img(U.imgName(s.optString("img")), 14), U.lp(U.dp(78), U.dp(78)));
            LinearLayout txt = U.col();
            txt.setPadding(U.dp(14), 0, U.dp(8), 0);
            LinearLayout tr = U.row();
            tr.addView(U.ico(s.optString("icon"), 16, U.BRAND));
            tr.addView(U.tv("  " + s.optString("title"), 15, U.TEXT, 800));
            txt.addView(tr);
            TextView sub = U.tv(s.optString("sub"), 12.5f, U.MUTED, 500);
            sub.setMaxLines(2);
            txt.addView(sub);
            row.addView(txt, U.wt(1));
            row.addView(U.ico("i-right", 18, U.FAINT));
            // Only the first row has no top margin; later rows get 10.
            add(b, row, i == 0 ? 0 : 10);
            U.enter(row, i);
        }

        /* Smart tools */
        b.addView(U.section("Smart tools", null, null));
        b.addView(toolsGrid(a));

        /* Guides */
        b.addView(U.section("Guides", null, null));
        // svcGuides lists ids looked up in the same guides object that guideRow uses.
        JSONArray ids = D.arr("svcGuides");
        JSONObject gj = D.obj("guides");
        for (int i = 0; i < ids.length(); i++) {
            final String id = ids.optString(i);
            JSONObject g = gj.optJSONObject(id);
            LinearLayout gr = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { guide(a, id); }
            });
            LinearLayout gi = iconRow(g.optString("icon"), g.optString("title"), g.optString("sub"),
                    i % 2 == 0 ? U.BRAND : U.BLUE);
            gi.setGravity(Gravity.CENTER_VERTICAL);
            gi.addView(U.ico("i-right", 18, U.FAINT));
            gr.addView(gi);
            add(b, gr, i == 0 ? 0 : 10);
        }

        b.addView(U.section(D.t("callNow"), null, null));
        LinearLayout ctas = U.row();
        ctas.addView(U.primary(D.t("call"), "i-phone", new View.OnClickListener() {
            public void onClick(View v) { a.callSheet(); }
        }), U.wt(1));
        // A plain 10dp view works as the spacer between the two buttons, which share the remaining
        // width equally.
        ctas.addView(new View(a), U.lp(U.dp(10), 1));
        ctas.addView(U.waBtn(D.t("whatsapp"), new View.OnClickListener() {
            public void onClick(View v) { a.wa("Hi Example Co, I need help with a service."); }
        }), U.wt(1));
        b.addView(ctas);
        b.addView(footer(a));
        return tabPage(a, b);
    }

    public static View tabTitle(String title, String sub) {
        LinearLayout b = U.col();
        b.setPadding(U.dp(2), U.dp(14), 0, U.dp(12));
        b.addView(U.h(title, 26));
        if (sub != null) b.addView(U.tv(sub, 13.5f, U.MUTED, 500));
        return b;
    }

    public static void service(final MainActivity a, final JSONObject s) {
        // Opens a detail page for one service JSON with its image, a 3D stage, the lead, a
        // checklist of points and contact buttons.
        LinearLayout b = body();
        b.addView(U.img(U.imgName(s.optString("img")), 20), new LinearLayout.LayoutParams(-1, U.dp(180)));
        String mode = "services";
        String sid = s.optString("id");
        // The stage scene follows the service id. "install" and "amc" use the cctv scene, whose
        // tap opens the CCTV home; "network" uses "computer", whose tap sends a computer-products
        // enquiry. Any other id falls back to "services".
        if ("install".equals(sid) || "amc".equals(sid)) mode = "cctv";
        else if ("network".equals(sid)) mode = "computer";
        add(b, stage3d(a, mode, 190, null), 12);
        TextView h = U.h(s.optString("title"), 22);
        h.setPadding(0, U.dp(16), 0, U.dp(6));
        b.addView(h);
        b.addView(U.p(s.optString("lead")));
        LinearLayout pts = U.card();
        JSONArray points = s.optJSONArray("points");
        // Each point gets a round check badge. Rows after the first have a 12dp gap above them and
        // each one gets its own entrance index.
        for (int i = 0; i < points.length(); i++) {
            LinearLayout pr = U.row();
            pr.setGravity(Gravity.TOP);
            FrameLayout dot = new FrameLayout(a);
            dot.setBackground(U.round(U.alpha(U.OK, 0.15f), 99));
            TextView de = U.tv("\u2713", 12, U.OK, 800);
            de.setGravity(Gravity.CENTER);
            dot.addView(de, new FrameLayout.LayoutParams(-1, -1));
            pr.addView(dot, U.lp(U.dp(22), U.dp(22)));
            TextView pt = U.tv(points.optString(i), 14, U.TEXT, 500);
            pt.setPadding(U.dp(10), U.dp(1), 0, 0);
            pr.addView(pt, U.wt(1));
            pts.addView(pr, U.m(U.lpw(), 0, i == 0 ? 0 : 12, 0, 0));
            U.enter(pr, i);
        }
        add(b, pts, 16);
        add(b, U.waBtn(D.t("getQuote"), new View.OnClickListener() {
            public void onClick(View v) { a.wa("Hi Example Co, I am interested in " + s.optString("title") + ". Please guide me."); }
        }), 16);
        add(b, U.ghost(D.t("callNow"), "i-phone", new View.OnClickListener() {
            public void onClick(View v) { a.callSheet(); }
        }), 10);
        a.push(s.optString("title"), b);
    }

    public static void guide(final MainActivity a, String id) {
        // An unknown id returns without pushing anything, so a tap on a broken link does nothing.
        JSONObject g = D.obj("guides").optJSONObject(id);
        if (g == null) return;
        LinearLayout b = body();
        FrameLayout head = new FrameLayout(a);
        U.clip(head, 20);
        head.addView(U.img(U.imgName(g.optString("img")), 0), new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(a);
        // The gradient goes from almost clear to mostly black, so the white title and subtitle at
        // the bottom stay readable on any header photo.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x11000000, 0xCC000000}));
        head.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout hcol = U.col();
        hcol.setPadding(U.dp(16), 0, U.dp(16), U.dp(14));
        hcol.addView(U.tv(g.optString("title"), 22, Color.WHITE, 800));
        hcol.addView(U.tv(g.optString("sub"), 13, 0xDDFFFFFF, 500));
        head.addView(hcol, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        b.addView(head, new LinearLayout.LayoutParams(-1, U.dp(190)));
        TextView lead = U.p(g.optString("lead"));
        // U.TS is the app-wide text scale, so the lead grows and shrinks with the text size
        // setting.
        lead.setTextSize(U.TS * 15);
        lead.setPadding(0, U.dp(14), 0, 0);
        b.addView(lead);
        JSONArray blocks = g.optJSONArray("blocks");
        // Each block is an array whose first element names its type. block() adds the views for it
        // to the page in order.
        for (int i = 0; i < blocks.length(); i++) {
            block(a, b, blocks.optJSONArray(i));
        }
        add(b, U.waBtn("Ask on WhatsApp", new View.OnClickListener() {
            public void onClick(View v) { a.wa("Hi Example Co, I have a question."); }
        }), 22);
        a.push(g.optString("title"), b);
    }

    public static void block(MainActivity a, LinearLayout b, JSONArray arr) {
        // Block layouts by type: "chips" [type, strings]; "items" [type, title, icon, rows of
        // [title, sub]]; "table" [type, title, heads, rows]; "steps", "tips" and "faq" [type,
        // title, entries]; "note" [type, text]; "calc" and "stats" take nothing else. An unknown
        // type adds nothing.
        String type = arr.optString(0);
        if (type.equals("chips")) {
            add(b, chips(D.strings(arr.optJSONArray(1))), 14);
        } else if (type.equals("items")) {
            b.addView(U.section(arr.optString(1), null, null));
            JSONArray items = arr.optJSONArray(3);
            LinearLayout card = U.card();
            for (int i = 0; i < items.length(); i++) {
                JSONArray it = items.optJSONArray(i);
                // Every row in an "items" block uses the block's one icon at index 2, and only the
                // badge colour alternates.
                card.addView(iconRow(arr.optString(2), it.optString(0), it.optString(1),
                                i % 2 == 0 ? U.BRAND : U.BLUE),
                        U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
            }
            b.addView(card);
        } else if (type.equals("table")) {
            b.addView(U.section(arr.optString(1), null, null));
            b.addView(table(arr.optJSONArray(2), arr.optJSONArray(3)));
        } else if (type.equals("steps")) {
            b.addView(U.section(arr.optString(1), null, null));
            b.addView(steps(arr.optJSONArray(2)));
        } else if (type.equals("tips")) {
            b.addView(U.section(arr.optString(1), null, null));
            LinearLayout card = U.card();
            card.setBackground(U.round(U.BRAND_SOFT, 18));
            JSONArray items = arr.optJSONArray(2);
            for (int i = 0; i < items.length(); i++) {
                LinearLayout tr = U.row();
                tr.setGravity(Gravity.TOP);
                tr.addView(U.ico("i-spark", 16, U.BRAND),
                        U.m(U.lp(U.dp(16), U.dp(16)), 0, 2, 0, 0));
                TextView tt = U.tv(items.optString(i), 13.5f, U.TEXT, 500);
                tt.setPadding(U.dp(10), 0, 0, 0);
                tr.addView(tt, U.wt(1));
                card.addView(tr, U.m(U.lpw(), 0, i == 0 ? 0 : 10, 0, 0));
            }
            b.addView(card);
        } else if (type.equals("faq")) {
            b.addView(U.section(arr.optString(1), null, null));
            b.addView(faq(arr.optJSONArray(2)));
        } else if (type.equals("calc")) {
            b.addView(U.section("Storage calculator", null, null));
            // A "calc" block puts a working storage calculator inside the guide, built the same
            // way as on the calculator page.
            b.addView(calcView(a));
        } else if (type.equals("note")) {
            LinearLayout note = U.card();
            note.setBackground(U.round(U.alpha(U.BLUE, 0.10f), 16));
            note.addView(iconRow("i-shield", "Note", arr.optString(1), U.BLUE));
            add(b, note, 16);
        } else if (type.equals("stats")) {
            add(b, statsRow(), 14);
        }
    }

    public static View table(JSONArray heads, JSONArray rows) {
        LinearLayout card = U.col();
        card.setBackground(U.round(U.SURF, 16, U.LINE));
        U.clip(card, 16);
        // heads.length() fixes how many columns there are. Each row is read up to that many cells,
        // and a cell missing from a row shows as an empty string, since optString returns "" for
        // an index out of range.
        int cols = heads.length();
        LinearLayout head = U.row();
        head.setBackgroundColor(U.SURF2);
        head.setPadding(U.dp(12), U.dp(10), U.dp(12), U.dp(10));
        head.setGravity(Gravity.TOP);
        for (int i = 0; i < cols; i++) {
            TextView cell = U.tv(heads.optString(i), 12, U.MUTED, 800);
            // The first column gets weight 1.15 and the others 1. With three columns the first
            // takes 1.15 / 3.15, about 36.5% of the width, and each other one about 31.7%.
            head.addView(cell, new LinearLayout.LayoutParams(0, -2, i == 0 ? 1.15f : 1));
        }
        card.addView(head);
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.optJSONArray(r);
            if (r > 0) {
                View div = new View(U.ctx);
                div.setBackgroundColor(U.LINE);
                // A divider goes between rows but not above the first. Its height is at least 1px
                // even where 0.7dp rounds to 0.
                card.addView(div, new LinearLayout.LayoutParams(-1, Math.max(1, U.dp(0.7f))));
            }
            LinearLayout tr = U.row();
            tr.setPadding(U.dp(12), U.dp(10), U.dp(12), U.dp(10));
            tr.setGravity(Gravity.TOP);
            for (int i = 0; i < cols; i++) {
                TextView cell = U.tv(row.optString(i), 12.5f,
                        i == 0 ? U.TEXT : U.MUTED, i == 0 ? 700 : 500);
                cell.setPadding(0, 0, U.dp(6), 0);
                tr.addView(cell, new LinearLayout.LayoutParams(0, -2, i == 0 ? 1.15f : 1));
            }
            card.addView(tr);
        }
        return card;
    }

    /* ---------------- shop ---------------- */

    public static View shop(final MainActivity a) {
        // Builds the Shop tab: the Store block, a two-column category grid and three shortcut rows
        // (charger finder, saved items, orders), then kits and the footer.
        LinearLayout b = body();
        b.addView(tabTitle(D.t("shop"), D.t("priceNote")));

        // Store.block(a) supplies the top of the tab. It is added with full-width params before
        // the category grid.
        b.addView(Store.block(a), U.lpw());

        b.addView(U.section("Shop by category", null, null));
        JSONArray cats = D.arr("cats");
        View[] items = new View[cats.length()];
        for (int i = 0; i < cats.length(); i++) {
            final JSONObject c = cats.optJSONObject(i);
            LinearLayout card = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { category(a, c); }
            });
            card.setPadding(0, 0, 0, U.dp(12));
            U.clip(card, 18);
            card.addView(U.img(U.imgName(c.optString("img")), 0),
                    new LinearLayout.LayoutParams(-1, U.dp(92)));
            LinearLayout txt = U.col();
            txt.setPadding(U.dp(12), U.dp(10), U.dp(12), 0);
            LinearLayout tr = U.row();
            tr.addView(U.ico(c.optString("icon"), 15, U.BRAND));
            tr.addView(U.one(U.tv("  " + D.loc(c.opt("name")), 13.5f, U.TEXT, 800)),
                    U.wt(1));
            txt.addView(tr);
            TextView sub = U.tv(c.optString("sub"), 11.5f, U.MUTED, 500);
            sub.setMaxLines(2);
            txt.addView(sub);
            card.addView(txt);
            items[i] = card;
            U.enter(card, i);
        }
        b.addView(U.grid(2, items, 10));

        /* charger finder */
        LinearLayout cf = U.tapCard(new View.OnClickListener() {
            public void onClick(View v) { charger(a); }
        });
        LinearLayout cfr = iconRow("i-mob", "Charger finder", "Pick your phone and see the right charger and cable", U.c("#a855f7"));
        cfr.setGravity(Gravity.CENTER_VERTICAL);
        cfr.addView(U.ico("i-right", 18, U.FAINT));
        cf.addView(cfr);
        add(b, cf, 16);

        /* saved items */
        LinearLayout sav = U.tapCard(new View.OnClickListener() {
            public void onClick(View v) { saved(a); }
        });
        LinearLayout sr = iconRow("i-star", "Saved items", "Products you starred", U.c("#14b8a6"));
        sr.setGravity(Gravity.CENTER_VERTICAL);
        sr.addView(U.ico("i-right", 18, U.FAINT));
        sav.addView(sr);
        add(b, sav, 10);

        /* my orders */
        LinearLayout mo = U.tapCard(new View.OnClickListener() {
            // The orders shortcut calls Store.openOrders() with no activity argument.
            public void onClick(View v) { Store.openOrders(); }
        });
        LinearLayout mr = iconRow("i-list", "My orders", "Live status of orders placed on this phone", U.c("#f59e0b"));
        mr.setGravity(Gravity.CENTER_VERTICAL);
        mr.addView(U.ico("i-right", 18, U.FAINT));
        mo.addView(mr);
        add(b, mo, 10);

        b.addView(U.section("Combo kits", null, null));
        b.addView(kits(a));
        b.addView(footer(a));
        return tabPage(a, b);
    }
    /**
     * Callback used by segment, choice and the pickers, given the 0-based index of the option
     * tapped.
     */
    public interface Pick { void on(int i); }

    /* ===================== CATEGORY ===================== */

    public static void category(MainActivity a, JSONObject c) {
        // Opens a category page: the hero image, a stage whose scene is the category id, and one
        // card per item with a favourite star and an availability button.
        LinearLayout b = body();
        ImageView hero = U.img(U.imgName(c.optString("img")), 20);
        b.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, U.dp(170)));
        // Because the scene is the category id, tapping the stage sends an enquiry named after
        // that id, unless the id is one of the scenes stage3d handles separately.
        add(b, stage3d(a, c.optString("id"), 200, null), 12);

        TextView lead = U.p(c.optString("lead"));
        lead.setTextSize(U.TS * 15);
        lead.setPadding(0, U.dp(14), 0, U.dp(6));
        b.addView(lead);

        JSONArray items = c.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONArray it = items.optJSONArray(i);
            // A favourite is keyed by the category id and the item's position, for example
            // "cctv:2". If items are reordered in the data, an existing saved key points to a
            // different item.
            String id = c.optString("id") + ":" + i;
            LinearLayout card = U.card();
            LinearLayout row = U.row();
            row.setGravity(Gravity.TOP);
            row.addView(U.badge(c.optString("icon"),
                i % 2 == 0 ? U.BRAND : U.BLUE, 40));
            LinearLayout txt = U.col();
            txt.setPadding(U.dp(12), 0, U.dp(6), 0);
            txt.addView(U.tv(it.optString(0), 15, U.TEXT, 800));
            txt.addView(U.tv(it.optString(1), 13, U.MUTED, 500));
            row.addView(txt, U.wt(1));
            // The star starts gold when the key is already saved and grey (U.LINE) when it is not.
            ImageView star = U.ico("i-star", 22,
                D.isFav(id) ? U.c("#f5a623") : U.LINE);
            star.setPadding(U.dp(2), U.dp(2), U.dp(2), U.dp(2));
            star.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
                // After the toggle, isFav is read again so the icon, the pop animation and the
                // toast all match the stored state.
                D.toggleFav(id, it.optString(0), D.loc(c.opt("name")));
                boolean on = D.isFav(id);
                star.setImageDrawable(U.icon("i-star", on ? U.c("#f5a623") : U.LINE));
                // the star pops back in after each tap
                star.setScaleX(0.4f); star.setScaleY(0.4f);
                star.animate().setStartDelay(0).setInterpolator(U.AD)
                    .scaleX(1).scaleY(1).setDuration(400)
                    .setInterpolator(new OvershootInterpolator(3f)).start();
                a.toast(on ? "Saved" : "Removed");
            }});
            row.addView(star, U.lp(U.dp(30), U.dp(30)));
            card.addView(row);
            // quick ask-about-availability button with a prefilled message
            TextView ask = U.tv(D.t("askAvail"), 13, U.WA, 800);
            ask.setBackground(U.ripple(U.round(U.alpha(U.WA, 0.12f), 99), 99));
            ask.setPadding(U.dp(14), U.dp(8), U.dp(14), U.dp(8));
            U.tap(ask, new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
                a.wa("Hi Shree Infotech, is " + it.optString(0) + " available? Please share price and options.");
            }});
            LinearLayout.LayoutParams ap = U.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            ap.topMargin = U.dp(12);
            // The 52dp left margin equals the 40dp badge plus the 12dp text padding, so the button
            // lines up under the item text.
            ap.leftMargin = U.dp(52);
            card.addView(ask, ap);
            add(b, card, 10);
            U.enter(card, i);
        }
        add(b, U.waBtn(D.t("askAvail"), new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            a.wa("Hi Shree Infotech, I am looking for " + D.loc(c.opt("name")) + ".");
        }}), 18);
        a.push(D.loc(c.opt("name")), b);
    }

    /* ===================== SAVED ===================== */

    public static void saved(MainActivity a) {
        // Lists saved favourites from D.list("favs"). Each entry is an object with "id", "t"
        // (title) and "s" (subtitle).
        LinearLayout b = body();
        JSONArray favs = D.list("favs");
        // The empty state is decided once, when the page opens. Deleting the last card later does
        // not bring it up.
        if (favs.length() == 0) {
            b.addView(empty("i-star", "No saved items yet", "Tap the star on any product to save it here."));
        }
        for (int i = 0; i < favs.length(); i++) {
            JSONObject f = favs.optJSONObject(i);
            LinearLayout card = U.card();
            LinearLayout row = iconRow("i-star", f.optString("t"), f.optString("s"), U.c("#f5a623"));
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView del = U.ico("i-trash", 20, U.FAINT);
            del.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
                // Removal calls toggleFav with the stored id and empty title and subtitle. The
                // card is taken out of the column only when the slide-out animation ends.
                D.toggleFav(f.optString("id"), "", "");
                // slide the removed card away, then take it out of the list
                card.animate().setStartDelay(0).setInterpolator(U.AD)
                    .alpha(0f).translationX(U.dp(80)).setDuration(250)
                    .withEndAction(new Runnable() { public void run() { b.removeView(card); } }).start();
            }});
            row.addView(del);
            card.addView(row);
            TextView ask = U.tv(D.t("askAvail") + " \u2192", 13, U.WA, 800);
            // The 50dp left padding lines the ask link up under the row's title text.
            ask.setPadding(U.dp(50), U.dp(8), 0, 0);
            ask.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
                a.wa("Hi Shree Infotech, is " + f.optString("t") + " available?");
            }});
            card.addView(ask);
            add(b, card, 10);
        }
        a.push("Saved items", b);
    }

    public static View empty(String icon, String title, String sub) {
        // Empty-state block: an orbiting icon above a centred title and paragraph, used when a
        // list has nothing in it.
        LinearLayout b = U.col();
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setPadding(U.dp(20), U.dp(50), U.dp(20), U.dp(20));
        b.addView(new Fx.Orbit(U.ctx, icon, U.BRAND),
            U.lp(U.dp(140), U.dp(140)));
        TextView t = U.h(title, 18);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, U.dp(16), 0, U.dp(6));
        b.addView(t);
        TextView s = U.p(sub);
        s.setGravity(Gravity.CENTER);
        b.addView(s);
        return b;
    }

    /* ===================== DETAILS ===================== */

    public static View details(final MainActivity a) {
        // Builds the Details tab, a long page that repeats the about, category, service and why-us
        // content from the shared data, and ends with the contact sections.
        LinearLayout b = body();
        b.addView(tabTitle("Shop details", "Everything about Shree Infotech, saved inside the app"));

        /* shop card */
        LinearLayout head = U.row();
        head.setBackground(U.grad(U.BRAND, U.c("#22b8ff"), 22f));
        head.setPadding(U.dp(18), U.dp(18), U.dp(18), U.dp(18));
        FrameLayout logoFrame = new FrameLayout(a);
        logoFrame.setBackground(U.round(Color.WHITE, 99f));
        ImageView logo = U.img("shree-mark", 0);
        logo.setBackgroundColor(Color.TRANSPARENT);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoFrame.addView(logo, new FrameLayout.LayoutParams(U.dp(46), U.dp(46), Gravity.CENTER));
        head.addView(logoFrame, U.lp(U.dp(66), U.dp(66)));
        LinearLayout ht = U.col();
        ht.setPadding(U.dp(14), 0, 0, 0);
        ht.addView(U.tv(D.s("name"), 21, Color.WHITE, 800));
        ht.addView(U.tv("Mobile accessories \u00b7 IT hardware \u00b7 Repairs \u00b7 CCTV", 13,
            U.alpha(Color.WHITE, 0.94f), 600));
        ht.addView(U.tv(D.s("addr"), 12,
            U.alpha(Color.WHITE, 0.85f), 500), U.m(U.lpw(), 0, 4, 0, 0));
        head.addView(ht, U.wt(1));
        b.addView(head, U.lpw());

        /* 3D stage */
        add(b, stage3d(a, "about", 210, "Our Shop"), 12);

        /* today banner */
        add(b, todayCard(a), 12);

        /* about us */
        b.addView(U.section("About us", null, null));
        LinearLayout about = U.card();
        JSONArray ab = D.arr("about30");
        // The loops here also check for a null array, so a missing content key gives an empty card
        // rather than an exception.
        for (int i = 0; ab != null && i < ab.length(); i++) {
            JSONArray it = ab.optJSONArray(i);
            about.addView(iconRow(it.optString(0), it.optString(1), it.optString(2), U.BRAND),
                U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
        }
        b.addView(about);

        /* what we sell */
        b.addView(U.section("What we sell", null, null));
        LinearLayout prods = U.card();
        JSONArray cats = D.arr("cats");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject c = cats.optJSONObject(i);
            prods.addView(iconRow(c.optString("icon"), D.loc(c.opt("name")),
                c.optString("sub"), i % 2 == 0 ? U.BRAND : U.BLUE),
                U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
        }
        b.addView(prods);

        /* services */
        b.addView(U.section("Our services", null, null));
        JSONArray svcs = D.arr("services");
        for (int i = 0; svcs != null && i < svcs.length(); i++) {
            final JSONObject sv = svcs.optJSONObject(i);
            LinearLayout card = U.card();
            card.addView(iconRow(sv.optString("icon"), D.loc(sv.opt("title")),
                sv.optString("sub"), U.OK));
            JSONArray pts = sv.optJSONArray("points");
            for (int j = 0; pts != null && j < pts.length(); j++) {
                LinearLayout pr = U.row();
                pr.setGravity(Gravity.TOP);
                android.view.View dot = new android.view.View(a);
                dot.setBackground(U.round(U.OK, 99f));
                pr.addView(dot, U.m(U.lp(U.dp(6), U.dp(6)),
                    0, 8, 10, 0));
                pr.addView(U.tv(pts.optString(j), 13.5f, U.MUTED, 500), U.wt(1));
                // The 50dp start margin indents the points to line up under the service title,
                // past the badge.
                card.addView(pr, U.m(U.lpw(), 50, 8, 0, 0));
            }
            // The button switches to the AI tab and then asks about this service, with the service
            // title put into the question.
            card.addView(U.ghost("Ask Shree AI about this", "i-spark", new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
                a.showTab(MainActivity.TAB_AI);
                a.ai.ask("Tell me about your " + D.loc(sv.opt("title")) + " service");
            }}), U.m(U.lpw(), 0, 12, 0, 0));
            add(b, card, i == 0 ? 0 : 12);
        }

        /* why sections */
        b.addView(U.section(D.t("why"), null, null));
        LinearLayout why = U.card();
        JSONArray wh = D.arr("why");
        for (int i = 0; wh != null && i < wh.length(); i++) {
            JSONArray it = wh.optJSONArray(i);
            why.addView(iconRow(it.optString(0), it.optString(1), it.optString(2), U.BLUE),
                U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
        }
        b.addView(why);

        /* who we serve */
        JSONArray serve = D.arr("serve");
        if (serve != null) {
            b.addView(U.section("Who we serve", null, null));
            // The serve list is copied string by string with optString, which gives the same list
            // chips() gets from D.strings on the home page.
            java.util.ArrayList<String> sl = new java.util.ArrayList<String>();
            for (int i = 0; i < serve.length(); i++) sl.add(serve.optString(i));
            b.addView(chips(sl));
        }

        /* contact */
        b.addView(U.section("Contact and visit", null, null));
        contactParts(a, b);

        b.addView(footer(a));
        return tabPage(a, b);
    }

    /* ===================== SETTINGS ===================== */

    public static void settings(final MainActivity a) {
        // Builds and pushes the Settings page: update check, file access, privacy toggles, chat
        // retention, theme, text size, language, data actions and a security summary.
        LinearLayout b = body();

        /* version card */
        LinearLayout ver = U.card();
        LinearLayout vrow = U.row();
        ImageView vlogo = U.img("shree-mark", 0);
        vlogo.setBackgroundColor(Color.TRANSPARENT);
        vrow.addView(vlogo, U.lp(U.dp(56), U.dp(56)));
        LinearLayout vt = U.col();
        vt.setPadding(U.dp(14), 0, 0, 0);
        vt.addView(U.h("Shree Infotech " + D.VERSION, 18));
        vt.addView(U.tv("Native Android app", 12.5f, U.MUTED, 600));
        vrow.addView(vt, U.wt(1));
        ver.addView(vrow);
        // The status line shows the stored lastCheck text when there is one. Otherwise it shows a
        // prompt to check.
        final TextView st = U.tv(
            (D.P.getString("lastCheck", "").length() > 0
                ? "Last checked: " + D.P.getString("lastCheck", "")
                : "Tap the button to check for a new version."), 13.5f, U.MUTED, 600);
        ver.addView(st, U.m(U.lpw(), 0, 14, 0, 0));
        // update checks report their result into this page
        a.updStatus = new MainActivity.UpdStatus() { public void on(String msg, boolean up) {
            st.setText(msg);
            st.setTextColor(up ? U.OK : U.MUTED);
        }};
        ver.addView(U.primary("Check for updates", "i-redo", new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            st.setText("Checking for updates…");
            st.setTextColor(U.MUTED);
            // The button sets "Checking…" first; the result then comes back through updStatus.
            a.checkUpdate(true);
        }}), U.m(U.lpw(), 0, 12, 0, 0));
        b.addView(ver);

        /* file access switch */
        LinearLayout fileBox = U.card();
        fileBox.setPadding(U.dp(12), U.dp(8), U.dp(12), U.dp(8));
        fileBox.addView(Gfx.toggle(a, "i-folder", U.BLUE, "File access",
            "Let Shree AI attach your files and open the file manager to save the files it makes. " +
            "Turn off when you don't need it.", LocalFiles.on(), new Gfx.OnToggle() { public void on(boolean v) {
                // The switch stores the setting first and then tells the AI screen, if it exists,
                // that storage access changed. Turning it on asks for permission only when
                // LocalFiles.granted reports it is missing.
                LocalFiles.set(v);
                if (a.ai != null) a.ai.onStorageChanged();
                if (v && !LocalFiles.granted(a)) a.files.request(null);
                a.toast(v ? "File access is on" : "File access is off. Shree AI can't open or save files now.");
        }}));
        // The link to the app's Android settings page appears only when LocalFiles.SAF is false.
        if (!LocalFiles.SAF) fileBox.addView(U.ghost("Manage in Android settings", "i-gear",
            new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            try {
                // If no activity handles the app-details intent, the toast tells the user how to
                // find the page by hand.
                a.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
            } catch (Exception e) { a.toast("Open Android Settings > Apps > Shree Infotech"); }
        }}), U.m(U.lpw(), 0, 8, 0, 4));
        add(b, fileBox, 12);

        /* privacy, on the device's own terms: a lock that borrows the
           phone's PIN/fingerprint, and a switch that keeps the app out of
           screenshots and recents. */
        LinearLayout priv = U.card();
        priv.setPadding(U.dp(12), U.dp(8), U.dp(12), U.dp(8));
        priv.addView(Gfx.toggle(a, "i-lock", U.BRAND, "Lock Shree AI",
            a.deviceSecure() ? "Ask for your phone PIN or fingerprint to open your chats"
                : "Set a screen lock on your phone to use this",
            D.P.getBoolean("lockAi", false), new Gfx.OnToggle() { public void on(boolean v) {
                if (v && !a.deviceSecure()) a.toast("Set a screen lock in Android Settings first");
                // The lock setting is stored even when the device has no screen lock; the toast is
                // only a warning. aiUnlocked is set so that turning the lock on does not lock the
                // session already running.
                D.P.edit().putBoolean("lockAi", v).apply();
                a.aiUnlocked = true;                       // the current session stays unlocked
                a.toast(v ? "Shree AI is locked when you leave the app" : "Shree AI lock is off");
        }}));
        priv.addView(Gfx.toggle(a, "i-shield", U.OK, "Privacy screen",
            "Hide the app in screenshots and the recent-apps view",
            D.P.getBoolean("secure", false), new Gfx.OnToggle() { public void on(boolean v) {
                D.P.edit().putBoolean("secure", v).apply();
                android.view.Window w = a.getWindow();
                // FLAG_SECURE is applied to the current window straight away. The stored "secure"
                // value is what carries the choice to later use.
                if (v) w.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                else w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
                a.toast(v ? "Privacy screen on" : "Privacy screen off");
        }}));
        add(b, priv, 12);

        /* chat retention: how long Shree AI keeps your chats on this
           phone before removing them. Default keeps everything. */
        LinearLayout ret = U.card();
        ret.addView(iconRow("i-clock", "Auto-delete chats",
            "Remove old chats from this phone automatically (pinned chats stay)", U.BLUE));
        // 0 means chats are kept with no limit. The other three values are day counts stored as
        // "chatKeep".
        final int[] keepDays = {0, 7, 30, 90};
        int storedDays = D.P.getInt("chatKeep", 0), keepIdx = 0;
        // If the stored day count is not one of the four choices, keepIdx stays 0 and "Never" is
        // shown. For example, a stored 30 selects index 2.
        for (int k = 0; k < keepDays.length; k++) if (keepDays[k] == storedDays) keepIdx = k;
        ret.addView(segment(new String[]{"Never", "7 days", "30 days", "90 days"}, keepIdx,
            new Pick() { public void on(int n) {
                // Ai.prune() runs straight after saving, so the new limit takes effect at once and
                // not only on a later run.
                D.P.edit().putInt("chatKeep", keepDays[n]).apply();
                Ai.prune();
                a.toast(keepDays[n] == 0 ? "Chats are kept"
                    : "Chats older than " + keepDays[n] + " days are deleted");
        }}), U.m(U.lpw(), 0, 12, 0, 0));
        add(b, ret, 12);

        /* appearance */
        add(b, themeCard(a), 12);

        /* text size: applies to every label, button and paragraph */
        LinearLayout ts = U.card();
        ts.addView(iconRow("i-text", "Text size", "Make words smaller or bigger in the whole app", U.OK));
        // Text size is stored as an index, 0 Small, 1 Medium or 2 Large, with Medium as the
        // default.
        int now = D.P.getInt("textSize", 1);
        ts.addView(segment(new String[]{"Small", "Medium", "Large"}, now, new Pick() { public void on(int n) {
            D.P.edit().putInt("textSize", n).apply();
            U.textSize(n);
            // U.textSize applies the new scale first. After 220 ms the UI is rebuilt and Settings
            // is opened again, so the user lands back on this page drawn in the new size.
            a.ui.postDelayed(new Runnable() { public void run() { a.rebuild(); settings(a); } }, 220);
        }}), U.m(U.lpw(), 0, 12, 0, 0));
        TextView demo = U.tv("Preview:\nShree Infotech\nGhodasar, Ahmedabad", 14,
            U.MUTED, 500);
        demo.setPadding(0, U.dp(10), 0, 0);
        ts.addView(demo, U.lpw());
        add(b, ts, 12);

        /* language */
        LinearLayout ln = U.card();
        ln.addView(iconRow("i-list", D.t("lang"), D.t("langSub"), U.BLUE));
        final String[] langs = {"en", "gu", "hi"};
        // The language labels are written in their own scripts. indexOf returns -1 when D.lang is
        // not one of the three codes; segment then clamps it to 0 and highlights English.
        ln.addView(segment(new String[]{"English", "\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0", "\u0939\u093f\u0928\u094d\u0926\u0940"},
            Arrays.asList(langs).indexOf(D.lang), new Pick() { public void on(int i) {
                // D.lang changes in memory at once and is also saved as "lang", before the delayed
                // rebuild picks it up.
                D.lang = langs[i];
                D.P.edit().putString("lang", langs[i]).apply();
                a.ui.postDelayed(new Runnable() { public void run() { a.rebuild(); settings(a); } }, 220);
        }}), U.m(U.lpw(), 0, 12, 0, 0));
        add(b, ln, 12);

        /* data */
        LinearLayout data = U.card();
        data.setPadding(U.dp(4), U.dp(4), U.dp(4), U.dp(4));
        data.addView(listItem("i-trash", D.t("clear"), new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            // Deleting chats goes through a confirmation dialog, and only its Delete action calls
            // clearAll. Clearing requests just below happens at once with no prompt.
            a.dialog("i-trash", U.RED, D.t("clear"), D.t("clearSub"),
                "Delete", new Runnable() { public void run() { a.ai.clearAll(); a.toast("Chats deleted"); } }, "Cancel");
        }}));
        data.addView(listItem("i-copy", "Clear my requests", new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            D.saveList("reqs", new JSONArray());
            a.toast("Requests cleared");
        }}));
        data.addView(listItem("i-spark", "Show intro again", new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            // All pushed pages are closed before onboarding starts, so the intro is not shown on
            // top of Settings.
            a.closeAllPages();
            a.onboarding();
        }}));
        data.addView(listItem("i-shield", D.obj("legal").optJSONObject("privacy").optString("t"),
            new android.view.View.OnClickListener() { public void onClick(android.view.View x) { legal(a, "privacy"); }}));
        data.addView(listItem("i-list", D.obj("legal").optJSONObject("terms").optString("t"),
            new android.view.View.OnClickListener() { public void onClick(android.view.View x) { legal(a, "terms"); }}));
        data.addView(listItem("i-lock", "Admin Panel (staff sign-in with username and password)",
            new android.view.View.OnClickListener() { public void onClick(android.view.View x) { Adm.open(); }}));
        add(b, data, 12);

        /* security */
        LinearLayout sec = U.card();
        LinearLayout sh = U.row();
        sh.setGravity(Gravity.CENTER_VERTICAL);
        sh.addView(new Gfx.Shield(a, U.OK), U.lp(U.dp(56), U.dp(56)));
        LinearLayout sht = U.col();
        sht.setPadding(U.dp(12), 0, 0, 0);
        sht.addView(U.h("Security", 17));
        sht.addView(U.tv("All protections are on", 12.5f, U.OK, 700));
        sh.addView(sht, U.wt(1));
        sec.addView(sh, U.lpw());
        String[] bullets = {
            "No accounts, ads or trackers. Orders and Shree AI chats are sent only when you choose",
            "Chats, saved requests and CCTV logins are encrypted on this phone (Android Keystore)",
            "Not included in cloud or USB backups",
            "Only secure HTTPS connections",
            "Updates are checked twice before install: file fingerprint and Shree Infotech signature",
            "Links in AI answers open only web, phone, e-mail and WhatsApp addresses",
            "Files are read only when you pick them; programs and fake files are refused",
            "Optional lock with your phone PIN or fingerprint, and privacy screen"
        };
        int bn = 0;
        for (String s : bullets) {
            LinearLayout br = U.row();
            br.setGravity(Gravity.TOP);
            br.addView(U.ico("i-check", 15, U.OK),
                U.m(U.lp(U.dp(15), U.dp(15)), 0, 2, 9, 0));
            br.addView(U.tv(s, 13.5f, U.MUTED, 500), U.wt(1));
            sec.addView(br, U.m(U.lpw(), 4, 9, 0, 0));
            // The pre-increment gives the first bullet entrance index 1, so the bullets come in
            // after the shield header.
            U.enter(br, ++bn);
        }
        add(b, sec, 12);

        a.push("Update & settings", b);
    }

public static View contact(MainActivity a) {
// The Contact tab is only the tab title, the shared contact sections and the footer. The details
// tab reuses the same sections.
LinearLayout b = body();
b.addView(tabTitle(D.t("contact"), "Visit, call or WhatsApp — we reply quickly"));
contactParts(a, b);
b.addView(footer(a));
return tabPage(a, b);
}

/** Contact/visit sections (map, details, contact info, enquiry, share) without the tab title or footer. */
public static void contactParts(MainActivity a, LinearLayout b) {
// Map (map image + animated pin + CTA)
add(b, stage3d(a, "contact", 200, "Find Us"), 4);
// contactParts adds its sections to the caller's column in order. Tapping the map card (map image,
// pulsing pin and button) opens the map, the same as the Directions button below.
android.widget.FrameLayout map = new android.widget.FrameLayout(a);
U.clip(map, 20);
map.addView(U.img("map", 0), new android.widget.FrameLayout.LayoutParams(-1, -1));
map.addView(Fx.pulse(a, U.BRAND, 10), new android.widget.FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
TextView open = U.tv(D.t("openMaps"), 13, 0xFFFFFFFF, 800);
open.setBackground(U.round(U.BLUE, 99));
open.setPadding(U.dp(14), U.dp(8), U.dp(14), U.dp(8));
android.widget.FrameLayout.LayoutParams op = new android.widget.FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
op.setMargins(0, 0, U.dp(12), U.dp(12));
map.addView(open, op);
U.tap(map, new View.OnClickListener() { @Override public void onClick(View v) { a.maps(); } });
b.addView(map, new LinearLayout.LayoutParams(-1, U.dp(190)));

// Address card
ViewGroup addr = U.card();
addr.addView(iconRow("i-pin", D.t("address"), D.s("addr"), U.BRAND));
LinearLayout ar = U.row(); ar.setPadding(0, U.dp(12), 0, 0);
View dir = U.primary(D.t("directions"), "i-nav", new View.OnClickListener() { @Override public void onClick(View v) { a.maps(); } });
ar.addView(dir, U.wt(1)); ar.addView(new View(a), U.lp(U.dp(10), 1));
View cp = U.ghost("Copy", "i-copy", new View.OnClickListener() { @Override public void onClick(View v) { a.copy(D.s("name") + ", " + D.s("addr")); } });
ar.addView(cp, U.wt(1));
addr.addView(ar);
add(b, addr, 12);

// Hours card with today highlighted
ViewGroup hc = U.card();
JSONObject now = Hours.now();
// The subtitle shows the special-hours line in red when Hours.now() returns an entry; otherwise it
// shows the normal hours text in green.
hc.addView(iconRow("i-clock", D.t("hours"), now != null ? Hours.line(now) : D.t("hoursV"), now != null ? U.RED : U.OK));
String[] days = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives the index into days, where Sunday is 0.
int ti = nowIST()[2] - 1;
for (int i = 1; i <= 7; i++) {
  // i runs 1..7, so d takes 1..6 and then 0. This lists Monday first and Sunday last while still
  // indexing an array that starts with Sunday.
  int d = i % 7; // Mon..Sun
  LinearLayout r = U.row(); r.setPadding(U.dp(12), U.dp(7), U.dp(12), U.dp(7));
  if (d == ti) r.setBackground(U.round(U.alpha(U.OK, 0.12f), 10));
  TextView nm = U.tv(days[d] + (d == ti ? "  (today)" : ""), 13.5f, d == ti ? U.OK : U.TEXT, d == ti ? 800 : 500);
  r.addView(nm, U.wt(1));
  // Every day shows the same fixed hours string; the hours keys in D.shop are not read here.
  r.addView(U.tv("8:00 AM – 10:00 PM", 13.5f, d == ti ? U.OK : U.MUTED, 600));
  hc.addView(r, U.m(U.lpw(), 0, i == 1 ? 12 : 2, 0, 0));
}
add(b, hc, 12);

// Phones + WhatsApp
ViewGroup ph = U.card();
ph.addView(iconRow("i-phone", D.t("phones"), null, U.OK));
// Each entry is {number passed to the dialer, text shown}. The call button uses the first and the
// label shows the second.
String[][] nums = {{D.s("p1"), D.s("p1t")}, {D.s("p2"), D.s("p2t")}};
for (int i = 0; i < 2; i++) {
  final String raw = nums[i][0];
  LinearLayout r = U.row(); r.setPadding(0, U.dp(12), 0, 0);
  r.addView(U.tv(nums[i][1], 16, U.TEXT, 800), U.wt(1));
  TextView cb = U.tv(D.t("call"), 13, 0xFFFFFFFF, 800);
  cb.setBackground(U.round(U.OK, 99));
  cb.setPadding(U.dp(16), U.dp(8), U.dp(16), U.dp(8));
  U.tap(cb, new View.OnClickListener() { @Override public void onClick(View v) { a.call(raw); } });
  r.addView(cb);
  ph.addView(r);
}
ph.addView(U.waBtn(D.t("whatsapp") + "  " + D.s("p1t"), new View.OnClickListener() { @Override public void onClick(View v) { a.wa("Hi Example Store"); } }), U.m(U.lpw(), 0, 14, 0, 0));
add(b, ph, 12);

// Instagram
ViewGroup ig = U.card();
// When D.s("instaT") is empty a fixed handle is shown, and the follow button likewise falls back
// to a fixed profile address.
ig.addView(iconRow("i-insta", "Instagram", D.s("instaT").isEmpty() ? "@example_store" : D.s("instaT"), U.c("#E1306C")));
View igb = U.primary("Follow us on Instagram", "i-send", new View.OnClickListener() { @Override public void onClick(View v) { a.open(D.s("insta").isEmpty() ? "https://www.instagram.com/example_store" : D.s("insta")); } });
ig.addView(igb, U.m(U.lpw(), 0, 12, 0, 0));
add(b, ig, 12);

// Email
ViewGroup em = U.card();
em.addView(iconRow("i-send", "Email", D.s("email").isEmpty() ? "hello@store.example" : D.s("email"), U.BLUE));
em.addView(U.primary("Send us an email", "i-send", new View.OnClickListener() { @Override public void onClick(View v) {
  // The mailto intent opens the mail app with a fixed subject. If no app can take it, the
  // exception is turned into a toast.
  try { android.content.Intent s = new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + (D.s("email").isEmpty() ? "hello@store.example" : D.s("email")))); s.putExtra(android.content.Intent.EXTRA_SUBJECT, "Enquiry - Example Store"); a.startActivity(s); }
  catch (Exception e) { a.toast("No email app found"); } } }), U.m(U.lpw(), 0, 12, 0, 0));
add(b, em, 12);

// Privacy assurance
ViewGroup prv = U.card();
prv.setBackground(U.round(U.alpha(U.OK, 0.10f), 18));
prv.addView(iconRow("i-shield", "Your data stays on your phone", "No accounts, ads or trackers. Chats, saved items and CCTV logins are kept encrypted on this phone. Only what you choose to send (WhatsApp, calls, Example Store AI messages) leaves the phone.", U.OK));
add(b, prv, 12);

// Payments & service area
ViewGroup pa = U.card();
pa.addView(iconRow("i-bag", D.t("pay"), D.t("payV"), U.BLUE));
pa.addView(iconRow("i-nav", D.t("area"), D.t("areaV"), U.BRAND), U.m(U.lpw(), 0, 14, 0, 0));
add(b, pa, 12);

// What to send
b.addView(U.section("What to send us", null, null));
ViewGroup wh = U.card();
JSONArray who = D.arr("who");
for (int i = 0; i < who.length(); i++) {
  JSONArray x = who.optJSONArray(i);
  // The icon depends on position: bag, camera and tool for the first three entries, and a shield
  // for the fourth and any after it.
  wh.addView(iconRow(i == 0 ? "i-bag" : i == 1 ? "i-cam" : i == 2 ? "i-tool" : "i-shield", x.optString(0), x.optString(1), i % 2 == 0 ? U.BRAND : U.BLUE), U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
}
b.addView(wh);

// Feedback to WhatsApp
b.addView(U.section(D.t("feedback"), null, null));
ViewGroup fb = U.card();
final EditText fn = input(a, D.t("name"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
final EditText fp = input(a, D.t("phone"), InputType.TYPE_CLASS_PHONE);
final EditText fm = input(a, D.t("message"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); fm.setMinLines(3); fm.setGravity(Gravity.TOP);
fb.addView(fn); fb.addView(fp, U.m(U.lpw(), 0, 10, 0, 0)); fb.addView(fm, U.m(U.lpw(), 0, 10, 0, 0));
fb.addView(U.waBtn(D.t("send"), new View.OnClickListener() { @Override public void onClick(View v) {
  // Only the message is required. An empty or blank message stops the send with a toast.
  String m = fm.getText().toString().trim(); if (m.isEmpty()) { a.toast("Please write a message"); return; }
  // Name and phone are optional, so their lines are still included but may have nothing after the
  // label.
  a.wa("Feedback for Example Store\nName: " + fn.getText().toString().trim() + "\nPhone: " + fp.getText().toString().trim() + "\n\n" + m);
} }), U.m(U.lpw(), 0, 12, 0, 0));
b.addView(fb);

// Share the app — scannable QR poster
b.addView(U.section("Share the app", null, null));
b.addView(shareAppCard(a));

// Extras
b.addView(U.section("More", null, null));
LinearLayout mc = U.card(); mc.setPadding(U.dp(4), U.dp(4), U.dp(4), U.dp(4));
mc.addView(listItem("i-cam", "My CCTV: live view & recordings", new View.OnClickListener() { @Override public void onClick(View v) { Cctv.home(a); } }));
mc.addView(listItem("i-insta", "Instagram @example_store", new View.OnClickListener() { @Override public void onClick(View v) { a.open(D.s("insta").isEmpty() ? "https://www.instagram.com/example_store" : D.s("insta")); } }));
mc.addView(listItem("i-send", "Share shop details", new View.OnClickListener() { @Override public void onClick(View v) { a.share("Example Store — mobile accessories, IT hardware, repairs and CCTV in Example Town. " + D.s("addr") + " · " + D.s("p1t")); } }));
mc.addView(listItem("i-shield", D.obj("legal").optJSONObject("privacy").optString("t"), new View.OnClickListener() { @Override public void onClick(View v) { legal(a, "privacy"); } }));
mc.addView(listItem("i-list", D.obj("legal").optJSONObject("terms").optString("t"), new View.OnClickListener() { @Override public void onClick(View v) { legal(a, "terms"); } }));
mc.addView(listItem("i-down", "Update & settings", new View.OnClickListener() { @Override public void onClick(View v) { settings(a); } }));
b.addView(mc);

}

public static Bitmap asset(MainActivity a, String path) {
// Loads an asset as a Bitmap. Any failure, such as a missing file or an undecodable image, returns
// null. try-with-resources closes the stream on both paths.
try (java.io.InputStream in = a.getAssets().open(path)) { return BitmapFactory.decodeStream(in); }
catch (Exception e) { return null; }
}

/* "Share the app" card: QR code image, platform pills and share / save / copy-link buttons. */
public static View shareAppCard(final MainActivity a) {
// If the QR asset cannot be loaded the image stays empty, and the card is still built around it.
LinearLayout card = U.card(); card.setGravity(Gravity.CENTER_HORIZONTAL);
FrameLayout frame = new FrameLayout(a);
frame.setBackground(U.grad(0xFFF26B1D, 0xFFA855F7, 22));
frame.setPadding(U.dp(4), U.dp(4), U.dp(4), U.dp(4));
ImageView qr = new ImageView(a);
qr.setBackground(U.round(0xFFFFFFFF, 18));
qr.setPadding(U.dp(8), U.dp(8), U.dp(8), U.dp(8));
Bitmap code = asset(a, "img/app-qr.png");
if (code != null) qr.setImageBitmap(code);
qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
qr.setContentDescription("QR code to download the Example Store app");
frame.addView(qr, new FrameLayout.LayoutParams(-1, -1));
card.addView(frame, U.lp(U.dp(196), U.dp(196)));

TextView h = U.tv("Scan to get the Example Store app", 17, U.TEXT, 800);
h.setGravity(Gravity.CENTER); card.addView(h, U.m(U.lpw(), 0, 14, 0, 0));
TextView hint = U.tv("Show this code to a friend, or print the poster for your shop. Android downloads the APK, iPhone opens the app page and a Windows PC gets the installer — automatically.", 13.5f, U.MUTED, 500);
hint.setGravity(Gravity.CENTER); card.addView(hint, U.m(U.lpw(), 0, 6, 0, 0));

LinearLayout pills = U.row(); pills.setGravity(Gravity.CENTER);
String[] platforms = {"Android", "iPhone", "Windows"}; int[] platformColors = {0xFF16A34A, 0xFF64748B, 0xFF2563EB};
// Three fixed pills, each with its own colour and 4dp side margins, centred under the description.
for (int i = 0; i < 3; i++) pills.addView(U.pill(platforms[i], platformColors[i]), U.m(U.lp(-2, -2), 4, 0, 4, 0));
card.addView(pills, U.m(U.lpw(), 0, 10, 0, 0));

// One QR helper serves both buttons: true shares the poster and false only saves it.
View share = U.primary("Share QR poster", "i-send", new View.OnClickListener() { @Override public void onClick(View v) { shareQr(a, true); } });
card.addView(share, U.m(U.lpw(), 0, 14, 0, 0));
LinearLayout row = U.row();
row.addView(U.ghost("Save to gallery", "i-down", new View.OnClickListener() { @Override public void onClick(View v) { shareQr(a, false); } }), U.m(U.wt(1), 0, 0, 5, 0));
row.addView(U.ghost("Copy link", "i-copy", new View.OnClickListener() { @Override public void onClick(View v) { a.copy("https://store.example/get.html"); } }), U.m(U.wt(1), 5, 0, 0, 0));
card.addView(row, U.m(U.lpw(), 0, 10, 0, 0));

return card;
}

/* Loads and saves the QR poster off the UI thread. share=true opens the share sheet;
 * false just saves it to Pictures. */
public static void shareQr(final MainActivity a, final boolean share) {
// link is both the text sent alongside the shared image and the fallback when there is no image to
// share.
final String link = "Download the free Example Store app: https://store.example/get.html";
// Decoding the poster and saving it run on a new background thread. Every toast and intent is sent
// back through runOnUiThread.
new Thread(new Runnable() { @Override public void run() {
Bitmap poster = asset(a, "img/app-qr-poster.jpg");
// Fest.save is called only when the poster decoded. Its Uri, or null, decides which of the
// branches below runs.
final Uri uri = poster == null ? null : Fest.save(a, poster, "App-QR");
a.runOnUiThread(new Runnable() { @Override public void run() {
// Branch order: a successful save-only request just shows a toast. A missing poster gives an
// error. A failed save shares the link as text, including when only saving was asked for.
// Otherwise the image is shared with the link.
if (!share && uri != null) { a.toast("QR poster saved to Pictures / Example Store"); return; }
if (poster == null) { a.toast("Could not open the QR poster"); return; }
if (uri == null) { a.share(link); return; }
android.content.Intent s = new android.content.Intent(android.content.Intent.ACTION_SEND);
s.setType("image/jpeg");
s.putExtra(android.content.Intent.EXTRA_STREAM, uri);
s.putExtra(android.content.Intent.EXTRA_TEXT, link);
// The read grant lets the app chosen from the chooser open the saved image's Uri.
s.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
// If the chooser cannot be started, the link is shared as text instead.
try { a.startActivity(android.content.Intent.createChooser(s, "Share the app")); }
catch (Exception e) { a.share(link); }
} });
} }).start();
}

public static LinearLayout listItem(String icon, String text, View.OnClickListener c) {
// The transparent rounded base with a ripple gives tap feedback without a visible card, since
// these rows sit inside a card that is already styled.
LinearLayout r = U.row(); r.setBackground(U.ripple(U.round(0x00000000, 14), 14));
r.setPadding(U.dp(12), U.dp(12), U.dp(12), U.dp(12));
r.addView(U.badge(icon, U.BRAND, 36));
TextView t = U.tv(text, 14.5f, U.TEXT, 700); t.setPadding(U.dp(12), 0, 0, 0);
r.addView(t, U.wt(1));
r.addView(U.ico("i-right", 18, U.FAINT));
U.tap(r, c); return r;
}

/* Encrypted chat sync: shows the sync status when it is on, otherwise asks for a
 * sync code and passphrase to turn it on. */
public static void syncDialog(final MainActivity a) {
// Shows one of two dialogs depending on ChatSync.on(): a status dialog with sync, turn-off and
// delete options, or a setup form.
android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(a);
LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
col.setPadding(U.dp(20), U.dp(8), U.dp(20), 0);
if (ChatSync.on()) {
  // A lastSync of 0 shows as "not yet". Any other value is read as epoch milliseconds and
  // formatted in US English.
  String last = ChatSync.lastSync == 0 ? "not yet" : new java.text.SimpleDateFormat("d MMM, h:mm a", java.util.Locale.US).format(new java.util.Date(ChatSync.lastSync));
  // ChatSync.lastError is added on its own line only when it is not empty.
  col.addView(U.tv("Your chats are encrypted on this phone with your passphrase before upload. Example Store cannot read them.\n\nSync code: " + ChatSync.code() + "\nLast sync: " + last + (ChatSync.lastError.isEmpty() ? "" : "\n" + ChatSync.lastError), 14, U.TEXT, 500));
  b.setTitle("Encrypted chat sync is on").setView(col)
    .setPositiveButton("Sync now", new android.content.DialogInterface.OnClickListener() { @Override public void onClick(android.content.DialogInterface d, int w) { ChatSync.syncAsync(); a.toast("Syncing…"); } })
    .setNeutralButton("Turn off", new android.content.DialogInterface.OnClickListener() { @Override public void onClick(android.content.DialogInterface d, int w) { ChatSync.disable(false); a.toast("Sync is off (chats stay on this phone)"); } })
    .setNegativeButton("Off + delete cloud copy", new android.content.DialogInterface.OnClickListener() { @Override public void onClick(android.content.DialogInterface d, int w) { ChatSync.disable(true); a.toast("Sync is off and the cloud copy is deleted"); } })
    .show();
  return;
}
col.addView(U.tv("Optional. Use the same sync code and passphrase on the website, this phone and the Windows app. Everything is encrypted on the device (AES-256). If you forget the passphrase nobody can open the cloud copy. Photos are not synced.", 13, U.MUTED, 500));
final EditText code = input(a, "Sync code  XXXX-XXXX-XXXX-XXXX-XXXX", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
// This input type makes input() add the show/hide eye to the passphrase field.
final EditText pass = input(a, "Sync passphrase (10+ characters)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
col.addView(code, U.m(U.lpw(), 0, 12, 0, 0));
col.addView(pass, U.m(U.lpw(), 0, 10, 0, 0));
TextView gen = U.tv("Make a new sync code (first device)", 13, U.BRAND, 700);
gen.setPadding(0, U.dp(12), 0, U.dp(4));
// The link fills the code field with ChatSync.newCode(), replacing whatever was typed there.
gen.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { code.setText(ChatSync.newCode()); } });
col.addView(gen);
// The positive button is created with a null listener and then given its own click handler once
// the dialog is shown. The dialog therefore stays open while enabling runs and when it fails.
final android.app.AlertDialog dlg = b.setTitle("Encrypted chat sync").setView(col)
  .setPositiveButton("Turn on", null).setNegativeButton("Cancel", null).create();
dlg.setOnShowListener(new android.content.DialogInterface.OnShowListener() { @Override public void onShow(android.content.DialogInterface d) {
  final android.widget.Button ok = dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
  ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
    // Disabling the button stops a second tap from starting another enable while the first one is
    // running.
    ok.setEnabled(false); ok.setText("Connecting…");
    ChatSync.enable(code.getText().toString(), pass.getText().toString(), new ChatSync.Cb() {
      @Override public void done(String error) {
        // A null error means success: the passphrase field is cleared and the dialog closes. Any
        // error text puts the button back and shows the error as a toast.
        if (error == null) { pass.setText(""); dlg.dismiss(); a.toast("Encrypted sync is on"); }
        else { ok.setEnabled(true); ok.setText("Turn on"); a.toast(error); }
      } });
  } });
} });
dlg.show();
}

public static EditText input(MainActivity a, String hint, int inputType) {
// Shared text field styling for this class: app colours, the F5 typeface, 15sp times the text
// scale and a rounded outlined background.
EditText e = new EditText(a); e.setHint(hint); e.setInputType(inputType);
e.setTextColor(U.TEXT); e.setHintTextColor(U.FAINT);
e.setTypeface(U.F5); e.setTextSize(15 * U.TS);
e.setBackground(U.round(U.SURF2, 14, U.LINE));
e.setPadding(U.dp(14), U.dp(12), U.dp(14), U.dp(12));
// Password fields get a show/hide eye.
if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
    && (inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) eye(e);
return e;
}

/** Adds a show/hide eye toggle at the end of a password field. */
public static void eye(final EditText e) {
// Puts an eye drawable at the end edge of the field and handles taps on it by hand, because
// EditText has no click event for compound drawables.
final EyeIcon icon = new EyeIcon(U.dp(22), U.FAINT);
e.setCompoundDrawablesRelative(null, null, icon, null);
e.setCompoundDrawablePadding(U.dp(8));
e.setOnTouchListener((v, ev) -> {
  // Everything except ACTION_UP returns false, so EditText keeps its normal handling for press,
  // drag and cursor placement.
  if (ev.getAction() != MotionEvent.ACTION_UP) return false;
  boolean rtl = e.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  // The hit zone is the icon width plus the drawable padding plus the end padding. With a 22dp
  // icon, 8dp drawable padding and 14dp end padding it covers the last 44dp of the field, on the
  // left side in RTL layouts.
  int zone = icon.getBounds().width() + e.getCompoundDrawablePadding() + (rtl ? e.getPaddingStart() : e.getPaddingEnd());
  boolean hit = rtl ? ev.getX() <= zone : ev.getX() >= e.getWidth() - zone;
  if (!hit) return false;
  // Toggle between hidden and visible text, keeping the cursor where it was.
  boolean hidden = e.getTransformationMethod() instanceof PasswordTransformationMethod;
  int sel = e.getSelectionEnd();
  // When the field is hidden, clearing the transformation shows the text; otherwise password
  // masking is put back.
  e.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
  // Changing the transformation can move the cursor, so the selection end saved before the change
  // is restored afterwards.
  if (sel >= 0) e.setSelection(sel);
  icon.invalidateSelf();
  return true;
});
}


  // Touch handler for the password field's eye icon: a tap on the icon toggles masking.
  private static boolean onEyeTouch(EditText v, EyeIcon icon, View self,
    MotionEvent e) {
    // Handles a touch at the right-hand eye of the field. Touches in the text area return false
    // and are left to the EditText; touches on the icon are consumed and act only on ACTION_UP.
    int right = v.getWidth() - v.getPaddingRight();
    int iconWidth = icon.getBounds().width();
    int slop = U.dp(14);
    // The icon zone also takes in 14dp of slop to the left of the icon, so a slightly short tap
    // still toggles.
    if (e.getX() < right - iconWidth - slop) return false; // text area
    if (e.getAction() == MotionEvent.ACTION_UP) {
      boolean masked = v.getTransformationMethod() instanceof PasswordTransformationMethod;
      int selS = v.getSelectionStart(), selE = v.getSelectionEnd();
      // Shown text uses HideReturnsTransformationMethod rather than none, which shows the
      // characters while keeping line breaks hidden.
      v.setTransformationMethod(masked ? HideReturnsTransformationMethod.getInstance()
                                         : PasswordTransformationMethod.getInstance());
      // open records that the text is now visible. EyeIcon draws its diagonal stroke while open is
      // true.
      icon.open = masked;
      icon.invalidateSelf();
      v.setContentDescription(masked ? "Password shown" : "Password hidden");
      if (selS >= 0) {
        try { v.setSelection(selS, selE); } catch (Exception ignored) {}
      }
      // performClick sends the accessibility click events that a custom touch handler would
      // otherwise bypass.
      self.performClick();
    }
    return true;
  }
  // ══════════════════════ LEGAL (Privacy / Terms) ══════════════════════
  public static void legal(MainActivity a, String which) {
    // which is "privacy" or "terms". The object holds "t" (title), "sub", "upd" and "s", a list of
    // [heading, points] sections.
    JSONObject l = D.obj("legal");
    JSONObject d = l.optJSONObject(which);
    LinearLayout s = body();

    LinearLayout hero = U.card();
    hero.setBackground(U.round(U.BRAND_SOFT, 18));
    hero.addView(iconRow(which.equals("privacy") ? "i-shield" : "i-list",
      d.optString("t"), d.optString("sub"), U.BRAND));
    hero.addView(U.tv("Last updated: " + d.optString("upd"), 12, U.MUTED, 600),
      U.m(U.lpw(), 50, 8, 0, 0));
    s.addView(hero);

    JSONArray secs = d.optJSONArray("s");
    for (int i = 0; i < secs.length(); i++) {
      JSONArray sec = secs.optJSONArray(i);
      // Section headings are numbered from 1 in the order they appear in the data.
      TextView head = U.tv((i + 1) + ". " + sec.optString(0), 16, U.TEXT, 800);
      head.setPadding(0, U.dp(20), 0, U.dp(8));
      s.addView(head);
      JSONArray pts = sec.optJSONArray(1);
      for (int j = 0; j < pts.length(); j++) {
        LinearLayout r = U.row(); r.setGravity(Gravity.TOP);
        View dot = new View(a); dot.setBackground(U.round(U.BRAND, 99));
        r.addView(dot, U.m(U.lp(U.dp(6), U.dp(6)), 2, 8, 10, 0));
        r.addView(U.tv(pts.optString(j), 14, U.MUTED, 500), U.wt(1));
        s.addView(r, U.m(U.lpw(), 0, 0, 0, 8));
      }
    }
    TextView foot = U.tv("Questions? Call " + D.s("p1t") + " or WhatsApp us.", 13, U.FAINT, 600);
    foot.setPadding(0, U.dp(16), 0, 0);
    s.addView(foot);
    a.push(d.optString("t"), s);
  }

  // ══════════════════════ THEMING ══════════════════════
  // Black is pure black; Auto follows the phone.
  public static View themeCard(MainActivity a) {
    // Tapping the card opens the Themes page. The three dots preview the current background,
    // surface and accent colours.
    ViewGroup c = U.tapCard(v -> Screens.themes(a));
    LinearLayout h = U.row();
    h.addView(iconRow("i-spark", "Themes & colours", Theme.summary(), U.BRAND), U.wt(1));
    LinearLayout dots = U.row();
    int[] cols = {U.BG, U.SURF2, U.BRAND};
    for (int col : cols) {
      View dotV = new View(U.ctx); dotV.setBackground(U.round(col, 99, U.LINE));
      LinearLayout.LayoutParams lp = U.lp(U.dp(18), U.dp(18)); lp.leftMargin = U.dp(4);
      dots.addView(dotV, lp);
    }
    h.addView(dots);
    c.addView(h, U.lpw());
    return c;
  }

  /**
   * Returns the position of v in arr, or 0 when it is absent. For {"auto","light","dark","black"},
   * "dark" gives 2 and an unknown mode gives 0, so the first option is highlighted.
   */
  public static int idx(String[] arr, String v) { for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i; return 0; }

  // Rebuilds the UI in the new colours, reopens Settings and Themes, and restores the scroll position.
  public static void reTheme(MainActivity a) {
    // The scroll offset of the top page is saved before the rebuild, so the reopened Themes page
    // can come back at the same place.
    final int kept;
    if (a.stack.isEmpty()) {
      kept = 0;
    } else {
      android.widget.ScrollView top = MainActivity.findScroll(a.stack.get(a.stack.size() - 1));
      kept = top != null ? top.getScrollY() : 0;
    }
    a.ui.postDelayed(() -> {
      // instant is set while Settings and Themes are pushed again, and the finally block clears it
      // even if building a page throws.
      a.rebuild(); a.instant = true;
      try { Screens.settings(a); Screens.themes(a); } finally { a.instant = false; }
      if (!a.stack.isEmpty()) {
        final android.widget.ScrollView sy = MainActivity.findScroll(a.stack.get(a.stack.size() - 1));
        // The scroll is posted so it runs after the new page has been laid out; before that,
        // scrollTo would have no content height to scroll into.
        if (sy != null) sy.post(() -> sy.scrollTo(0, kept));
      }
    }, 180);
  }

  public static void themes(MainActivity a) {
    // Builds the Themes page: a live preview, look mode, ready-made presets, accent swatches, a
    // custom hue slider, background tint and reset. Every change saves to D.P and then calls
    // reTheme.
    LinearLayout s = body();

    // ── live preview ──
    s.addView(themePreview(), U.lpw());

    // ── look (light / dark / black / auto) ──
    LinearLayout look = U.card();
    look.addView(iconRow("i-spark", "Look", "Auto follows your phone. Black is pure black and saves battery on AMOLED screens.", U.BRAND));
    String[] mv = {"auto", "light", "dark", "black"};
    // Modes are stored as the keys in mv. A stored mode that is not in the list highlights Auto,
    // through idx.
    look.addView(segment(new String[]{D.t("auto"), D.t("light"), D.t("dark"), "Black"}, idx(mv, Theme.mode()),
      i -> { D.P.edit().putString("theme", mv[i]).apply(); Screens.reTheme(a); }),
      U.m(U.lpw(), 0, 12, 0, 0));
    add(s, look, 12);

    // ── ready themes (one tap = coordinated look) ──
    LinearLayout pres = U.card();
    pres.addView(iconRow("i-list", "Ready themes", "One tap sets the look, colour and background together.", U.BLUE));
    LinearLayout grid = null;
    for (int i = 0; i < Theme.PRESETS.length; i++) {
      // A new row starts at each even index, so presets go two per row. With an odd count the last
      // tile sits alone at half width.
      if (i % 2 == 0) { grid = U.row(); grid.setGravity(Gravity.TOP); pres.addView(grid, U.m(U.lpw(), 0, 10, 0, 0)); }
      String[] pr = Theme.PRESETS[i];
      // Each preset is [name, mode, accent id, tint as a number string]. One tap saves all three
      // settings together through Theme.save.
      View tile = presetTile(pr, () -> { Theme.save(pr[1], pr[2], Integer.parseInt(pr[3])); a.toast(pr[0] + " theme"); Screens.reTheme(a); });
      LinearLayout.LayoutParams lp = U.wt(1);
      if (i % 2 == 1) lp.leftMargin = U.dp(10);
      grid.addView(tile, lp);
    }
    add(s, pres, 12);

    // ── accent presets grid ──
    LinearLayout acc = U.card();
    acc.addView(iconRow("i-star", "Accent colour", "Buttons, highlights, links and the selected tab.", U.BRAND));
    LinearLayout row = null;
    for (int i = 0; i < Theme.ACC_ID.length; i++) {
      // Accent swatches go five per row, each in an equal-width 54dp-tall cell.
      if (i % 5 == 0) { row = U.row(); row.setGravity(Gravity.CENTER); acc.addView(row, U.m(U.lpw(), 0, 12, 0, 0)); }
      final String id = Theme.ACC_ID[i];
      boolean on = id.equals(Theme.accent());
      FrameLayout dot = new FrameLayout(U.ctx);
      // Hue 0 is passed for preset accents; the hue is only used for the custom colour.
      int col = Theme.accentColor(id, 0, U.dark);
      dot.setBackground(on ? U.round(col, 99, U.TEXT) : U.round(col, 99));
      if (on) {
        // The selected swatch gets a 3dp ring in the text colour and a white check mark. The ring
        // background replaces the one set just above.
        GradientDrawable ring = U.round(col, 99); ring.setStroke(U.dp(3), U.TEXT);
        dot.setBackground(ring);
        dot.addView(U.ico("i-check", 20, 0xFFFFFFFF), new FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
      }
      dot.setContentDescription(Theme.ACC_NAME[i] + (on ? ", selected" : ""));
      // The swatch saves its id as "accent" and shows that accent's name as a toast before reTheme
      // rebuilds the UI.
      U.tap(dot, v -> { D.P.edit().putString("accent", id).apply(); a.toast(Theme.ACC_NAME[idx(Theme.ACC_ID, id)]); Screens.reTheme(a); });
      FrameLayout cell = new FrameLayout(U.ctx);
      cell.addView(dot, new FrameLayout.LayoutParams(U.dp(46), U.dp(46), Gravity.CENTER));
      row.addView(cell, new LinearLayout.LayoutParams(0, U.dp(54), 1));
    }
    // Theme.index returns a negative value for an id that is not in the preset list, such as the
    // custom accent, and the label then says a custom colour is in use.
    TextView sel = U.tv(Theme.index(Theme.accent()) >= 0 ? "Selected: " + Theme.ACC_NAME[Theme.index(Theme.accent())] : "Selected: your own colour", 13, U.MUTED, 600);
    sel.setGravity(Gravity.CENTER); sel.setPadding(0, U.dp(8), 0, 0);
    acc.addView(sel, U.lpw());
    add(s, acc, 12);

    // ── custom colour ──
    LinearLayout cu = U.card();
    cu.addView(iconRow("i-new", "Your own colour", "Slide to pick any colour. It is adjusted so text on buttons stays easy to read.", U.OK));
    int[] hv = {Theme.hue()};
    View sw = new View(U.ctx); TextView hx = U.tv("", 13, U.MUTED, 700);
    // paint redraws the swatch and the hex label from the current hue, using Theme.accentColor's
    // "custom" handling so it matches what saving would produce.
    Runnable paint = new Runnable() { public void run() { int cc = Theme.accentColor("custom", hv[0], U.dark); sw.setBackground(U.round(cc, 14)); hx.setText(Theme.hex(cc).toUpperCase(java.util.Locale.US)); } };
    paint.run();
    SeekBar hb = new SeekBar(U.ctx); hb.setMax(359); hb.setProgress(hv[0]);
    // Thirteen stops cover the hue wheel in 30-degree steps, 0, 30, … 330, with the last clamped
    // from 360 to 359, so the track shows the full range the slider can pick.
    int[] rb = new int[13]; for (int i = 0; i <= 12; i++) rb[i] = Theme.hsl(Math.min(359, i * 30), 0.78f, U.dark ? 0.56f : 0.46f);
    GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rb);
    track.setCornerRadius(U.dp(99)); track.setSize(U.dp(200), U.dp(12)); hb.setProgressDrawable(track);
    LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, U.dp(40));
    hb.setThumbTintList(android.content.res.ColorStateList.valueOf(U.TEXT));
    hb.setContentDescription("Colour slider");
    hb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Moving the slider only updates the preview. Nothing is saved until "Use this colour" is
      // tapped.
      public void onProgressChanged(SeekBar b, int p, boolean u) { hv[0] = p; paint.run(); }
      public void onStartTrackingTouch(SeekBar b) {} public void onStopTrackingTouch(SeekBar b) {}
    });
    cu.addView(hb, U.m(hlp, 0, 12, 0, 0));
    LinearLayout pv = U.row();
    pv.addView(sw, U.lp(U.dp(44), U.dp(44)));
    hx.setPadding(U.dp(12), 0, U.dp(12), 0); pv.addView(hx, U.wt(1));
    // Saving sets the accent to "custom" and stores the chosen hue together with it, then rebuilds
    // the UI in that colour.
    pv.addView(U.primary("Use this colour", "i-check", v -> { D.P.edit().putString("accent", "custom").putInt("hue", hv[0]).apply(); a.toast("Your colour is on"); Screens.reTheme(a); }));
    cu.addView(pv, U.m(U.lpw(), 0, 10, 0, 0));
    add(s, cu, 12);

    LinearLayout tn = U.card();
    tn.addView(iconRow("i-img", "Background tint", "Give the background a little of your accent colour.", U.BLUE));
    // Tint is stored as an index, 0 Off, 1 Soft or 2 Strong, and the current value decides which
    // option starts highlighted.
    tn.addView(segment(new String[]{"Off", "Soft", "Strong"}, Theme.tint(), i -> { D.P.edit().putInt("tint", i).apply(); Screens.reTheme(a); }), U.m(U.lpw(), 0, 12, 0, 0));
    add(s, tn, 12);

    // Theme.reset() undoes the theme choices, and reTheme then redraws everything in the default
    // look.
    add(s, U.ghost("Reset to Harbor Classic", "i-redo", v -> { Theme.reset(); a.toast("Theme reset"); Screens.reTheme(a); }), 16);
    TextView note = U.tv("Your theme is saved only on this phone.", 12.5f, U.FAINT, 500);
    note.setGravity(Gravity.CENTER); note.setPadding(0, U.dp(10), 0, 0);
    s.addView(note, U.lpw());
    a.push("Themes & colours", s);
  }

  // A miniature of the UI in the current colours.
  public static View themePreview() {
    // A small mock app bar and card in the current colours. Its two buttons have no-op listeners,
    // so the preview never triggers an action.
    LinearLayout wrap = U.col();
    wrap.setBackground(U.round(U.BG, 20, U.LINE));
    U.pad(wrap, 14);

    // mini app bar
    LinearLayout bar = U.row();
    View dot = new View(U.ctx); dot.setBackground(U.round(U.BRAND, 99));
    bar.addView(dot, U.lp(U.dp(26), U.dp(26)));
    TextView bt = U.tv("Harbor Tech", 15, U.TEXT, 800);
    bt.setPadding(U.dp(10), 0, 0, 0);
    bar.addView(bt, U.wt(1));
    // Any summary starting with "Custom" is shortened to "Custom" so the pill stays small.
    bar.addView(U.pill(Theme.summary().startsWith("Custom") ? "Custom" : Theme.summary(), U.BRAND));
    wrap.addView(bar, U.lpw());

    // mini card
    LinearLayout c = U.card();
    c.addView(U.tv("Preview", 12, U.FAINT, 700));
    c.addView(U.tv("Fast chargers, CCTV and repairs", 15, U.TEXT, 700));
    c.addView(U.tv("This is how cards, text and buttons look.", 13, U.MUTED, 500));
    LinearLayout r = U.row();
    r.addView(U.primary("Primary", null, vv -> {}), U.wt(1));
    r.addView(new View(U.ctx), U.lp(U.dp(8), 1));
    r.addView(U.ghost("Second", null, vv -> {}), U.wt(1));
    c.addView(r, U.m(U.lpw(), 0, 12, 0, 0));
    wrap.addView(c, U.m(U.lpw(), 0, 12, 0, 0));
    return wrap;
  }

  public static View presetTile(String[] pr, Runnable pick) {
    // The tile is drawn from the preset's own palette rather than the current theme. "auto"
    // follows the current U.dark and every other mode except "light" counts as dark; the black
    // flag is set only for "black".
    int[] pal = Theme.palette("auto".equals(pr[1]) ? U.dark : !"light".equals(pr[1]), "black".equals(pr[1]), pr[2], 0, Integer.parseInt(pr[3]));
    // A tile counts as selected only when mode, accent and tint all match the current theme;
    // matching just the accent is not enough.
    boolean on = pr[1].equals(Theme.mode()) && pr[2].equals(Theme.accent()) && Integer.parseInt(pr[3]) == Theme.tint();
    LinearLayout t = U.col();
    // The selected tile gets a 2.5dp stroke in the current brand colour, and the others a 1dp
    // line.
    GradientDrawable b = U.round(pal[0], 16); b.setStroke(U.dp(on ? 2.5f : 1), on ? U.BRAND : U.LINE);
    t.setBackground(b); U.pad(t, 10);
    LinearLayout header = U.row();
    View dot = new View(U.ctx); dot.setBackground(U.round(pal[7], 99));
    header.addView(dot, U.lp(U.dp(14), U.dp(14)));
    View line = new View(U.ctx); line.setBackground(U.round(pal[3], 99));
    LinearLayout.LayoutParams lp = U.wt(1); lp.height = U.dp(6); lp.leftMargin = U.dp(8);
    header.addView(line, lp);
    t.addView(header, U.lpw());
    LinearLayout inner = U.col();
    inner.setBackground(U.round(pal[1], 10, pal[3]));
    U.pad(inner, 8);
    View l1 = new View(U.ctx); l1.setBackground(U.round(pal[4], 99));
    inner.addView(l1, U.lp(U.dp(60), U.dp(5)));
    View l2 = new View(U.ctx); l2.setBackground(U.round(pal[5], 99));
    inner.addView(l2, U.m(U.lp(U.dp(40), U.dp(4)), 0, 6, 0, 0));
    View btn = new View(U.ctx); btn.setBackground(U.round(pal[7], 99));
    inner.addView(btn, U.m(U.lp(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(12)), 0, 8, 0, 0));
    t.addView(inner, U.m(U.lpw(), 0, 8, 0, 0));
    LinearLayout name = U.row(); name.addView(U.one(U.tv(pr[0], 13.5f, pal[4], 800)), U.wt(1));
    if (on) name.addView(U.ico("i-check", 16, pal[7]), U.lp(U.dp(16), U.dp(16)));
    t.addView(name, U.m(U.lpw(), 0, 8, 0, 0));
    t.setContentDescription(pr[0] + " theme" + (on ? ", selected" : ""));
    U.tap(t, v -> pick.run());
    return t;
  }

  // ── Segmented control ────────────────────────────────────────────────
  // The highlight under the selected option slides to the tapped option.
  // The label colours update instantly at tap time; only the highlight moves.
  public static View segment(String[] opts, int selected, Pick pick) {
    // Segmented control: a highlight view sits under a row of equal-width labels and moves to the
    // chosen one. The state is the selected index in cur.
    FrameLayout wrap = new FrameLayout(U.ctx);
    wrap.setBackground(U.round(U.SURF2, 14));
    wrap.setPadding(U.dp(4), U.dp(4), U.dp(4), U.dp(4));
    View hl = new View(U.ctx);
    hl.setBackground(U.round(U.BRAND, 11));
    // The highlight is added before the row so it draws underneath. It starts at 0 by 0 until the
    // first layout pass gives it a size.
    wrap.addView(hl, new FrameLayout.LayoutParams(0, 0));
    LinearLayout r = U.row();
    // A negative selection, such as -1 from an indexOf miss, is clamped to 0 so there is always a
    // highlighted option.
    int[] cur = {Math.max(0, selected)};
    for (int i = 0; i < opts.length; i++) {
      final int k = i;
      // With more than three options the labels drop to 12.5sp so four short labels can fit across
      // the width.
      TextView opt = U.fit(U.tv(opts[i], opts.length > 3 ? 12.5f : 13.5f, i == cur[0] ? 0xFFFFFFFF : U.TEXT, 700), 1);
      opt.setGravity(Gravity.CENTER);
      opt.setPadding(U.dp(2), U.dp(11), U.dp(2), U.dp(11));
      opt.setOnClickListener(v -> {
        cur[0] = k;
        // Every label is recoloured on each tap, so exactly one shows white on the highlight.
        for (int j = 0; j < r.getChildCount(); j++) ((TextView) r.getChildAt(j)).setTextColor(j == k ? 0xFFFFFFFF : U.TEXT);
        // The highlight slides to the tapped label's left edge. setInterpolator is called twice in
        // the chain, and the later DecelerateInterpolator is the one used.
        hl.animate().setStartDelay(0).setInterpolator(U.AD).translationX(r.getChildAt(k).getLeft()).setDuration(280)
          .setInterpolator(new DecelerateInterpolator(2f)).start();
        hl.setScaleY(0.86f);
        hl.animate().setStartDelay(0).setInterpolator(U.AD).scaleY(1f).setDuration(280).start();
        // pick.on runs on every tap, including a tap on the option that is already selected.
        pick.on(k);
      });
      r.addView(opt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    wrap.addView(r, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The row's 2dp elevation draws the labels above the highlight, which has no elevation.
    r.setElevation(U.dp(2));
    // Keeps the highlight sized and placed under the selected option after every layout pass.
    r.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      View on = r.getChildAt(cur[0]);
      ViewGroup.LayoutParams lp = hl.getLayoutParams();
      // The params are changed only when the size actually differs, because setLayoutParams asks
      // for another layout and would otherwise trigger this listener again and again.
      if (lp.width != on.getWidth() || lp.height != r.getHeight()) {
        lp.width = on.getWidth();
        lp.height = r.getHeight();
        hl.setLayoutParams(lp);
      }
      // The position is reset on every layout pass, for example after a resize, so the highlight
      // always sits under the label stored in cur.
      hl.setTranslationX(on.getLeft());
    });
    return wrap;
  }

  /**
   * Callback for integer values, used by numStepper to report the committed number.
   */
  public interface IntCb { void on(int v); }

  // ---- reusable widgets -------------------------------------------------

  public static FlowLayout choice(final String[] opts, final int cur, final Pick pick) {
    // Wrapping chip picker. cur can be -1 (as the wizard passes when its default is not found),
    // and then no chip starts highlighted.
    final FlowLayout g = new FlowLayout(U.ctx, U.dp(8));
    final int[] sel = {cur};
    for (int i = 0; i < opts.length; i++) {
      final int idx = i;
      final TextView c = U.chip(opts[i], i == cur);
      c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        sel[0] = idx;
        // Every chip in the group is restyled on each tap, so exactly one is shown as selected.
        for (int j = 0; j < g.getChildCount(); j++) {
          TextView cc = (TextView) g.getChildAt(j);
          boolean on = j == idx;
          cc.setTextColor(on ? Color.WHITE : U.TEXT);
          cc.setBackground(on ? U.round(U.BRAND, 999) : U.round(U.SURF2, 999, U.LINE));
        }
        // gentle pop on the newly chosen chip
        c.setScaleX(0.9f); c.setScaleY(0.9f);
        c.animate().setStartDelay(0).setInterpolator(U.AD).scaleX(1f).scaleY(1f)
            .setDuration(300).setInterpolator(new OvershootInterpolator(3f)).start();
        pick.on(idx);
      }});
      g.addView(c);
    }
    return g;
  }

  /** Editable number stepper − [value] +. Value may be typed; capped at max.
   *  Input length is limited to the digits in {@code max}. */
  public static LinearLayout numStepper(final MainActivity a, final int initial, final int min, final int max, final IntCb cb) {
    LinearLayout row = U.row();
    // val is the last committed value. The buttons, the text watcher, focus loss and the Done key
    // all read and write it.
    final int[] val = {initial};

    final EditText f = new EditText(a);
    f.setText(String.valueOf(initial));
    f.setInputType(InputType.TYPE_CLASS_NUMBER);
    // Input length is capped at the number of digits in max. With max 64 only two digits can be
    // typed, so the largest entry is 99 and the watcher below clamps it.
    f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(String.valueOf(max).length())});
    f.setGravity(Gravity.CENTER);
    f.setTextSize(U.TS * 24);
    f.setTypeface(U.F8);
    f.setTextColor(U.TEXT);
    f.setHintTextColor(U.FAINT);
    f.setSelectAllOnFocus(true);
    // Show a "Done" action on the keyboard.
    f.setImeOptions(EditorInfo.IME_ACTION_DONE);
    f.setBackground(U.round(U.SURF2, 14, U.LINE));
    f.setPadding(0, 0, 0, 0);

    // guard is true while sync writes into the field, so the watcher ignores text the code set
    // itself.
    final boolean[] guard = {false};
    // sync writes val into the field, moves the cursor to the end, pops the field and reports val
    // through cb. All paths that commit a value go through it.
    final Runnable sync = new Runnable() {
      public void run() {
        guard[0] = true;
        f.setText(String.valueOf(val[0]));
        f.setSelection(f.getText().length());
        guard[0] = false;
        U.pop(f);
        cb.on(val[0]);
      }
    };
    f.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
      public void onTextChanged(CharSequence s, int st, int b2, int c2) {}
      public void afterTextChanged(Editable s) {
        if (guard[0]) return;
        int v;
        // Text that does not parse, such as an empty field in the middle of an edit, is ignored
        // until focus is lost or Done is pressed.
        try { v = Integer.parseInt(s.toString().trim()); } catch (Exception e) { return; /* mid-edit */ }
        // Values below min are let through while typing and not committed. For example, with min
        // 1, typing "0" keeps the old value and focus loss restores it.
        if (v < min) return;                // let the digit be typed; commit on Done/blur
        // A typed value above max becomes max straight away and the field is rewritten. With max
        // 64, typing 99 shows 64 and a toast.
        if (v > max) { val[0] = max; sync.run(); a.toast("Maximum is " + max); return; }
        // A valid value is reported only when it differs from the last committed one; the field is
        // not rewritten while the user types.
        if (v != val[0]) { val[0] = v; cb.on(v); }
      }
    });
    // Out of the field (tap elsewhere): snap empty/invalid back to a sane value.
    f.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      // Losing focus always runs sync, so an empty or below-minimum entry is replaced with the
      // last committed value.
      public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) sync.run(); }
    });
    // Done on the keypad: dismiss the keyboard and finalize.
    f.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        a.hideKeyboard();
        sync.run();
        return true;
      }
    });

    final LinearLayout minus = U.ghost("\u2212", null, new View.OnClickListener() { public void onClick(View v) {
      // The buttons stop at the bounds without any message; a value outside min and max cannot
      // come from them.
      if (val[0] > min) { val[0]--; sync.run(); }
    }});
    final LinearLayout plus = U.primary("+", null, new View.OnClickListener() { public void onClick(View v) {
      if (val[0] < max) { val[0]++; sync.run(); }
    }});
    bigGlyph(minus);
    bigGlyph(plus);

    row.addView(minus, U.lp(U.dp(60), U.dp(52)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, U.dp(52), 1f);
    lp.leftMargin = U.dp(10); lp.rightMargin = U.dp(10);
    row.addView(f, lp);
    row.addView(plus, U.lp(U.dp(60), U.dp(52)));
    // The row's tag holds the EditText, so a caller can reach the field from the returned row.
    row.setTag(f);
    return row;
  }

  /** The −/+ glyphs should read larger than the word labels. */
  public static void bigGlyph(ViewGroup b) {
    // Only direct TextView children are enlarged. The button helpers are taken to put their label
    // text there.
    for (int i = 0; i < b.getChildCount(); i++) {
      if (b.getChildAt(i) instanceof TextView) ((TextView) b.getChildAt(i)).setTextSize(U.TS * 24);
    }
  }

  /** Pushes a screen with a bottom bar to call or send on WhatsApp. */
  public static void pushWithSend(final MainActivity a, String title, LinearLayout body, TextView heroSub,
      String cta, final View.OnClickListener onSend) {
    // Pushes body in a scroll area with a fixed bottom bar of a call button and a send button. The
    // "fill" tag is set on this root as on the other full-height roots here.
    LinearLayout root = U.col();
    root.setTag("fill");
    // The 0 height with weight 1 gives the scroll area all the space the bar does not use, which
    // keeps the bar pinned to the bottom.
    root.addView(a.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));

    // Bottom action bar
    LinearLayout bar = U.col();
    bar.setBackgroundColor(U.SURF);
    bar.setElevation(U.dp(12));
    bar.setPadding(U.dp(16), U.dp(10), U.dp(16), U.dp(12));
    LinearLayout info = U.row();
    info.addView(U.ico("i-wa", 15, U.WA), U.lp(U.dp(15), U.dp(15)));
    // A caller-supplied heroSub replaces the default one-line label beside the WhatsApp icon.
    TextView sub = heroSub != null ? heroSub : U.one(U.tv("Sends to Nova Techworks on WhatsApp", 12.5f, U.TEXT, 700));
    LinearLayout.LayoutParams slp = U.wt(1);
    slp.leftMargin = U.dp(8);
    info.addView(sub, slp);
    info.addView(U.tv("+91 55501 23456", 11.5f, U.MUTED, 600));
    bar.addView(info);

    LinearLayout btns = U.row();
    btns.addView(U.ghost("Call", "i-phone", new View.OnClickListener() { public void onClick(View v) { a.callSheet(); } }),
        U.lp(ViewGroup.LayoutParams.WRAP_CONTENT, U.dp(52)));
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, U.dp(52), 1);
    bp.leftMargin = U.dp(10);
    // The keyboard is hidden and the toast shown before onSend runs, so the toast appears while
    // WhatsApp is being opened.
    btns.addView(U.waBtn(cta, new View.OnClickListener() { public void onClick(View v) {
      a.hideKeyboard();
      a.toast("Saved in My requests. Opening WhatsApp\u2026");
      onSend.onClick(v);
    }}), bp);
    bar.addView(btns, U.m(U.lpw(), 0, 8, 0, 0));
    root.addView(bar, U.lpw());
    // slide the action bar up into place
    bar.setTranslationY(U.dp(120));
    bar.animate().setStartDelay(0).setInterpolator(U.AD).translationY(0f)
        .setStartDelay(250)
        .setDuration(420).setInterpolator(new DecelerateInterpolator(2)).start();
    a.push(title, root);
  }

  // ---- wizards ----------------------------------------------------------

  public static void wizard(final MainActivity a, String key) {
    // spec is read from the wizards object under key. Its fields describe the form and the summary
    // template lines, which are filled with the answers.
    final JSONObject spec = D.obj("wizards").optJSONObject(key);
    LinearLayout body = body();
    // header art
    LinearLayout top = U.row();
    top.addView(new Fx.Orbit(a, spec.optString("art"), U.BRAND), U.lp(U.dp(84), U.dp(84)));
    TextView lead = U.p(spec.optString("lead"));
    lead.setPadding(U.dp(14), 0, 0, 0);
    top.addView(lead, U.wt(1));
    body.addView(top);

    // answers maps each field's key to its current text. The preview and the sent message both
    // read it through D.fill.
    final Map<String, String> answers = new HashMap<String, String>();
    final LinearLayout summary = U.col();
    final Runnable[] refresh = new Runnable[1];
    // refresh rebuilds the summary bullets from the templates on every change, with answers put
    // into each line by D.fill.
    refresh[0] = new Runnable() { public void run() {
      summary.removeAllViews();
      JSONArray lines = spec.optJSONArray("summary");
      for (int i = 0; i < lines.length(); i++) {
        String t = D.fill(lines.optString(i), answers);
        LinearLayout r = U.row();
        r.setGravity(Gravity.TOP);
        View bullet = new View(a); bullet.setBackground(U.round(U.BRAND, 99));
        r.addView(bullet, U.m(U.lp(U.dp(6), U.dp(6)), 0, 8, 10, 0));
        r.addView(U.tv(t, 14, U.TEXT, 600), U.wt(1));
        summary.addView(r, U.m(U.lpw(), 0, i == 0 ? 0 : 6, 0, 0));
      }
    } };

    JSONArray fields = spec.optJSONArray("fields");
    for (int i = 0; i < fields.length(); i++) {
      // Each field is [type, label, answer key, options or hint, default option]. The type "seg"
      // gives chips; any other type gives a text input.
      JSONArray f = fields.optJSONArray(i);
      TextView lab = U.tv(f.optString(1), 14, U.TEXT, 800);
      lab.setPadding(0, U.dp(18), 0, U.dp(8));
      body.addView(lab);
      final String answerKey = f.optString(2);
      boolean seg = f.optString(0).equals("seg");
      if (seg) {
        final String[] opts = D.strings(f.optJSONArray(3)).toArray(new String[0]);
        // A default that is not among the options gives -1: the answer starts empty and choice
        // highlights no chip.
        int defIdx = Arrays.asList(opts).indexOf(f.optString(4));
        answers.put(answerKey, defIdx >= 0 ? opts[defIdx] : "");
        body.addView(choice(opts, defIdx, new Pick() { public void on(int x) {
          answers.put(answerKey, opts[x]); refresh[0].run(); } }));
      } else {
        answers.put(answerKey, "");
        final TextView in = input(a, f.optString(3), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        in.addTextChangedListener(new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
          public void onTextChanged(CharSequence s, int st, int b2, int c2) {}
          // Every keystroke stores the raw text and rebuilds the summary, so the preview always
          // matches what would be sent.
          public void afterTextChanged(Editable s) { answers.put(answerKey, s.toString()); refresh[0].run(); }
        });
        body.addView(in);
      }
    }
    LinearLayout out = U.card();
    out.setBackground(U.round(U.BRAND_SOFT, 18));
    TextView ot = U.tv(spec.optString("outTitle"), 13, U.BRAND, 800);
    ot.setPadding(0, 0, 0, U.dp(10));
    out.addView(ot);
    out.addView(summary);
    add(body, out, 20);
    // The summary is built once after all fields exist, so it shows the defaults before the user
    // changes anything.
    refresh[0].run();

    if (spec.optString("note").length() > 0) {
      TextView note = U.tv(spec.optString("note"), 12.5f, U.MUTED, 500);
      note.setPadding(U.dp(4), U.dp(10), U.dp(4), 0);
      body.addView(note);
    }
    pushWithSend(a, spec.optString("title"), body, null, spec.optString("cta"),
        new View.OnClickListener() { public void onClick(View v) {
          // The message uses the same filled templates as the preview, one bullet per line. It is
          // stored through D.addRequest under the spec's type before WhatsApp opens.
          StringBuilder sb = new StringBuilder();
          JSONArray ls = spec.optJSONArray("summary");
          for (int i = 0; i < ls.length(); i++) sb.append("\u2022 ").append(D.fill(ls.optString(i), answers)).append("\n");
          D.addRequest(spec.optString("type"), sb.toString().trim());
          a.wa("Hi Nova Techworks, " + spec.optString("waTitle") + "\n\n" + sb.toString().trim());
        }});
  }

  // ---- my requests ------------------------------------------------------

  public static void myReq(final MainActivity a) {
    LinearLayout body = body();
    // Lists saved requests. Each holds "type", "at" (epoch milliseconds) and "text", and can be
    // sent again with the same text.
    JSONArray reqs = D.list("reqs");
    if (reqs.length() == 0) {
      body.addView(empty("i-copy", "No requests yet", "Quotes, repair and AMC requests you send appear here."));
    }
    DateFormat fmt = new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US);
    for (int i = 0; i < reqs.length(); i++) {
      final JSONObject o = reqs.optJSONObject(i);
      LinearLayout c = U.card();
      LinearLayout top = U.row();
      top.addView(U.pill(o.optString("type"), U.BRAND));
      // The timestamp is formatted in the device's default time zone, since fmt is not given a
      // zone here.
      TextView when = U.tv(fmt.format(new Date(o.optLong("at"))), 12, U.FAINT, 600);
      when.setGravity(Gravity.END);
      top.addView(when, U.wt(1));
      c.addView(top);
      TextView t = U.tv(o.optString("text"), 13.5f, U.TEXT, 500);
      t.setPadding(0, U.dp(10), 0, U.dp(8));
      c.addView(t);
      TextView again = U.tv("Send again on WhatsApp \u2192", 13, U.WA, 800);
      again.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        a.wa("Hi Nova Techworks, " + o.optString("type") + " request:\n" + o.optString("text"));
      }});
      c.addView(again);
      add(body, c, 10);
    }
    a.push("My requests", body);
  }

  // ---- charger finder ---------------------------------------------------

  public static void charger(final MainActivity a) {
    LinearLayout body = body();
    body.addView(U.p("Pick your phone. We show the right port, charger and cable."));
    // Each key of the phones object is a phone name, and its value is [port, charger, cable]. The
    // names list keeps the order in which the iterator returns the keys.
    final JSONObject phones = D.obj("phones");
    final List<String> names = new ArrayList<String>();
    for (Iterator<String> it = phones.keys(); it.hasNext(); ) names.add(it.next());
    final LinearLayout result = U.card();

    // show rebuilds the result card for the picked phone, with three rows for port, charger and
    // cable and a WhatsApp button.
    final Pick show = new Pick() { public void on(int idx) {
      result.removeAllViews();
      final String name = names.get(idx);
      JSONArray arr = phones.optJSONArray(name);
      TextView head = U.h(name, 18);
      head.setPadding(0, 0, 0, U.dp(10));
      result.addView(head);
      String[][] rows = {
          {"i-mob", "Port", arr.optString(0)},
          {"i-spark", "Charger", arr.optString(1)},
          {"i-wifi", "Cable", arr.optString(2)}};
      for (int i = 0; i < rows.length; i++) {
        String[] r = rows[i];
        // Each row shows the value as its title and the label (Port, Charger, Cable) as its
        // subtitle.
        LinearLayout line = iconRow(r[0], r[2], r[1], i == 0 ? U.BLUE : i == 1 ? U.BRAND : U.c("#a855f7"));
        result.addView(line, U.m(U.lpw(), 0, i == 0 ? 0 : 12, 0, 0));
        U.enter(line, i);
      }
      result.addView(U.waBtn(D.t("askAvail"), new View.OnClickListener() { public void onClick(View v) {
        a.wa("Hi Nova Techworks, I need a charger for " + name + ". Suggested: "
            + phones.optJSONArray(name).optString(1) + " with " + phones.optJSONArray(name).optString(2) + ". Is it available?");
      }}), U.m(U.lpw(), 0, 16, 0, 0));
    }};
    // The picker starts on index 0, and show.on(0) fills the result for that first phone before
    // the page is pushed.
    add(body, choice(names.toArray(new String[0]), 0, show), 14);
    add(body, result, 16);
    show.on(0);
    a.push("Charger finder", body);
  }

  // ---- cctv storage calculator -----------------------------------------

  public static View calcView(final MainActivity a) {
    ViewGroup c = U.card();
    // calcRate maps a resolution key ("2", "4", "5", "8") to a per-camera rate; a missing key uses
    // 21. s holds {camera count, resolution index, disk index}.
    final JSONObject rate = D.obj("calcRate");
    final String[] res = {"2", "4", "5", "8"};
    final int[] tb = {1, 2, 4, 8};
    final int[] s = {4, 0, 0}; // cams, res idx, disk idx
    final TextView out = U.tv("0", 46, U.BRAND, 800);
    final Runnable upd = new Runnable() { public void run() {
      // days = round(disk TB × 1000 / (cameras × rate)), never below 1. With 4 cameras at 21 on 1
      // TB: 1000 / 84 = 11.9, so 12 days. With 64 cameras at 21 on 1 TB: 1000 / 1344 = 0.74 rounds
      // to 1.
      double mbPerHr = (double) s[0] * (rate.optInt(res[s[1]], 21));
      int days = Math.max(1, (int) Math.round((tb[s[2]] * 1000d) / (mbPerHr)));
      U.countUp(out, days, 0, "", 0);
    }};
    c.addView(U.tv("Cameras", 13.5f, U.TEXT, 800));
    c.addView(U.tv("Cameras (type 1 to 64)", 12, U.MUTED, 600));
    // Camera count uses the number stepper with bounds 1 to 64 and a starting value of 4, matching
    // s[0].
    View camIn = numStepper(a, 4, 1, 64, new IntCb() { public void on(int n) { s[0] = n; upd.run(); } });
    camIn.setPadding(0, U.dp(8), 0, 0);
    c.addView(camIn);
    TextView resLabel = U.tv("Resolution", 13.5f, U.TEXT, 800); resLabel.setPadding(0, U.dp(14), 0, U.dp(8));
    c.addView(resLabel);
    // Resolution index 0..3 picks a rate key from res; disk index 0..3 picks 1, 2, 4 or 8 TB from
    // tb.
    c.addView(segment(new String[]{"2MP", "4MP", "5MP", "8MP"}, 0, new Pick() { public void on(int i) { s[1] = i; upd.run(); } }));
    TextView diskLabel = U.tv("Hard disk", 13.5f, U.TEXT, 800); diskLabel.setPadding(0, U.dp(14), 0, U.dp(8));
    c.addView(diskLabel);
    c.addView(segment(new String[]{"1 TB", "2 TB", "4 TB", "8 TB"}, 0, new Pick() { public void on(int i) { s[2] = i; upd.run(); } }));
    LinearLayout resultBox = U.col();
    resultBox.setGravity(Gravity.CENTER_HORIZONTAL);
    resultBox.setBackground(U.round(U.BRAND_SOFT, 16));
    resultBox.setPadding(U.dp(14), U.dp(14), U.dp(14), U.dp(14));
    resultBox.addView(out);
    TextView cap = U.tv("days of continuous recording (H.265, approx.)", 13, U.TEXT, 700);
    cap.setGravity(Gravity.CENTER);
    resultBox.addView(cap);
    TextView note = U.tv("Motion-only recording can last 2\u20133\u00d7 longer. Estimate only.", 12, U.MUTED, 500);
    note.setGravity(Gravity.CENTER);
    resultBox.addView(note);
    c.addView(resultBox, U.m(U.lpw(), 0, 16, 0, 0));
    // The first run shows the result for the defaults of 4 cameras, 2MP and 1 TB before any input.
    upd.run();
    return c;
  }

  public static void calc(final MainActivity a) {
    LinearLayout body = body();
    body.addView(U.p("See how many days of CCTV recording fit on your hard disk. Real days vary with motion, resolution and settings."));
    add(body, calcView(a), 14);
    add(body, U.primary("Plan my CCTV and get a quote", "i-cam", new View.OnClickListener() { public void onClick(View v) { planner(a); } }), 16);
    a.push("Storage calculator", body);
  }

  // ---- live cctv demo ---------------------------------------------------

  public static void live(final MainActivity a) {
    LinearLayout body = body();
    body.addView(U.p("This is how your cameras look in the mobile app \u2014 live, with recording and night modes."));
    JSONArray cams = D.arr("liveCams");
    // The demo cameras are kept in arr so the mode segment can switch all of them together.
    final Fx.Cam[] arr = new Fx.Cam[cams.length()];
    View[] views = new View[cams.length()];
    for (int i = 0; i < cams.length(); i++) {
      JSONArray c = cams.optJSONArray(i);
      final Fx.Cam cam = new Fx.Cam(a, c.optString(0), c.optString(1));
      arr[i] = cam;
      FrameLayout wrap = new FrameLayout(a);
      wrap.addView(cam, new FrameLayout.LayoutParams(-1, U.dp(120)));
      views[i] = wrap;
    }
    add(body, U.grid(2, views, 8), 14);
    TextView t = U.tv("Camera mode", 13.5f, U.TEXT, 800);
    t.setPadding(0, U.dp(16), 0, U.dp(8));
    body.addView(t);
    body.addView(segment(new String[]{"Day", "Night IR", "ColorVu"}, 0, new Pick() {
      // Mode index 0 is Day, 1 Night IR and 2 ColorVu. The same index goes to every camera.
      public void on(int i) { for (Fx.Cam cm : arr) cm.setMode(i); } }));
    body.addView(U.section("What you get", null, null));
    ViewGroup feats = U.card();
    JSONArray fl = D.arr("liveFeatures");
    String[] ic = {"i-cam", "i-spark", "i-clock", "i-vol", "i-shield", "i-mob"};
    for (int i = 0; i < fl.length(); i++) {
      JSONArray f = fl.optJSONArray(i);
      // Feature icons repeat every six entries through the modulo.
      feats.addView(iconRow(ic[i % ic.length], f.optString(0), f.optString(1), i % 2 == 0 ? U.BLUE : U.BRAND),
          U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
    }
    body.addView(feats);
    add(body, U.waBtn(D.t("getQuote"), new View.OnClickListener() { public void onClick(View v) { wizard(a, "quote"); } }), 16);
    a.push("Live CCTV demo", body);
  }


    /** =================================================================== CCTV PLANNER */


    public static void planner(MainActivity a) {
        // CCTV planner: pickers feed the sel array, upd turns the selection into a recommendation,
        // and the Send and Copy actions read what upd last wrote into plannerResult.
        LinearLayout l = body();
        l.addView(U.p(D.t("plannerSub") +
                ". Pick your place, type how many cameras you need and send it to us. We reply on WhatsApp with the best price."));

        JSONObject p = D.obj("planner");
        String[] places = D.strings(p.optJSONArray("places")).toArray(new String[0]);
        // Place labels as shown to the user
        String[] placesAsShown = new String[places.length];
        // places holds content keys. The chips show the translated labels, and the same keys are
        // translated again when the message is built.
        for (int i = 0; i < places.length; i++) placesAsShown[i] = D.t(places[i]);
        JSONArray days = p.optJSONArray("days");
        String[] dayLabels = new String[days.length()];
        // Recording choices come from the planner's "days" array. Each becomes a label such as "30
        // days".
        for (int i = 0; i < dayLabels.length; i++) dayLabels[i] = days.optInt(i) + " days";
        String[] calcKeys = {"2", "4", "5", "8"};
        String[] qualityNames  = {"2MP HD", "4MP", "5MP", "8MP 4K"};
        String[] extraList = {"Audio recording", "Colour night vision", "Wi-Fi cameras", "Alarm / siren", "TV / monitor", "Mobile live view"};
        // Colour night vision and mobile live view start selected. The flags sit in order with
        // extraList.
        boolean[] extras = {false, true, false, false, false, true};

        // sel is {place index, camera count, day index, quality index}. The day index starts at 1,
        // or at 0 when only one day option exists.
        int[] sel = {0, 4, Math.min(1, days.length() - 1), 0}; // place, cams, days, quality
        // upd writes the equipment bullets into [0] and the comma-joined extras into [1]. Send and
        // Copy read them from there.
        String[] plannerResult = {"", ""}; // [0]=equipment text, [1]=extras text (for handlers)

        // Preview of the system for this place + camera count; upd below updates it in place.
        Fx.Plan preview = new Fx.Plan(a);
        add(l, preview, 14);

        EditText nameIn = input(a, "Your name (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText areaIn = input(a, "Area / city (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        TextView summary = U.one(U.tv("", 13f, U.TEXT, 800));

        // recommendation panel (filled by upd)
        LinearLayout result = U.card();
        result.setBackground(U.round(U.BRAND_SOFT, 18f));

        // upd recomputes the whole recommendation from sel and extras and rebuilds the result
        // panel from scratch. Every picker calls it.
        Runnable upd = new Runnable() {
            public void run() {
                result.removeAllViews();
                int cams = sel[1];
                int dayCount = days.optInt(sel[2]);
                // The rate is read from the same calcRate table as the storage calculator and
                // keyed by the quality index. A missing key uses 21.
                double rate = D.C.optJSONObject("calcRate").optDouble(calcKeys[sel[3]], 21);

                // The camera count is rounded up to the next recorder size. For example, 10
                // cameras give a 16-channel recorder and 33 or more give 64.
                int ch = cams <= 4 ? 4 : cams <= 8 ? 8 : cams <= 16 ? 16 : cams <= 32 ? 32 : 64;
                // Storage needed in TB is cameras × rate × days / 1000. Four cameras at 21 for 30
                // days need 2.52 TB.
                double needTb = cams * rate * dayCount / 1000.0;
                String disk = null;
                double diskSize = 0;
                int[] presets = {1, 2, 4, 6, 8, 10, 12, 16};
                // The smallest preset disk at least as large as the need is chosen. 2.52 TB picks
                // 4 TB, and an exact 2.0 picks 2 TB.
                for (int pr : presets) { if (pr >= needTb) { disk = pr + " TB"; diskSize = pr; break; } }
                if (disk == null) {
                    // Needs above 16 TB become whole 8 TB disks. 40.32 TB (64 cameras × 21 × 30
                    // days) gives ceil(5.04) = 6, shown as "6 × 8 TB" with 48 TB in the storage
                    // figure.
                    int n = (int) Math.ceil(needTb / 8);
                    disk = n + " × 8 TB"; diskSize = n * 8;
                }

                String place = places[sel[0]];
                String quality = qualityNames[sel[3]];
                // Only the place key "home_" gets the indoor and outdoor wording; every other
                // place is described as weather-proof.
                String mount = place.equals("home_") ? "Indoor + outdoor, " : "Weather-proof, ";

                // Update the preview for the current place + camera count.
                preview.set(sel[0], cams);

                // summary line
                summary.setText(cams + " cameras · " + disk + " · " + dayCount + " days");

                ViewGroup chips = U.row();
                // The figures count up to cameras, disk size and channels. Only the storage figure
                // has a unit suffix, and each one starts 60 ms after the one before.
                double[][] vals = {{cams, 0}, {diskSize, 0}, {ch, 0}};
                String[] unit = {"", " TB", ""};
                String[] lab = {"Cameras", "Storage", "Channels"};
                for (int i = 0; i < 3; i++) {
                    LinearLayout c = U.col();
                    c.setGravity(Gravity.CENTER);
                    c.setBackground(U.round(U.SURF, 14f));
                    c.setPadding(0, U.dp(12f), 0, U.dp(12f));
                    TextView big = U.tv("0", 22f, i == 1 ? U.BLUE : U.BRAND, 800);
                    big.setGravity(Gravity.CENTER);
                    c.addView(big);
                    TextView sub = U.tv(lab[i], 11.5f, U.MUTED, 600);
                    sub.setGravity(Gravity.CENTER);
                    c.addView(sub);
                    LinearLayout.LayoutParams lp = U.wt(1f);
                    if (i > 0) lp.leftMargin = U.dp(8f);
                    chips.addView(c, lp);
                    U.countUp(big, vals[i][0], 0, unit[i], i * 60L);
                }
                result.addView(chips);

                // recommended components as icon rows, built from the real selection
                TextView reqTitle = U.tv(D.t("recommended"), 13f, U.BRAND, 800);
                reqTitle.setPadding(0, U.dp(16f), 0, U.dp(10f));
                result.addView(reqTitle);

                String vis = extras[1] ? "colour night vision" : "IR night vision";
                // A plain NVR is recommended for a factory, for Wi-Fi cameras, or for quality
                // index 2 or more (5MP and 8MP). The spare-channel line reports channels minus
                // cameras, for example 6 for 10 cameras on 16 channels.
                String[][] specs = {
                        {"i-cam", cams + " × " + quality + " cameras", mount + vis + (extras[0] ? ", with audio" : "") + (extras[2] ? ", Wi-Fi" : "")},
                        {"i-pc", ch + "-channel " + (place.equals("factory") || extras[2] || sel[3] >= 2 ? "NVR" : "DVR/NVR"),
                                (ch - cams > 0 ? "Room to add " + (ch - cams) + " more cameras later" : "All channels used. Ask us for the next size up to add more later")},
                        {"i-clock", disk + " surveillance hard disk", "About " + dayCount + " days of recording (needs ~" + String.format(Locale.US, "%.1f", needTb) + " TB)"},
                        {"i-mob", "Power supply, cabling and live view", "Mobile app setup by our team" + (extras[3] ? ", plus alarm / siren" : "") + (extras[4] ? ", plus monitor" : "")},
                };
                StringBuilder planEq = new StringBuilder();
                // The sent equipment list uses each spec's title, except the last row, which is
                // replaced by one installation line.
                for (String[] s : specs) planEq.append("\n• ").append(s[0].equals("i-mob") ? "Installation, power supply and cabling" : s[1]);
                StringBuilder planExtras = new StringBuilder();
                // Selected extras are joined with ", " in extraList order; with none selected the
                // text is empty.
                for (int i = 0; i < extraList.length; i++) if (extras[i]) { if (planExtras.length() > 0) planExtras.append(", "); planExtras.append(extraList[i]); }
                // hand the latest plan to the send and copy buttons
                plannerResult[0] = planEq.toString();
                plannerResult[1] = planExtras.toString();
                for (int i = 0; i < 4; i++) {
                    LinearLayout row = iconRow(specs[i][0], specs[i][1], specs[i][2],
                            i % 2 == 0 ? U.BRAND : U.BLUE);
                    result.addView(row, U.m(U.lpw(), 0, i == 0 ? 0 : 12, 0, 0));
                    U.enter(row, i);
                }
            }
        };

        // place picker
        TextView plabel = U.tv(D.t("place"), 14f, U.TEXT, 800);
        plabel.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(plabel);
        l.addView(choice(placesAsShown, 0, new Pick() { public void on(int i) { sel[0] = i; upd.run(); } }));

        // ---- Camera count: type any number, or use the − / + buttons (1 to 64) ----
        TextView cl = U.tv(D.t("cams") + "  (type 1 to 64)", 14f, U.TEXT, 800);
        cl.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(cl);

        ViewGroup step = U.row();
        final EditText camEdit = new EditText(a);
        camEdit.setText(String.valueOf(sel[1]));
        camEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // At most two digits can be typed, so 99 is the highest entry; the watcher clamps anything
        // above 64.
        camEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2) });
        camEdit.setGravity(Gravity.CENTER);
        camEdit.setTextSize(U.TS * 26f);
        camEdit.setTypeface(U.F8);
        camEdit.setTextColor(U.TEXT);
        camEdit.setHintTextColor(U.FAINT);
        camEdit.setHint("4");
        camEdit.setSelectAllOnFocus(true);
        camEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        camEdit.setBackground(U.round(U.SURF2, 14f, U.LINE));
        camEdit.setPadding(0, 0, 0, 0);
        final boolean[] ours = {false};              // so we can change the text without looping
        final Runnable setCams = new Runnable() {    // write the value back into the box + refresh
            public void run() {
                ours[0] = true;
                camEdit.setText(String.valueOf(sel[1]));
                camEdit.setSelection(camEdit.getText().length());
                ours[0] = false;
                U.pop(camEdit);
                upd.run();
            }
        };
        // Typing a number updates the preview and the result; empty or invalid values are ignored.
        camEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                if (ours[0]) return;
                int v;
                try { v = Integer.parseInt(s.toString().trim()); } catch (Exception e) { return; }
                if (v < 1) return;                       // wait for a number bigger than zero
                // Anything above 64 is set to 64 and written back into the box with a toast.
                if (v > 64) { sel[1] = 64; setCams.run(); a.toast("Up to 64 cameras. For more, call us."); return; }
                // A value equal to the current count returns early and skips a redundant rebuild
                // of the result panel.
                if (v == sel[1]) return;
                sel[1] = v;
                upd.run();
            }
        });
        // When you tap Done or leave the box, write the number back and refresh.
        camEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) setCams.run(); }
        });
        camEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent e) {
                a.hideKeyboard();
                setCams.run();
                return true;
            }
        });

        final LinearLayout minus = U.ghost("−", null, new View.OnClickListener() {
            public void onClick(View v) { if (sel[1] > 1) { sel[1]--; setCams.run(); } }
        });
        final LinearLayout plus = U.primary("+", null, new View.OnClickListener() {
            public void onClick(View v) { if (sel[1] < 64) { sel[1]++; setCams.run(); } }
        });
        bigGlyph(minus); bigGlyph(plus);

        step.addView(minus, U.lp(U.dp(64f), U.dp(56f)));
        LinearLayout.LayoutParams pEdit = new LinearLayout.LayoutParams(0, U.dp(56f), 1);
        pEdit.leftMargin = U.dp(10f); pEdit.rightMargin = U.dp(10f);
        step.addView(camEdit, pEdit);
        step.addView(plus, U.lp(U.dp(64f), U.dp(56f)));
        l.addView(step);

        // Quick chips set the camera count directly and run the same write-back-and-refresh path
        // as the buttons.
        int[] quick = {2, 4, 6, 8, 12, 16, 24, 32};
        String[] quickL = new String[quick.length];
        for (int i = 0; i < quick.length; i++) quickL[i] = String.valueOf(quick[i]);
        HorizontalScrollView qs = new HorizontalScrollView(a);
        qs.setHorizontalScrollBarEnabled(false);
        ViewGroup qr = U.row();
        for (int i = 0; i < quick.length; i++) {
            final int q = quick[i];
            View cell = U.chip(q + " cams", false);
            cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.hideKeyboard(); sel[1] = q; setCams.run(); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.leftMargin = U.dp(8f);
            qr.addView(cell, lp);
        }
        qs.addView(qr);
        add(l, qs, 10);

        TextView q = U.tv("Camera quality", 14f, U.TEXT, 800);
        q.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(q);
        // Quality starts at index 0, the same as sel[3], so the highlight and the first computed
        // plan match.
        l.addView(segment(qualityNames, 0, new Pick() { public void on(int i) { sel[3] = i; upd.run(); } }));

        TextView d = U.tv(D.t("days"), 14f, U.TEXT, 800);
        d.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(d);
        l.addView(segment(dayLabels, sel[2], new Pick() { public void on(int i) { sel[2] = i; upd.run(); } }));

        TextView exTitle = U.tv("Extras (tap to add)", 14f, U.TEXT, 800);
        exTitle.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(exTitle);
        ViewGroup ex = new FlowLayout(a, U.dp(8f));
        for (int i = 0; i < extraList.length; i++) {
            final int idx = i;
            final TextView c = U.chip((extras[i] ? "✓ " : "+ ") + extraList[i], extras[i]);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each chip flips its own extras flag, redraws its prefix and colours, and
                    // reruns upd, so the recommendation and extras text follow straight away.
                    extras[idx] = !extras[idx];
                    c.setText((extras[idx] ? "✓ " : "+ ") + extraList[idx]);
                    c.setTextColor(extras[idx] ? 0xFFFFFFFF : U.TEXT);
                    c.setBackground(extras[idx] ? U.round(U.BRAND, 999f) : U.round(U.SURF2, 999f, U.LINE));
                    c.setScaleX(0.9f);
                    c.setScaleY(0.9f);
                    c.animate().setStartDelay(0).setInterpolator(U.AD).scaleX(1).scaleY(1).setDuration(300)
                            .setInterpolator(new OvershootInterpolator(3)).start();
                    upd.run();
                }
            });
            ex.addView(c);
        }
        l.addView(ex);

        add(l, result, 18);

        TextView nl = U.tv("Your details", 14f, U.TEXT, 800);
        nl.setPadding(0, U.dp(18f), 0, U.dp(8f));
        l.addView(nl);
        l.addView(nameIn);
        add(l, areaIn, 10);

        // where does this go? be explicit so people don't think it's lost
        ViewGroup where = U.card();
        LinearLayout ww = U.row();
        ww.setGravity(Gravity.TOP);
        ww.addView(U.badge("i-wa", U.WA, 42));
        LinearLayout wt = U.col();
        wt.setPadding(U.dp(12f), 0, 0, 0);
        wt.addView(U.tv("Where does my quotation go?", 14.5f, U.TEXT, 800));
        wt.addView(U.tv("Tap \"Send quotation\" below. WhatsApp opens with your plan already typed, addressed to Acme Security (+91 90000 00000). Just press send in WhatsApp. We reply with the price, open 8 AM – 10 PM.", 13f, U.MUTED, 500), U.m(U.lpw(), 0, 4, 0, 0));
        wt.addView(U.tv("A copy is saved in My requests in this app.", 12.5f, U.OK, 700), U.m(U.lpw(), 0, 6, 0, 0));
        ww.addView(wt, U.wt(1f));
        where.addView(ww);
        add(l, where, 16);

        // ---- footer: slim summary + send actions that stay on screen ----
        View.OnClickListener go = new View.OnClickListener() {
            public void onClick(View v) {
                // setCams runs first, so a number still being typed is committed and plannerResult
                // is recomputed before the message is built.
                a.hideKeyboard(); setCams.run();
                int cams = sel[1], dayCount = days.optInt(sel[2]);
                String nm = nameIn.getText().toString().trim();
                String ar = areaIn.getText().toString().trim();
                StringBuilder msg = new StringBuilder("Hi Acme Security, I want a CCTV quotation.");
                if (!nm.isEmpty()) msg.append("\n• Name: ").append(nm);
                if (!ar.isEmpty()) msg.append("\n• Area: ").append(ar);
                msg.append("\n• Place: ").append(D.t(places[sel[0]]));
                msg.append("\n• Cameras: ").append(cams).append(" × ").append(qualityNames[sel[3]]);
                msg.append("\n• Recording: ").append(dayCount).append(" days");
                // The Extras line is added only when at least one extra is selected. The suggested
                // setup is always appended.
                if (!plannerResult[1].isEmpty()) msg.append("\n• Extras: ").append(plannerResult[1]);
                msg.append("\n\nSuggested setup:").append(plannerResult[0]);
                // The saved request is a one-line summary of count, quality, days, place and
                // extras, not the full message.
                D.addRequest("CCTV quotation", cams + " × " + qualityNames[sel[3]] + " · " + dayCount + " days · " + D.t(places[sel[0]]) + (plannerResult[1].isEmpty() ? "" : " · " + plannerResult[1]));
                a.toast("Saved in My requests. Opening WhatsApp…");
                a.wa(msg.toString());
            }
        };

        // The action bar does not scroll with the form; it sits at the bottom edge like a sticky footer.
        LinearLayout actions = U.col();
        actions.setBackground(U.round(U.SURF, 0f));
        actions.setElevation(U.dp(12f));
        actions.setPadding(U.dp(16f), U.dp(10f), U.dp(16f), U.dp(12f));

        LinearLayout sumRow = U.row();
        sumRow.addView(U.ico("i-cam", 16, U.BRAND), U.lp(U.dp(16f), U.dp(16f)));
        LinearLayout.LayoutParams sp = U.wt(1f);
        sp.leftMargin = U.dp(8f);
        sumRow.addView(summary, sp);
        sumRow.addView(U.tv("to +91 90000 00000", 11.5f, U.MUTED, 600));
        actions.addView(sumRow);

        ViewGroup btns = U.row();
        btns.addView(U.ghost("Call", "i-phone", new View.OnClickListener() { public void onClick(View v) { a.callSheet(); } }), U.lp(-2, U.dp(52f)));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0, U.dp(52f), 1);
        gp.leftMargin = U.dp(10f);
        btns.addView(U.waBtn("Send quotation", go), gp);
        actions.addView(btns, U.m(U.lpw(), 0, 8, 0, 0));

        // "Copy" lets people paste their plan anywhere else
        add(l, U.ghost("Copy quotation text", "i-copy", new View.OnClickListener() {
            public void onClick(View v) {
                // The copied text starts with the summary line upd set, then the place, any extras
                // and the equipment bullets.
                StringBuilder sb = new StringBuilder("CCTV quotation – ").append(summary.getText());
                sb.append("\nPlace: ").append(D.t(places[sel[0]]));
                if (!plannerResult[1].isEmpty()) sb.append("\nExtras: ").append(plannerResult[1]);
                sb.append(plannerResult[0]);
                a.copy(sb.toString());
            }
        }), 12);

        // The first upd fills the summary and the result panel before the page is shown.
        upd.run();

        // The scroll area takes all the remaining height (weight 1) and the action bar sits below
        // it. The tagged column is what gets pushed.
        LinearLayout stack = U.col();
        stack.setTag("fill");
        stack.addView(a.scroll(l), new LinearLayout.LayoutParams(-1, 0, 1));
        stack.addView(actions, U.lpw());

        // slide the action bar up into place
        actions.setTranslationY(U.dp(120f));
        actions.animate().setStartDelay(0).setInterpolator(U.AD).translationY(0)
                .setStartDelay(250).setDuration(420)
                .setInterpolator(new DecelerateInterpolator(2)).start();

        a.push(D.t("planner"), stack);
    }


    public Screens() {
    }


    public static void bookVisit(final MainActivity activity) {
        // Visit booking sheet with three choice groups. sel holds {day label, time, purpose} and
        // the send button builds a WhatsApp message from it.
        LinearLayout col = U.col();
        final String[] sel = {"", "", "Shopping"};
        SimpleDateFormat f = new SimpleDateFormat("EEE d MMM", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        final String[] days = new String[7];
        // The first two days are labelled "Today" and "Tomorrow". Later days are formatted dates
        // counted from today in the Asia/Kolkata zone.
        for (int i = 0; i < 7; i++) {
            days[i] = i == 0 ? "Today" : i == 1 ? "Tomorrow" : f.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        for (int i = 0; i < 7; i++) {
            if (i > 1) days[i] = f.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        final String[] times = {"10 AM", "12 PM", "3 PM", "5 PM", "7 PM", "9 PM"};
        final String[] purposes = {"Shopping", "Repair", "CCTV", "Other"};
        // Defaults are today and the third time slot, 3 PM, matching the indices 0 and 2 given to
        // the choice groups below.
        sel[0] = days[0];
        sel[1] = times[2];

        col.addView(U.tv(D.t("visitDate"), 13.5f, U.TEXT, 800));
        col.addView(choice(days, 0, new Pick() {
            @Override public void on(int i) { sel[0] = days[i]; }
        }), U.m(U.lpw(), 0, 8, 0, 0));

        TextView timeLabel = U.tv(D.t("visitTime"), 13.5f, U.TEXT, 800);
        timeLabel.setPadding(0, U.dp(14), 0, 0);
        col.addView(timeLabel);
        col.addView(choice(times, 2, new Pick() {
            @Override public void on(int i) { sel[1] = times[i]; }
        }), U.m(U.lpw(), 0, 8, 0, 0));

        TextView reasonLabel = U.tv("Reason", 13.5f, U.TEXT, 800);
        reasonLabel.setPadding(0, U.dp(14), 0, 0);
        col.addView(reasonLabel);
        col.addView(choice(purposes, 0, new Pick() {
            @Override public void on(int i) { sel[2] = purposes[i]; }
        }), U.m(U.lpw(), 0, 8, 0, 0));

        col.addView(U.waBtn(D.t("bookSend"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is closed before the request is saved and WhatsApp opens.
                activity.closeSheet();
                String msg = "Hi Acme Tech, I want to visit the shop.\n"
                        + "\u2022 Day: " + sel[0] + "\n"
                        + "\u2022 Time: " + sel[1] + "\n"
                        + "\u2022 For: " + sel[2];
                // The saved request uses type "Visit" and a one-line day, time and reason summary.
                D.addRequest("Visit", "Day: " + sel[0] + " \u00b7 " + sel[1] + " \u00b7 " + sel[2]);
                activity.wa(msg);
            }
        }), U.m(U.lpw(), 0, 18, 0, 0));

        activity.sheet(D.t("book"), col);
    }

    public static void search(final MainActivity activity) {
        // Search page: each text change runs run, which rebuilds the result list from the
        // categories, items, services, guides and tools in the content.
        LinearLayout col = body();
        final EditText q = input(activity, "Search products, repairs, CCTV\u2026", InputType.TYPE_CLASS_TEXT);
        col.addView(q);
        final LinearLayout results = U.col();
        add(col, results, 12);
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                results.removeAllViews();
                // Matching is a case-insensitive substring test on the trimmed query.
                String needle = q.getText().toString().trim().toLowerCase(Locale.ROOT);
                // Queries shorter than two characters show popular chips instead of results.
                if (needle.length() < 2) {
                    results.addView(U.tv("Popular", 13, U.MUTED, 800));
                    String[] hot = {"charger", "cctv", "repair", "earbuds", "laptop", "AMC"};
                    FlowLayout fl = new FlowLayout(U.ctx, U.dp(8));
                    for (final String h : hot) {
                        View c = U.chip(h, false);
                        c.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Setting the text fires the text watcher, which runs the search
                                // for that word.
                                q.setText(h);
                                q.setSelection(h.length());
                            }
                        });
                        fl.addView(c);
                    }
                    results.addView(fl, U.m(U.lpw(), 0, 8, 0, 0));
                    return;
                }
                int count = 0;
                JSONArray cats = D.arr("cats");
                for (int i = 0; i < cats.length(); i++) {
                    final JSONObject c = cats.optJSONObject(i);
                    JSONArray items = c.optJSONArray("items");
                    // A category matches on its localised name and subtitle joined with no space
                    // between them; its items are still checked whether it matched or not.
                    if ((D.loc(c.opt("name")) + c.optString("sub")).toLowerCase().contains(needle)) {
                        results.addView(hit(c.optString("icon"), D.loc(c.opt("name")), "Category",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        category(activity, c);
                                    }
                                }));
                        count++;
                    }
                    for (int j = 0; j < items.length(); j++) {
                        final JSONArray it = items.optJSONArray(j);
                        // An item matches on its name and detail. Its hit opens the parent
                        // category page, with the category name as the subtitle.
                        if ((it.optString(0) + " " + it.optString(1)).toLowerCase().contains(needle)) {
                            results.addView(hit(c.optString("icon"), it.optString(0), D.loc(c.opt("name")),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            category(activity, c);
                                        }
                                    }));
                            count++;
                        }
                    }
                }
                JSONArray svcs = D.arr("services");
                for (int i = 0; i < svcs.length(); i++) {
                    final JSONObject s = svcs.optJSONObject(i);
                    if ((s.optString("title") + s.optString("sub") + s.optString("lead"))
                            .toLowerCase().contains(needle)) {
                        results.addView(hit(s.optString("icon"), s.optString("title"), "Service",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        service(activity, s);
                                    }
                                }));
                        count++;
                    }
                }
                JSONObject gds = D.obj("guides");
                Iterator<String> keys = gds.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    JSONObject g = gds.optJSONObject(key);
                    // A guide matches on its whole JSON text, so text in any of its fields, not
                    // only the title, can make it match.
                    if (g.toString().toLowerCase().contains(needle)) {
                        results.addView(hit(g.optString("icon"), g.optString("title"), "Guide",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        guide(activity, key);
                                    }
                                }));
                        count++;
                    }
                }
                JSONArray tools = D.arr("tools");
                for (int i = 0; i < tools.length(); i++) {
                    final JSONArray t = tools.optJSONArray(i);
                    // A tool matches only on its label at index 2. Tapping the hit runs tool()
                    // with its key, the same as the tools grid.
                    if (t.optString(2).toLowerCase().contains(needle)) {
                        results.addView(hit(t.optString(1), t.optString(2), "Tool",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tool(activity, t.optString(0));
                                    }
                                }));
                        count++;
                    }
                }
                // An "ask the AI" row is always added after the matches and is not counted.
                // Tapping it closes all pages, switches to the AI tab and sends the query.
                final String ask = q.getText().toString().trim();
                results.addView(hit("i-spark", "Ask Acme AI: \u201c" + ask + "\u201d",
                        "Get an instant answer", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.closeAllPages();
                                activity.showTab(MainActivity.TAB_AI);
                                activity.ai.ask(ask);
                            }
                        }));
                // The no-match note appears only when none of the content lists matched.
                if (count == 0) {
                    TextView none = U.tv("No direct match. Ask Acme AI or message us.", 13.5f, U.MUTED, 500);
                    none.setPadding(0, U.dp(10), 0, 0);
                    results.addView(none);
                }
            }
        };
        q.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { run.run(); }
        });
        run.run();
        activity.push("Search", col);
        /* let the page settle first, then focus the field and pop the keyboard */
        q.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus and the soft keyboard are requested 380 ms after the push, once the page
                // has settled.
                q.requestFocus();
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(q, 0);
            }
        }, 380);
    }

    public static View hit(String icon, String title, String sub, View.OnClickListener on) {
        // A search hit row: badge, one-line title, subtitle and arrow, with a ripple that runs the
        // given listener.
        LinearLayout row = U.row();
        row.setBackground(U.ripple(U.round(U.SURF, 14, U.LINE), 14));
        row.setPadding(U.dp(12), U.dp(10), U.dp(12), U.dp(10));
        row.addView(U.badge(icon, U.BRAND, 36));
        LinearLayout txt = U.col();
        txt.setPadding(U.dp(12), 0, 0, 0);
        txt.addView(U.one(U.tv(title, 14, U.TEXT, 700)));
        txt.addView(U.tv(sub, 12, U.MUTED, 500));
        row.addView(txt, U.wt(1));
        row.addView(U.ico("i-right", 16, U.FAINT));
        U.tap(row, on);
        // The row is wrapped in a column with 8dp of bottom padding so stacked hits have gaps.
        LinearLayout wrap = U.col();
        wrap.addView(row);
        wrap.setPadding(0, 0, 0, U.dp(8));
        return wrap;
    }

    /* eye drawn by code — an almond with a pupil, plus a diagonal only
     * while open is set (the classic open / closed eye) */
    public static final class EyeIcon extends Drawable {
        /**
         * open adds the diagonal stroke. The eye touch handler sets it to true while the text is
         * shown.
         */
        boolean open = false;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int size;
        public EyeIcon(int size, int color) {
            this.size = size;
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width scales with the icon, one eleventh of its size. A 66px icon draws
            // 6px lines.
            paint.setStrokeWidth(size / 11f);
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The bounds start at the full size square; callers such as
            // setCompoundDrawablesRelative can change them later.
            setBounds(0, 0, size, size);
        }
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            // The almond runs between points 6% in from each side at the vertical centre. Two
            // quadratic curves bend toward control points 62% of the height above and below.
            Path almond = new Path();
            almond.moveTo(b.left + w * 0.06f, cy);
            almond.quadTo(cx, cy - h * 0.62f, b.right - w * 0.06f, cy);
            almond.quadTo(cx, cy + h * 0.62f, b.left + w * 0.06f, cy);
            c.drawPath(almond, paint);
            // The pupil is a stroked circle with a radius of 14% of the width, centred in the
            // bounds.
            c.drawCircle(cx, cy, w * 0.14f, paint);
            // The diagonal goes from the lower-left to the upper-right, each end inset 16% of the
            // size.
            if (open) c.drawLine(b.left + w * 0.16f, b.bottom - h * 0.16f,
                    b.right - w * 0.16f, b.top + h * 0.16f, paint);
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        /**
         * Translucent is reported because the eye is strokes on a clear background, so views
         * behind it show through.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }


}
