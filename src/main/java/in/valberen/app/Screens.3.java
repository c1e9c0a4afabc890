package in.valberen.app;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class Screens {

    /* ---------------- accordion ---------------- */

    /** Collapsible card: tapping the header shows or hides the body text and turns the arrow. */
    public static View accordion(String title, String text) {
        LinearLayout box = U.col();
        box.setBackground(U.round(U.SURF, 16, U.LINE));
        // The layout transition animates the box resizing when the body is shown or hidden.
        box.setLayoutTransition(new LayoutTransition());
        LinearLayout head = U.row();
        head.setPadding(U.dp(14), U.dp(14), U.dp(12), U.dp(14));
        head.addView(U.tv(title, 14, U.TEXT, 700), U.wt(1));
        final ImageView arr = U.ico("i-right", 18, U.FAINT);
        // The starting rotation of 90 has to match the body starting as GONE. Otherwise the first
        // tap turns the arrow the wrong way.
        arr.setRotation(90);
        head.addView(arr);
        final TextView body = U.tv(text, 13.5f, U.MUTED, 500);
        body.setPadding(U.dp(14), 0, U.dp(14), U.dp(14));
        body.setVisibility(View.GONE);
        box.addView(head);
        box.addView(body);
        head.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Open or closed is read from the body's current visibility, so no separate state
                // is kept. The arrow sits at 90 degrees when closed and 270 when open.
                boolean open = body.getVisibility() != View.VISIBLE;
                body.setVisibility(open ? View.VISIBLE : View.GONE);
                // The start delay is reset to 0 because the arrow's animator is reused on every
                // tap.
                arr.animate().setStartDelay(0).setInterpolator(U.AD).rotation(open ? 270 : 90)
                        .setDuration(250).start();
            }
        });
        return box;
    }

    /* ---------------- services ---------------- */

    public static View services(final MainActivity a) {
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
        U.tap(plan, new View.OnClickListener() {
            public void onClick(View v) { planner(a); }
        });
        b.addView(plan, U.m(U.lpw(), 0, 6, 0, 0));

        /* Services list */
        b.addView(U.section(D.t("ourServices"), null, null));
        JSONArray svc = D.arr("services");
        for (int i = 0; i < svc.length(); i++) {
            // Each services entry is expected to be a JSON object. It is final so the click
            // listener can open this row's own service.
            final JSONObject s = svc.optJSONObject(i);
            LinearLayout row = U.tapCard(new View.OnClickListener() {
                public void onClick(View v) { service(a, s); }
            });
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
            // Rows after the first get a 10 top gap, so the list starts flush under its section
            // title.
            add(b, row, i == 0 ? 0 : 10);
            U.enter(row, i);
        }

        /* Smart tools */
        b.addView(U.section("Smart tools", null, null));
        b.addView(toolsGrid(a));

        /* Guides */
        b.addView(U.section("Guides", null, null));
        JSONArray ids = D.arr("svcGuides");
        JSONObject gj = D.obj("guides");
        for (int i = 0; i < ids.length(); i++) {
            final String id = ids.optString(i);
            // Every id listed in svcGuides is expected to have a matching object in guides,
            // because its icon, title and sub are read here.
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
        // This empty 10-wide view is the gap between the two buttons, which share the rest of the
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
        // The subtitle is optional: passing null shows only the heading.
        if (sub != null) b.addView(U.tv(sub, 13.5f, U.MUTED, 500));
        return b;
    }

    /**
     * This builds the detail page for one service object and pushes it under the service's title.
     * The quote message names the service.
     */
    public static void service(final MainActivity a, final JSONObject s) {
        LinearLayout b = body();
        b.addView(U.img(U.imgName(s.optString("img")), 20), new LinearLayout.LayoutParams(-1, U.dp(180)));
        String mode = "services";
        String sid = s.optString("id");
        // The 3D stage mode is picked from the service id. "install" and "amc" use cctv, "network"
        // uses computer, and every other id, including a missing one, uses services.
        if ("install".equals(sid) || "amc".equals(sid)) mode = "cctv";
        else if ("network".equals(sid)) mode = "computer";
        add(b, stage3d(a, mode, 190, null), 12);
        TextView h = U.h(s.optString("title"), 22);
        h.setPadding(0, U.dp(16), 0, U.dp(6));
        b.addView(h);
        b.addView(U.p(s.optString("lead")));
        LinearLayout pts = U.card();
        // The service object must carry a points array. Each point becomes one check-marked row,
        // with a 12 top margin on every row after the first.
        JSONArray points = s.optJSONArray("points");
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

    /**
     * This builds a guide page from its id: an image header with the title over it, a lead, then
     * the guide's blocks in order.
     */
    public static void guide(final MainActivity a, String id) {
        JSONObject g = D.obj("guides").optJSONObject(id);
        // For an id with no entry in guides, nothing is built or pushed and the tap does nothing.
        if (g == null) return;
        LinearLayout b = body();
        FrameLayout head = new FrameLayout(a);
        U.clip(head, 20);
        head.addView(U.img(U.imgName(g.optString("img")), 0), new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(a);
        // The gradient runs from nearly clear at the top to dark at the bottom, so the white title
        // and subtitle placed at the bottom stay readable over any image.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x11000000, 0xCC000000}));
        head.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout hcol = U.col();
        hcol.setPadding(U.dp(16), 0, U.dp(16), U.dp(14));
        hcol.addView(U.tv(g.optString("title"), 22, Color.WHITE, 800));
        hcol.addView(U.tv(g.optString("sub"), 13, 0xDDFFFFFF, 500));
        // The title column is pinned to the bottom of the header, over the darkest part of the
        // shade.
        head.addView(hcol, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        b.addView(head, new LinearLayout.LayoutParams(-1, U.dp(190)));
        TextView lead = U.p(g.optString("lead"));
        lead.setTextSize(U.TS * 15);
        lead.setPadding(0, U.dp(14), 0, 0);
        b.addView(lead);
        JSONArray blocks = g.optJSONArray("blocks");
        for (int i = 0; i < blocks.length(); i++) {
            block(a, b, blocks.optJSONArray(i));
        }
        add(b, U.waBtn("Ask on WhatsApp", new View.OnClickListener() {
            public void onClick(View v) { a.wa("Hi Example Co, I have a question."); }
        }), 22);
        a.push(g.optString("title"), b);
    }

    /**
     * Each block is a JSON array whose first element names its type, and the remaining slots
     * depend on that type. "chips" is [type, strings]. "items" is [type, title, icon, [[title,
     * sub], ...]]. "table" is [type, title, heads, rows]. "steps", "tips" and "faq" are [type,
     * title, list]. "note" is [type, text]. "calc" and "stats" carry nothing after the type. An
     * unknown type adds no view.
     */
    public static void block(MainActivity a, LinearLayout b, JSONArray arr) {
        String type = arr.optString(0);
        if (type.equals("chips")) {
            add(b, chips(D.strings(arr.optJSONArray(1))), 14);
        } else if (type.equals("items")) {
            b.addView(U.section(arr.optString(1), null, null));
            JSONArray items = arr.optJSONArray(3);
            LinearLayout card = U.card();
            for (int i = 0; i < items.length(); i++) {
                JSONArray it = items.optJSONArray(i);
                // Every row in an items block uses the same icon from slot 2, and only the colour
                // alternates by position.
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
        // The header decides the column count. A row with fewer cells shows empty text in the
        // missing columns, and cells beyond the header count are never shown.
        int cols = heads.length();
        LinearLayout head = U.row();
        head.setBackgroundColor(U.SURF2);
        head.setPadding(U.dp(12), U.dp(10), U.dp(12), U.dp(10));
        head.setGravity(Gravity.TOP);
        for (int i = 0; i < cols; i++) {
            TextView cell = U.tv(heads.optString(i), 12, U.MUTED, 800);
            // The first column gets weight 1.15 and the others 1. With three columns, the first
            // takes 1.15 / 3.15, about 36.5% of the width, and each other column takes about
            // 31.7%.
            head.addView(cell, new LinearLayout.LayoutParams(0, -2, i == 0 ? 1.15f : 1));
        }
        card.addView(head);
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.optJSONArray(r);
            // Dividers go only between rows. The first row sits directly under the tinted header.
            if (r > 0) {
                View div = new View(U.ctx);
                div.setBackgroundColor(U.LINE);
                // The divider height is kept at a minimum of 1 pixel, so it still shows when the
                // computed height comes out as 0.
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
        LinearLayout b = body();
        b.addView(tabTitle(D.t("shop"), D.t("priceNote")));

        b.addView(Store.block(a), U.lpw());

        b.addView(U.section("Shop by category", null, null));
        JSONArray cats = D.arr("cats");
        // The array is sized to the category count, and every slot is filled in the loop before
        // the grid is built.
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
        // Categories are laid out in two columns.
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
}
