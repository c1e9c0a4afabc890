package in.valberen.app;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the app's screens. Each method fills a body layout and either pushes it as a page or
 * returns it as a tab.
 */
final class Screens {
    /**
     * Callback for a segment choice, given the chosen index.
     */
    public interface Pick { void on(int i); }

    /* ===================== CATEGORY ===================== */

    public static void category(MainActivity a, JSONObject c) {
        LinearLayout b = body();
        ImageView hero = U.img(U.imgName(c.optString("img")), 20);
        b.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, U.dp(170)));
        add(b, stage3d(a, c.optString("id"), 200, null), 12);

        TextView lead = U.p(c.optString("lead"));
        // U.TS scales the base size by the user's text size setting.
        lead.setTextSize(U.TS * 15);
        lead.setPadding(0, U.dp(14), 0, U.dp(6));
        b.addView(lead);

        JSONArray items = c.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONArray it = items.optJSONArray(i);
            // Favourite keys combine the category id with the item's position, for example "c:2"
            // for the third item of category "c". Reordering the items moves a saved star to a
            // different product.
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
            ImageView star = U.ico("i-star", 22,
                D.isFav(id) ? U.c("#f5a623") : U.LINE);
            star.setPadding(U.dp(2), U.dp(2), U.dp(2), U.dp(2));
            star.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
                // The star's new state is read back from D after the toggle rather than flipped
                // locally, so the icon and the toast follow what was stored.
                D.toggleFav(id, it.optString(0), D.loc(c.opt("name")));
                boolean on = D.isFav(id);
                star.setImageDrawable(U.icon("i-star", on ? U.c("#f5a623") : U.LINE));
                // the star pops back in after each tap
                star.setScaleX(0.4f); star.setScaleY(0.4f);
                // The later setInterpolator call replaces U.AD. The overshoot of 3 carries the
                // star past full size before it settles at 1.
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
            // 52dp lines the button up with the text column: the 40dp badge plus the 12dp left
            // padding of txt.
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
        LinearLayout b = body();
        JSONArray favs = D.list("favs");
        // The empty placeholder is decided once, when the page is built.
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
                // This item is already in favs, so the toggle removes it. The title and subtitle
                // are left empty because nothing is being added.
                D.toggleFav(f.optString("id"), "", "");
                // slide the removed card away, then take it out of the list
                card.animate().setStartDelay(0).setInterpolator(U.AD)
                    .alpha(0f).translationX(U.dp(80)).setDuration(250)
                    .withEndAction(new Runnable() { public void run() { b.removeView(card); } }).start();
            }});
            row.addView(del);
            card.addView(row);
            TextView ask = U.tv(D.t("askAvail") + " \u2192", 13, U.WA, 800);
            ask.setPadding(U.dp(50), U.dp(8), 0, 0);
            ask.setOnClickListener(new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
                a.wa("Hi Shree Infotech, is " + f.optString("t") + " available?");
            }});
            card.addView(ask);
            add(b, card, 10);
        }
        a.push("Saved items", b);
    }

    /**
     * Centred placeholder with an orbiting icon, a title and a short line of text. It is used when
     * a list has nothing to show.
     */
    public static View empty(String icon, String title, String sub) {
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
        // A 46dp logo centred in a 66dp white circle leaves a 10dp ring on every side.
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
        // A missing array leaves the section header and an empty card in place. The first row gets
        // no top margin, and each later row gets 14dp.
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
                card.addView(pr, U.m(U.lpw(), 50, 8, 0, 0));
            }
            card.addView(U.ghost("Ask Shree AI about this", "i-spark", new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
                // The tab is switched before the question is sent to a.ai.
                a.showTab(5);
                a.ai.ask("Tell me about your " + D.loc(sv.opt("title")) + " service");
            }}), U.m(U.lpw(), 0, 12, 0, 0));
            // The first card sits directly under its section header, so it gets no extra gap.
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
        // Unlike the other sections, this header is left out entirely when there is no "serve"
        // data.
        if (serve != null) {
            b.addView(U.section("Who we serve", null, null));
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
        // An empty lastCheck means no check has been stored yet, so a hint is shown instead of a
        // time.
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
            // The status is reset before the check starts. The result comes back through
            // updStatus.
            st.setText("Checking for updates…");
            st.setTextColor(U.MUTED);
            a.checkUpdate(true);
        }}), U.m(U.lpw(), 0, 12, 0, 0));
        b.addView(ver);

        /* file access switch */
        LinearLayout fileBox = U.card();
        fileBox.setPadding(U.dp(12), U.dp(8), U.dp(12), U.dp(8));
        fileBox.addView(Gfx.toggle(a, "i-folder", U.BLUE, "File access",
            "Let Shree AI attach your files and open the file manager to save the files it makes. " +
            "Turn off when you don't need it.", LocalFiles.on(), new Gfx.OnToggle() { public void on(boolean v) {
                // The new state is stored before the AI is told about it. Permission is requested
                // only when turning on and not yet granted. a.ai may not exist yet, hence the null
                // check.
                LocalFiles.set(v);
                if (a.ai != null) a.ai.onStorageChanged();
                if (v && !LocalFiles.granted(a)) a.files.request(null);
                a.toast(v ? "File access is on" : "File access is off. Shree AI can't open or save files now.");
        }}));
        // The shortcut to the app's system settings is offered only when LocalFiles.SAF is false.
        // If the intent cannot be started, the toast gives the path by hand.
        if (!LocalFiles.SAF) fileBox.addView(U.ghost("Manage in Android settings", "i-gear",
            new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            try {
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
                // The choice is saved even without a screen lock. The user is only warned.
                if (v && !a.deviceSecure()) a.toast("Set a screen lock in Android Settings first");
                D.P.edit().putBoolean("lockAi", v).apply();
                a.aiUnlocked = true;                       // the current session stays unlocked
                a.toast(v ? "Shree AI is locked when you leave the app" : "Shree AI lock is off");
        }}));
        priv.addView(Gfx.toggle(a, "i-shield", U.OK, "Privacy screen",
            "Hide the app in screenshots and the recent-apps view",
            D.P.getBoolean("secure", false), new Gfx.OnToggle() { public void on(boolean v) {
                D.P.edit().putBoolean("secure", v).apply();
                android.view.Window w = a.getWindow();
                // The flag is applied to the current window straight away, so the saved choice
                // takes effect without a restart.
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
        // The segment index maps to the stored day count. 0 means chats are never removed by age.
        final int[] keepDays = {0, 7, 30, 90};
        int now0 = D.P.getInt("chatKeep", 0), sel0 = 0;
        // If the stored day count is not one of the four choices, sel0 stays 0 and "Never" is
        // shown. For example, a stored 30 selects index 2.
        for (int k = 0; k < keepDays.length; k++) if (keepDays[k] == now0) sel0 = k;
        ret.addView(segment(new String[]{"Never", "7 days", "30 days", "90 days"}, sel0,
            new Pick() { public void on(int n) {
                D.P.edit().putInt("chatKeep", keepDays[n]).apply();
                // Pruning runs at once, so the new limit applies now and not only at the next
                // cleanup.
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
        int now = D.P.getInt("textSize", 1);
        ts.addView(segment(new String[]{"Small", "Medium", "Large"}, now, new Pick() { public void on(int n) {
            D.P.edit().putInt("textSize", n).apply();
            U.textSize(n);
            // The text size index is stored as given, so 0, 1 and 2 must stay in the same order as
            // the labels. The app is rebuilt after a short delay and settings is opened again, so
            // the user stays on this page.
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
        ln.addView(segment(new String[]{"English", "\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0", "\u0939\u093f\u0928\u094d\u0926\u0940"},
            Arrays.asList(langs).indexOf(D.lang), new Pick() { public void on(int i) {
                // The language is changed in memory for the rebuild and also saved, so it holds
                // after a restart.
                D.lang = langs[i];
                D.P.edit().putString("lang", langs[i]).apply();
                a.ui.postDelayed(new Runnable() { public void run() { a.rebuild(); settings(a); } }, 220);
        }}), U.m(U.lpw(), 0, 12, 0, 0));
        add(b, ln, 12);

        /* data */
        LinearLayout data = U.card();
        data.setPadding(U.dp(4), U.dp(4), U.dp(4), U.dp(4));
        data.addView(listItem("i-trash", D.t("clear"), new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            a.dialog("i-trash", U.RED, D.t("clear"), D.t("clearSub"),
                "Delete", new Runnable() { public void run() { a.ai.clearAll(); a.toast("Chats deleted"); } }, "Cancel");
        }}));
        data.addView(listItem("i-copy", "Clear my requests", new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            // Requests are cleared at once by saving an empty list. There is no confirmation,
            // unlike deleting chats.
            D.saveList("reqs", new JSONArray());
            a.toast("Requests cleared");
        }}));
        data.addView(listItem("i-spark", "Show intro again", new android.view.View.OnClickListener() { public void onClick(android.view.View x) {
            // All open pages are closed first, so the intro does not open on top of them.
            a.closeAllPages();
            a.onboarding();
        }}));
        // Both titles are read from the "legal" data, which must hold privacy and terms objects.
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
            // The pre-increment gives the first bullet 1, so the rows enter one after another.
            U.enter(br, ++bn);
        }
        add(b, sec, 12);

        a.push("Update & settings", b);
    }

}
