package in.valberen.app;

import android.app.Dialog;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The staff admin panel: sign-in with the site's bot check, the session and its rights, the menu
 * from {@link MenuData}, the lock, and the calls to the shop's admin API that {@link Rep} builds its
 * reports on. Pages use W's chrome and are pushed on MainActivity's stack.
 */
final class Adm {
    static MainActivity a;
    /** While true the lock cover is up and MainActivity ignores Back. */
    static boolean locked;
    /** Session token, the signed-in user and their rights (right → op letters, 'v' view, 'a' add). */
    static String tok;
    static JSONObject me, rights;
    /** elapsedRealtime of the last touch, for the auto-lock. */
    static long last;
    /** Set once the theme or text size changed here, so closing rebuilds the app's own screens. */
    static boolean restyled;
    static View cover;
    /** How to rebuild each admin page on the stack after a theme or text-size change. */
    static final HashMap<View, Runnable> REDO = new HashMap<>();

    static final String[] DAYS = {"7", "30", "90", "365", "3660"};
    static final String[] DAY_LABELS = {"7 days", "30 days", "90 days", "1 year", "All"};

    interface Ok { void ok(JSONObject d) throws JSONException; }
    interface Pick { void pick(String s); }
    interface Err { void err(String message, int code); }
    interface Mk { File make(JSONObject d) throws IOException; }
    interface Run1 { void run(JSONObject d); }
    interface Sel { void set(String s); }

    /** A report page: load (set by the caller) fills box, and runs again when the period changes. */
    static final class ListPage {
        final String title;
        final View action;
        final boolean withDays;
        Runnable load;
        LinearLayout box;
        int days = 30;

        ListPage(String title, View action, boolean withDays) {
            this.title = title; this.action = action; this.withDays = withDays;
            show();
        }

        void show() {
            box = column();
            View period = withDays ? chipBar(DAYS, DAY_LABELS, String.valueOf(days), this::again) : null;
            page(title, box, action, period, false, false, () -> { show(); load.run(); });
        }

        void again(String s) { days = Integer.parseInt(s); load.run(); }
    }

    // ---- entry, sign-in and session -----------------------------------------

    static void open() {
        a = Store.act;
        W.init();
        if (tok == null) signIn(null, false); else goHome();
    }

    static void signIn(String why, boolean instant) {
        LinearLayout b = column();
        LinearLayout c = W.card();
        c.addView(W.h("Staff sign-in", 18));
        c.addView(W.p("Sign in with your admin username and password."), U.m(U.lpw(), 0, 4, 0, 0));
        EditText user = field(c, "Username", false), pass = field(c, "Password", true);
        TextView msg = status(c, why);
        c.addView(W.primary("Sign in", "i-lock", v -> {
            String u = Store.v(user), p = pass.getText().toString();
            if (u.isEmpty() || p.isEmpty()) { msg.setText("Enter your username and password."); return; }
            msg.setText("");
            botCheck(t -> call("admin/login", o("username", u, "password", p, "captcha", t),
                    Adm::start, (m, code) -> msg.setText(m)));
        }), U.m(U.lpw(), 0, 14, 0, 0));
        b.addView(c, U.lpw());
        page("Sign in", b, null, null, false, instant, () -> signIn(null, true));
    }

    /**
     * The site's bot check in a WebView dialog: its page calls turnstile(token) on the bridge,
     * which closes the dialog and hands the token to got once.
     */
    static void botCheck(Pick got) {
        Dialog d = new Dialog(a);
        WebView w = new WebView(a);
        w.getSettings().setJavaScriptEnabled(true);
        w.addJavascriptInterface(new Adm$2(new boolean[1], d, got), "AdmCheck");
        d.setContentView(w, new ViewGroup.LayoutParams(-1, U.dp(380)));
        w.loadUrl(Store.SITE + "/admin/check");
        d.show();
    }

    static void start(JSONObject d) {
        tok = d.optString("token");
        me = d.optJSONObject("user");
        rights = d.optJSONObject("rights");
        if (me == null) me = new JSONObject();
        if (rights == null) rights = new JSONObject();
        touch();
        goHome();
    }

    static boolean can(String right, char op) {
        return rights != null && rights.optString(right).indexOf(op) >= 0;
    }

    static void signOut() {
        if (tok != null) call("admin/logout", new JSONObject(), d -> { }, (m, code) -> { });
        out(null);
    }

    /** Ends the session here and goes back to sign-in, saying why when the server ended it. */
    static void out(String why) {
        tok = null; me = null; rights = null;
        unlock();
        signIn(why, drop(null));
    }

    static void closeAdmin() {
        // The app's own screens were drawn in the old theme or size; rebuilding redraws them.
        if (restyled) { restyled = false; a.rebuild(); return; }
        drop(null);
    }

    // ---- calls ----------------------------------------------------------------

    static void call(String path, JSONObject body, Ok ok) {
        call(path, body, ok, (m, code) -> a.toast(m));
    }

    /**
     * One round-trip to Store.API + path with the session: GET without a body, else POST of JSON.
     * Results come back on the UI thread; the server's {"error": …} goes to err, and a 401 means the
     * session is gone, so the panel goes back to sign-in.
     */
    static void call(String path, JSONObject body, Ok ok, Err err) {
        final MainActivity act = a;
        final String session = tok;
        Store.NET.execute(() -> {
            JSONObject d = null;
            int code = 0;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(Store.API + path).openConnection();
                c.setConnectTimeout(12000);
                c.setReadTimeout(20000);
                c.setUseCaches(false);
                c.setRequestProperty("X-Shree-App", "android");
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent", "ValbeRen-Android/" + D.VERSION);
                if (session != null) c.setRequestProperty("Authorization", "Bearer " + session);
                if (body != null) {
                    byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setFixedLengthStreamingMode(b.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(b); }
                }
                code = c.getResponseCode();
                InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                try { d = new JSONObject(is == null ? "" : new String(Store.read(is, 2_000_000), StandardCharsets.UTF_8)); }
                catch (JSONException notJson) { d = null; }
            } catch (Exception e) {
                code = 0;
            } finally {
                if (c != null) c.disconnect();
            }
            final JSONObject fd = d;
            final int fc = code;
            final String msg = fc == 0 ? "No internet connection. Please try again."
                    : fd != null && !fd.optString("error").isEmpty() ? fd.optString("error")
                    : "The admin service is unavailable right now. Please try again.";
            act.ui.post(() -> {
                if (fc == 401 && session != null) { if (session.equals(tok)) out(msg); return; }
                if (fc == 0 || fc >= 400 || fd == null) { err.err(msg, fc); return; }
                try { ok.ok(fd); } catch (JSONException e) { err.err("The reply could not be read.", fc); }
            });
        });
    }

    static JSONObject o(String... kv) {
        JSONObject j = new JSONObject();
        try { for (int i = 0; i + 1 < kv.length; i += 2) j.put(kv[i], kv[i + 1]); }
        catch (JSONException ignored) { }
        return j;
    }

    // ---- shell: pages, home and the menu --------------------------------------

    /**
     * Pushes an admin page in W's chrome (a menu only when signed in), without the slide when
     * instant; redo rebuilds it after a theme or text-size change.
     */
    static void page(String title, View content, View header, View extra, boolean home, boolean instant, Runnable redo) {
        LinearLayout p = W.page("Admin panel", title, content, header, extra, home,
                tok == null ? null : (Runnable) Adm::menu, Adm::goHome, a::goBack);
        REDO.keySet().retainAll(a.stack);
        REDO.put(p, redo);
        boolean was = a.instant;
        a.instant = was || instant;
        try { a.push(p); } finally { a.instant = was; }
    }

    /** Takes the admin pages on top of the stack off at once, down to keep; true if any went. */
    static boolean drop(View keep) {
        boolean any = false;
        while (!a.stack.isEmpty()) {
            View top = a.stack.get(a.stack.size() - 1);
            if (top == keep || !REDO.containsKey(top)) break;
            a.stack.remove(top);
            a.root.removeView(top);
            REDO.remove(top);
            any = true;
        }
        View below = a.stack.isEmpty() ? (View) a.stage.getParent() : a.stack.get(a.stack.size() - 1);
        below.animate().cancel();
        below.setTranslationX(0);
        below.setAlpha(1f);
        return any;
    }

    /** Rebuilds the admin page on top in the current theme and text size. */
    static void redraw() {
        View top = a.stack.isEmpty() ? null : a.stack.get(a.stack.size() - 1);
        Runnable r = REDO.remove(top);
        if (r == null) return;
        a.stack.remove(top);
        a.root.removeView(top);
        a.instant = true;
        try { r.run(); } finally { a.instant = false; }
    }

    /** The admin home: who is signed in, the menu, and the account's own actions. */
    static void goHome() {
        boolean was = drop(null);
        LinearLayout b = column();
        LinearLayout c = W.card();
        LinearLayout who = U.row();
        who.addView(W.avatar(me.optString("name")));
        LinearLayout t = U.col();
        t.addView(W.h(me.optString("name"), 18));
        t.addView(W.p(cap(me.optString("role")) + " · " + me.optString("username")));
        who.addView(t, U.m(U.wt(1), 12, 0, 0, 0));
        c.addView(who, U.lpw());
        c.addView(W.primary("Open the menu", "i-menu", v -> menu()), U.m(U.lpw(), 0, 14, 0, 0));
        b.addView(c, U.m(U.lpw(), 0, 0, 0, 4));
        b.addView(W.section("Account", null, null));
        b.addView(item("Change my password", null, null, null, 0, v -> myPassword()));
        if ("owner".equals(me.optString("role"))) {
            b.addView(item("Owner's name", me.optString("name"), null, null, 0, v -> ownerName()));
            b.addView(item("Owner's sign-in username", me.optString("username"), null, null, 0, v -> ownerUsername()));
        }
        b.addView(item("Auto lock time", lockMins() == 0 ? "Off" : lockMins() + " min", null, null, 0, v -> lockTime()));
        b.addView(item("Lock now", null, null, null, 0, v -> lock()));
        b.addView(item("Sign out", null, null, null, 0, v -> signOut()));
        b.addView(item("Close admin panel", null, null, null, 0, v -> closeAdmin()));
        page("Dashboard", b, null, null, true, was, Adm::goHome);
    }

    /** The drawer: MenuData's tree, keeping the leaves whose view the user has a right to. */
    static void menu() {
        JSONObject m;
        try { m = new JSONObject(MenuData.JSON); } catch (JSONException e) { return; }
        JSONObject need = m.optJSONObject("rights");
        LinkedHashMap<String, List<W.Entry>> groups = new LinkedHashMap<>();
        JSONArray menus = m.optJSONArray("menus");
        for (int i = 0; i < menus.length(); i++)
            groups.put(menus.optJSONObject(i).optString("c"), entries(menus.optJSONObject(i).optJSONArray("i"), need));
        View top = a.stack.isEmpty() ? null : a.stack.get(a.stack.size() - 1);
        List<W.Entry> foot = new ArrayList<>();
        foot.add(new W.Entry("Sign out", Adm::signOut, false));
        foot.add(new W.Entry("Close admin panel", Adm::closeAdmin, false));
        W.drawer(a, cap(me.optString("role")), me.optString("name"), top == null ? "" : String.valueOf(top.getTag()),
                groups, Collections.singletonList(new W.Entry("Dashboard", Adm::goHome, false)), foot);
    }

    static List<W.Entry> entries(JSONArray items, JSONObject need) {
        List<W.Entry> out = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue; // "-" separators
            if (it.has("s")) {
                List<W.Entry> kids = entries(it.optJSONArray("i"), need);
                if (kids.isEmpty()) continue;
                W.Entry e = new W.Entry(it.optString("s"), null, false);
                e.kids = kids;
                out.add(e);
                continue;
            }
            // A view with no rights listed (team, tasks, backup, tools) is open to every user.
            JSONArray rs = need == null ? null : need.optJSONArray(it.optString("v").replace("@", ""));
            boolean ok = rs == null;
            for (int j = 0; rs != null && j < rs.length(); j++) ok |= can(rs.optString(j), 'v');
            if (!ok) continue;
            String act = it.optString("a"), label = it.optString("l"), path = it.optString("p");
            out.add(new W.Entry(label, () -> run(act, label, path), true));
        }
        return out;
    }

    /** A menu leaf's action: the panel's own pages and reports here, the rest in the website's admin. */
    static void run(String act, String label, String path) {
        switch (act) {
            case "go:overview": goHome(); return;
            case "go:tasks": tasks(); return;
            case "go:trial": Rep.trial(); return;
            case "go:ptrial": Rep.partyTrial(); return;
            case "go:ledger": Rep.ledgerPick(); return;
            case "go:daybook": Rep.dayBook(); return;
            case "go:stock": Rep.stockSummary(); return;
            case "go:isummary": Rep.itemSummary(); return;
            case "go:ageing": Rep.ageing(); return;
            case "go:reports": Rep.business(); return;
            case "go:customers": Rep.customers(); return;
            case "go:repairs": Rep.repairs(); return;
            case "T:quote": Rep.quotes(); return;
            case "theme": toggleTheme(); return;
            case "lock": lock(); return;
            case "locktime": lockTime(); return;
            default:
        }
        // The register shares go:items with the item master; Rep.serials carries its title.
        if ("Serial number register".equals(label)) { Rep.serials(); return; }
        if (act.startsWith("open:")) { a.open(act.substring(5)); return; }
        web(label, path);
    }

    static void tasks() { web("Tasks", "Master/Tasks/Tasks (my tasks & task dashboard)"); }
    static void newBill() { web("New sales bill", "Transaction/Sales/Sales bills/Sales with GST"); }
    static void billView(String id) { webDoc("Bill", "bill", id); }

    static void web(String title, String menuPath) {
        webPage(title, "menu=" + q(menuPath), () -> web(title, menuPath));
    }

    static void webDoc(String title, String type, String id) {
        webPage(title, "doc=" + q(type) + "&id=" + q(id), () -> webDoc(title, type, id));
    }

    /** The website's admin in Store's admin WebView, signed in with this session's cookie. */
    static void webPage(String title, String query, Runnable redo) {
        CookieManager.getInstance().setCookie(Store.SITE, "adm=" + tok);
        LinearLayout w = Store.adminWeb(Store.SITE + "/admin?theme=" + (U.dark ? "dark" : "light") + "&" + query);
        w.setTag(W.FILL);
        page(title, w, null, null, false, false, redo);
    }

    // ---- theme, text size and the account ---------------------------------------

    static void fontStep(int delta) {
        int n = Math.max(0, Math.min(2, D.P.getInt("textSize", 1) + delta));
        D.P.edit().putInt("textSize", n).apply();
        U.textSize(n);
        restyled = true;
        redraw();
    }

    static void toggleTheme() {
        D.P.edit().putString("theme", U.dark ? "light" : "dark").apply();
        U.init(a, !U.dark); // W.init follows U.dark
        restyled = true;
        redraw();
    }

    static void myPassword() {
        form("Change my password", "admin/password", new String[]{"old", "new"},
                new String[]{"Current password", "New password"}, null, true, "Password changed", null);
    }

    static void ownerName() {
        form("Owner's name", "admin/owner", new String[]{"name"}, new String[]{"Owner's name"},
                new String[]{me.optString("name")}, false, "Name saved", Adm::owner);
    }

    static void ownerUsername() {
        form("Owner's sign-in username", "admin/owner", new String[]{"username"}, new String[]{"Username"},
                new String[]{me.optString("username")}, false, "Username saved", Adm::owner);
    }

    static void owner(JSONObject d) {
        if (d.optJSONObject("user") != null) me = d.optJSONObject("user");
        redraw();
    }

    /** A sheet of fields sent to path under keys; done is shown once the server takes them. */
    static void form(String title, String path, String[] keys, String[] hints, String[] values,
                     boolean secret, String done, Ok after) {
        LinearLayout b = U.col();
        EditText[] f = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            f[i] = field(b, hints[i], secret);
            if (values != null) f[i].setText(values[i]);
        }
        TextView msg = status(b, null);
        b.addView(W.primary("Save", null, v -> {
            JSONObject body = new JSONObject();
            try { for (int i = 0; i < keys.length; i++) body.put(keys[i], secret ? f[i].getText().toString() : Store.v(f[i])); }
            catch (JSONException ignored) { }
            call(path, body, d -> {
                a.closeSheet();
                a.toast(done);
                if (after != null) after.ok(d);
            }, (m, code) -> msg.setText(m));
        }), U.m(U.lpw(), 0, 14, 0, 0));
        a.sheet(title, b);
    }

    // ---- lock -----------------------------------------------------------------------

    static void touch() { last = SystemClock.elapsedRealtime(); }

    static int lockMins() { return D.P.getInt("admLock", 5); }

    /** Locks a panel on screen that was left alone longer than its auto-lock time. */
    static void onResume() {
        if (tok == null || locked || a == null || lockMins() == 0) return;
        boolean showing = false;
        for (View v : a.stack) showing |= REDO.containsKey(v);
        if (showing && SystemClock.elapsedRealtime() - last > lockMins() * 60_000L) lock();
    }

    static void lockTime() {
        choose("Auto lock time", new String[]{"0", "1", "5", "15", "30"},
                new String[]{"Off", "1 minute", "5 minutes", "15 minutes", "30 minutes"},
                String.valueOf(lockMins()), k -> D.P.edit().putInt("admLock", Integer.parseInt(k)).apply());
    }

    /** Covers the whole app until the user's password is entered again. */
    static void lock() {
        if (tok == null || locked) return;
        locked = true;
        W.init();
        FrameLayout f = new FrameLayout(a);
        f.setBackgroundColor(W.BG);
        f.setClickable(true);
        f.setElevation(U.dp(60));
        LinearLayout c = W.card();
        c.addView(W.h("Admin panel locked", 20));
        c.addView(W.p("Enter the password of " + me.optString("name") + " to go on."), U.m(U.lpw(), 0, 4, 0, 0));
        EditText pass = field(c, "Password", true);
        TextView msg = status(c, null);
        c.addView(W.primary("Unlock", "i-lock", v -> call("admin/unlock", o("password", pass.getText().toString()),
                d -> unlock(), (m, code) -> msg.setText(m))), U.m(U.lpw(), 0, 14, 0, 0));
        c.addView(W.ghost("Sign out", null, v -> signOut()), U.m(U.lpw(), 0, 8, 0, 0));
        f.addView(c, U.m(new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER), 16, 0, 16, 0));
        a.root.addView(f, new FrameLayout.LayoutParams(-1, -1));
        cover = f;
    }

    static void unlock() {
        locked = false;
        if (cover != null) a.root.removeView(cover);
        cover = null;
        touch();
    }

    // ---- view helpers for Rep and the pages above --------------------------------------

    static LinearLayout column() {
        LinearLayout b = U.col();
        b.setPadding(U.dp(14), U.dp(12), U.dp(14), U.dp(24));
        return b;
    }

    static EditText field(LinearLayout parent, String hint, boolean secret) {
        EditText e = new EditText(a);
        W.style(e);
        e.setHint(hint);
        e.setSingleLine(true);
        if (secret) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        parent.addView(e, U.m(U.lpw(), 0, 10, 0, 0));
        return e;
    }

    static TextView status(LinearLayout parent, String text) {
        TextView t = W.tv(text == null ? "" : text, 13, W.RED, 600);
        parent.addView(t, U.m(U.lpw(), 0, 8, 0, 0));
        return t;
    }

    static String m(long amount) { return Store.fmt(amount); }

    static String fmtQty(double q) { return String.valueOf(q).replaceAll("\\.0$", ""); }

    /** "2024-05-01" → "01 May 2024"; text that is not a day comes back as it is. */
    static String nice(String ymd) {
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(ymd));
        } catch (Exception e) { return ymd; }
    }

    /** Unix seconds as the shop's (Indian) day; 0 is no day. */
    static String day(long t) {
        if (t <= 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date(t * 1000));
    }

    static String cap(String s) { return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1); }

    static String q(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /** A busy wheel at the top of box; the rows stay until the answer replaces them. */
    static void wait(LinearLayout box) {
        ProgressBar p = new ProgressBar(a);
        LinearLayout.LayoutParams lp = U.lp(U.dp(28), U.dp(28));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = U.dp(10);
        box.addView(p, 0, lp);
    }

    static void note(LinearLayout box, String text) {
        TextView t = W.p(text);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, U.dp(24), 0, U.dp(24));
        box.addView(t, U.lpw());
    }

    static void kv(LinearLayout card, String key, String value) {
        LinearLayout r = U.row();
        r.setPadding(0, U.dp(4), 0, U.dp(4));
        r.addView(W.tv(key, 13.5f, W.MUTED, 600), U.wt(1));
        r.addView(W.tv(value, 13.5f, W.INK, 800));
        card.addView(r, U.lpw());
    }

    static View item(String title, String sub, String right, String badge, int badgeColor, View.OnClickListener l) {
        LinearLayout c = l == null ? W.card() : W.tapCard(l);
        U.pad(c, 14, 12);
        LinearLayout top = U.row();
        top.addView(W.tv(title, 14.5f, W.INK, 700), U.wt(1));
        if (right != null) top.addView(W.tv(right, 14.5f, W.INK, 800), U.m(new LinearLayout.LayoutParams(-2, -2), 10, 0, 0, 0));
        c.addView(top, U.lpw());
        if (sub != null) c.addView(W.tv(sub, 12.5f, W.MUTED, 500), U.m(U.lpw(), 0, 3, 0, 0));
        if (badge != null) c.addView(W.pill(badge, badgeColor), U.m(new LinearLayout.LayoutParams(-2, -2), 0, 6, 0, 0));
        c.setLayoutParams(U.m(U.lpw(), 0, 0, 0, 8));
        return c;
    }

    /** One row of chips; a tap marks its chip and hands its key to onPick. */
    static View chipBar(String[] keys, String[] labels, String current, Pick onPick) {
        LinearLayout row = U.row();
        row.setPadding(0, 0, 0, U.dp(10));
        String[] cur = {current};
        Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            row.removeAllViews();
            for (int i = 0; i < keys.length; i++) {
                String k = keys[i];
                TextView c = W.chip(labels[i], k.equals(cur[0]));
                c.setOnClickListener(v -> { cur[0] = k; draw[0].run(); onPick.pick(k); });
                row.addView(c, U.m(new LinearLayout.LayoutParams(-2, -2), 0, 0, 8, 0));
            }
        };
        draw[0].run();
        return U.hs(row);
    }

    static void choose(String title, String[] keys, String[] labels, String current, Pick onPick) {
        LinearLayout b = U.col();
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            b.addView(item(labels[i], null, k.equals(current) ? "\u2713" : null, null, 0,
                    v -> { a.closeSheet(); onPick.pick(k); }));
        }
        a.sheet(title, b);
    }

    static View link(String text, View.OnClickListener l) {
        TextView t = W.tv(text, 13.5f, W.BLUE, 800);
        t.setClickable(true);
        t.setOnClickListener(l);
        return t;
    }
}
