package in.valberen.app;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/* Screens — browse, trust and AI sections. */
final class Screens {

    /** "Today" card — live open/closed pill + a daylight progress bar. */
    public static View todayCard(MainActivity a) {
        LinearLayout c = U.card();
        // The span assumes close is later than open on the same day. With the defaults 8 and 22 it
        // is 840 minutes, and at 15:00 nowMin is 900 - 480 = 420, so frac is 0.5.
        int[] n = nowIST(); int openH = D.shop.optInt("open", 8), closeH = D.shop.optInt("close", 22);
        boolean open = isOpen();
        float totalMin = (closeH - openH) * 60f;
        float nowMin = n[0] * 60f + n[1] - openH * 60f;
        // The result is clamped to 0..1, so before opening and after closing the bar is pinned to
        // an end instead of going past it.
        float frac = Math.max(0f, Math.min(1f, nowMin / totalMin));

        LinearLayout head = U.row();
        head.addView(U.badge("i-clock", open ? U.OK : U.RED, 40));
        LinearLayout txt = U.col(); txt.setPadding(U.dp(12), 0, 0, 0);
        txt.addView(U.tv("Today", 12.5f, U.MUTED, 700));
        String hdline;
        // This counts down from the closing hour alone. 95 minutes gives "1 h 35 min", 45 gives
        // "45 min", and 120 gives "2 h " before trim() drops the trailing space.
        if (open) { int minsLeft = (int)(closeH*60 - (n[0]*60+n[1])); hdline = D.t("open")+" \u00b7 closes in "+(minsLeft>=60? (minsLeft/60)+" h "+(minsLeft%60>0? minsLeft%60+" min":"") : minsLeft%60+" min").trim(); }
        else hdline = D.t("closed")+" \u00b7 "+D.t("opensAt");
        JSONObject today = Hours.now();
        // When Hours.now() returns an entry, its line replaces the computed headline. hdline is
        // shown only when that call returns null.
        String special = today != null ? Hours.line(today) : hdline;
        txt.addView(U.tv(special,15.5f,U.TEXT,800));
        head.addView(txt, U.wt(1));
        head.addView(U.pill(open ? D.t("open") : D.t("closed"), open ? U.OK : U.RED));
        c.addView(head);

        // When closed, the bar is empty if a Hours entry exists or the time is before opening, and
        // full otherwise, meaning after closing.
        Fx.DayBar bar = new Fx.DayBar(a, open ? frac : (today != null || n[0]*60+n[1] < openH*60 ? 0 : 1), open);
        c.addView(bar, U.m(U.lpw(), 0, 14, 0, 0));
        LinearLayout scale = U.row();
        // These labels are fixed text and ignore openH and closeH. They only line up with the
        // defaults 8 and 22, and 3 PM is their midpoint: (8 + 22) / 2 = 15.
        scale.addView(U.tv("8 AM",11.5f,U.FAINT,600), U.wt(1));
        scale.addView(U.tv("3 PM",11.5f,U.FAINT,600), U.wt(1));
        TextView tEnd = U.tv("10 PM",11.5f,U.FAINT,600); tEnd.setGravity(Gravity.END);
        scale.addView(tEnd, U.wt(1));
        c.addView(scale);
        return c;
    }

    /** Grid of all tools, four to a row. */
    public static View toolsGrid(MainActivity a) {
        JSONArray tools = D.arr("tools");
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < tools.length(); i++) {
            // Each tool entry is read as [key, icon, label, colour]. The label wraps to at most
            // two lines.
            JSONArray tl = tools.optJSONArray(i);
            LinearLayout cell = U.col();
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setBackground(U.ripple(U.round(U.SURF, 18, U.LINE), 18));
            cell.setPadding(U.dp(4), U.dp(12), U.dp(4), U.dp(10));
            cell.addView(U.badge(tl.optString(1), U.c(tl.optString(3)), 42));
            TextView lbl = U.tv(tl.optString(2), 11.5f, U.TEXT, 700);
            lbl.setGravity(Gravity.CENTER); lbl.setMaxLines(2); lbl.setPadding(0, U.dp(7), 0, 0);
            cell.addView(lbl, U.lpw());
            // The key is copied to a final local so the click listener can capture it.
            final String key = tl.optString(0);
            U.tap(cell, new View.OnClickListener() { public void onClick(View v) { tool(a, key); } });
            cells.add(cell);
            U.enter(cell, i);
        }
        return U.grid(4, cells.toArray(new View[0]), 8);
    }

    /**
     * Unknown keys do nothing. The three request keys share one wizard, which receives the key to
     * tell them apart.
     */
    public static void tool(MainActivity a, String key) {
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
        // The "shree" accent uses a fixed gradient. Any other accent derives both stops from
        // U.BRAND, and the second stop is first mixed 28% toward white.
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
        // Falls back to the "en" list when the current language has none. The "starters" object
        // itself must be present.
        JSONArray starters = D.C.optJSONObject("starters").optJSONArray(D.lang);
        if (starters == null) starters = D.C.optJSONObject("starters").optJSONArray("en");
        // Shows at most four chips. The prompt text is index 1 of each starter entry.
        for (int i = 0; i < Math.min(4, starters.length()); i++) {
            final String pr = starters.optJSONArray(i).optString(1);
            TextView ch = U.tv(pr, 12.5f, Color.WHITE, 700);
            ch.setBackground(U.round(0x33FFFFFF, 99));
            ch.setPadding(U.dp(12), U.dp(8), U.dp(12), U.dp(8));
            // A chip tap switches to tab 5 and then asks the prompt. A tap elsewhere on the card,
            // set below, only switches tabs.
            U.tap(ch, new View.OnClickListener() { public void onClick(View v) { a.showTab(5); a.ai.ask(pr); }});
            chips.addView(ch, U.m(U.lp(-2, -2), 0, 0, 8, 0));
        }
        c.addView(U.hs(chips));
        U.tap(c, new View.OnClickListener() { public void onClick(View v) { a.showTab(5); } });
        return c;
    }

    /** Stats row — big numbers that count up. */
    public static View statsRow() {
        JSONArray st = D.arr("stats");
        View[] cells = new View[st.length()];
        for (int i = 0; i < st.length(); i++) {
            JSONArray s = st.optJSONArray(i);
            LinearLayout c = U.card();
            c.setGravity(Gravity.CENTER_HORIZONTAL);
            c.setPadding(U.dp(6), U.dp(14), U.dp(6), U.dp(12));
            // Counters start at "0" and alternate brand and blue colours by column.
            TextView num = U.tv("0", 22, i % 2 == 0 ? U.BRAND : U.BLUE, 800);
            num.setGravity(Gravity.CENTER);
            c.addView(num, U.lpw());
            TextView slbl = U.tv(s.optString(2), 11, U.MUTED, 600);
            slbl.setGravity(Gravity.CENTER); slbl.setMaxLines(2);
            c.addView(slbl, U.lpw());
            // Each entry is read as [value, int argument, label]. The last argument grows by 120
            // per cell: 300, 420, 540, 660.
            U.countUp(num, s.optDouble(0), s.optInt(1), "", 300 + i * 120);
            cells[i] = c;
        }
        return U.grid(4, cells, 8);
    }

    /** Category slider — image cards, swipe horizontally. */
    public static View catRow(MainActivity a) {
        LinearLayout h = U.row();
        JSONArray cats = D.arr("cats");
        for (int i = 0; i < cats.length(); i++) {
            final JSONObject cat = cats.optJSONObject(i);
            LinearLayout c = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { Screens.category(a, cat); }});
            c.setPadding(0, 0, 0, U.dp(12));
            View img = U.img(U.imgName(cat.optString("img")), 0);
            c.addView(img, new LinearLayout.LayoutParams(-1, U.dp(96)));
            U.clip(c, 18);
            LinearLayout t = U.col(); t.setPadding(U.dp(12), U.dp(10), U.dp(12), 0);
            t.addView(U.one(U.tv(D.loc(cat.opt("name")), 14.5f, U.TEXT, 800)));
            TextView sub = U.tv(cat.optString("sub"), 12, U.MUTED, 500);
            sub.setMaxLines(2);
            t.addView(sub);
            c.addView(t);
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
            final JSONObject sv = svx.optJSONObject(i);
            int col = U.c(sv.optString("c"));
            LinearLayout c = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { a.wa(sv.optString("wa")); }});
            // ORing 0xFF000000 sets the alpha byte to fully opaque, so the end stop is always
            // drawn opaque whatever U.alpha returns.
            View bar = new View(a); bar.setBackground(U.grad(col, U.alpha(col,.5f)|0xFF000000, 99));
            c.addView(bar, U.lp(U.dp(40), U.dp(5)));
            TextView title = U.tv(sv.optString("t"), 15, U.TEXT, 800);
            title.setPadding(0, U.dp(12), 0, U.dp(8));
            c.addView(title);
            // Every service entry must carry a "d" array of bullet lines.
            JSONArray det = sv.optJSONArray("d");
            for (int d = 0; d < det.length(); d++) {
                LinearLayout r = U.row(); r.setGravity(Gravity.TOP);
                View dot = new View(a); dot.setBackground(U.round(col, 99));
                r.addView(dot, U.m(U.lp(U.dp(6), U.dp(6)), 0, 7, 8, 0));
                r.addView(U.tv(det.optString(d), 12.5f, U.MUTED, 500), U.wt(1));
                c.addView(r, U.m(U.lpw(), 0, 0, 0, 5));
            }
            LinearLayout ask = U.row(); ask.setPadding(0, U.dp(8), 0, 0);
            ask.addView(U.ico("i-wa", 16, U.WA));
            ask.addView(U.tv(" Ask on WhatsApp", 12.5f, U.WA, 800));
            c.addView(ask);
            h.addView(c, U.m(U.lp(U.dp(230), -2), 0, 0, 10, 4));
        }
        return U.hs(h);
    }

    /** Device guides slider. */
    public static View guideRow(MainActivity a, JSONArray ids) {
        LinearLayout h = U.row();
        JSONObject gs = D.obj("guides");
        for (int i = 0; i < ids.length(); i++) {
            final String id = ids.optString(i);
            final JSONObject g = gs.optJSONObject(id);
            // Ids with no matching guide are skipped, so the row can hold fewer cards than ids.
            if (g == null) continue;
            LinearLayout c = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { Screens.guide(a, id); }});
            c.setPadding(0, 0, 0, U.dp(12));
            U.clip(c, 18);
            FrameLayout vis = new FrameLayout(a);
            vis.addView(U.img(U.imgName(g.optString("img")), 0), new FrameLayout.LayoutParams(-1, -1));
            View b = U.badge(g.optString("icon"), Color.WHITE, 34);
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
            // Each kit entry is read as [name, detail, colour]. Name and detail are also put into
            // the WhatsApp message text.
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
        final JSONArray gal = D.arr("gallery");
        for (int i = 0; i < gal.length(); i++) {
            final JSONArray p = gal.optJSONArray(i);
            FrameLayout c = new FrameLayout(a);
            U.clip(c, 18);
            c.addView(U.img(p.optString(0), 0), new FrameLayout.LayoutParams(-1, -1));
            View shade = new View(a);
            // The gradient runs from transparent to about two-thirds black over the bottom 60dp,
            // so the white caption stays readable on any photo.
            GradientDrawable gdvt = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ 0x00000000, 0xAA000000 });
            shade.setBackground(gdvt);
            c.addView(shade, new FrameLayout.LayoutParams(-1, U.dp(60), Gravity.BOTTOM));
            TextView cap = U.tv(p.optString(1), 12.5f, Color.WHITE, 700);
            cap.setPadding(U.dp(10), 0, U.dp(10), U.dp(9));
            c.addView(cap, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            // The loop index is copied to a final local for the listener. The whole array is
            // passed so the viewer can page through it.
            final int idx = i;
            U.tap(c, new View.OnClickListener() {
                public void onClick(View v) { Screens.viewer(a, gal, idx); }
            });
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
        // A one-element array lets the gesture callbacks and the show runnable share and change
        // the current index.
        final int[] idx = { start };
        final Runnable show = new Runnable() { public void run() {
            // gal must be non-empty. Every modulo below divides by its length.
            JSONArray p = gal.optJSONArray(idx[0]);
            big.setImageBitmap(U.bmp(p.optString(0)));
            cap.setText(p.optString(1) + "   " + (idx[0] + 1) + " / " + gal.length());
            // Alpha and scale are reset before each animation, so every page change replays the
            // fade-in from 94%.
            big.setAlpha(0f); big.setScaleX(.94f); big.setScaleY(.94f);
            big.animate().setStartDelay(0).setInterpolator(U.AD)
                .alpha(1f).scaleX(1f).scaleY(1f).setDuration(320).start();
        }};
        final GestureDetector gd = new GestureDetector(a, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown makes the touch listener claim the gesture. Without it,
            // later events never arrive, and taps and flings do nothing.
            @Override public boolean onDown(MotionEvent e) { return true; }
            // A tap always advances and wraps from the last image to the first.
            @Override public boolean onSingleTapUp(MotionEvent e) { idx[0] = (idx[0]+1) % gal.length(); show.run(); return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A left fling (vx < 0) goes forward and a right fling goes back. Adding the
                // length keeps the result non-negative, e.g. index 0 with 5 images gives (0 - 1 +
                // 5) % 5 = 4.
                idx[0] = (idx[0] + (vx < 0 ? 1 : -1) + gal.length()) % gal.length(); show.run(); return true; }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) { return gd.onTouchEvent(e); }});
        // The first image is shown before the screen is pushed, so it opens already showing the
        // start image.
        show.run();
        a.push("Inside our shop", root);
    }

    /** Numbered timeline steps. */
    public static View steps(JSONArray st) {
        LinearLayout c = U.card();
        for (int i = 0; i < st.length(); i++) {
            JSONArray s = st.optJSONArray(i);
            LinearLayout r = U.row(); r.setGravity(Gravity.TOP);
            LinearLayout side = U.col(); side.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView num = U.tv(String.valueOf(i + 1), 13, Color.WHITE, 800);
            num.setGravity(Gravity.CENTER); num.setBackground(U.round(U.BRAND, 99));
            side.addView(num, U.lp(U.dp(28), U.dp(28)));
            // The connector line is added under every number except the last.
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
        FlowLayout fl = new FlowLayout(U.ctx, U.dp(8));
        for (String s : items) fl.addView(U.chip(s, false));
        return fl;
    }

    /** Rating card with its own animated stars. */
    public static View ratingCard(MainActivity a) {
        LinearLayout c = U.card();
        LinearLayout r = U.row();
        // The score text and the five stars are fixed and not read from data.
        r.addView(U.tv("5.0", 40, U.TEXT, 800));
        LinearLayout col = U.col(); col.setPadding(U.dp(14), 0, 0, 0);
        LinearLayout stars = U.row();
        for (int s = 0; s < 5; s++) {
            View st = U.ico("i-star", 20, U.c("#f5a623"));
            stars.addView(st);
            st.setScaleX(0); st.setScaleY(0);
            // Later setters override the earlier ones, so each star actually uses an overshoot
            // with delays of 300, 390, 480, 570 and 660 ms.
            st.animate().setStartDelay(0).setInterpolator(U.AD)
                .scaleX(1).scaleY(1).setStartDelay(300 + s * 90).setDuration(380)
                .setInterpolator(new OvershootInterpolator(3)).start();
        }
        col.addView(stars);
        col.addView(U.tv(D.t("rated"), 13, U.MUTED, 600));
        r.addView(col, U.wt(1));
        c.addView(r);
        c.addView(U.ghost("Write a Google review", "i-star", new View.OnClickListener() {
            public void onClick(View v) { a.open(D.s("review")); }}),
            U.m(U.lpw(), 0, 14, 0, 0));
        return c;
    }

    public static View reviews(MainActivity a) {
        LinearLayout h = U.row(); h.setGravity(Gravity.TOP);
        JSONArray revs = D.arr("reviews");
        for (int i = 0; i < revs.length(); i++) {
            JSONArray rv = revs.optJSONArray(i);
            LinearLayout c = U.card();
            LinearLayout stars = U.row();
            for (int s = 0; s < 5; s++) stars.addView(U.ico("i-star", 14, U.c("#f5a623")));
            c.addView(stars);
            // Each review entry is read as [author, quote]. The quote is wrapped in curly
            // quotation marks.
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
            // Each FAQ entry gives index 0 and index 1 to accordion as its two texts.
            col.addView(accordion(f.optString(0), f.optString(1)),
                U.m(U.lpw(), 0, 0, 0, 8));
        }
        return col;
    }

}
