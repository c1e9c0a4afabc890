package in.valberen.app;

import android.app.Dialog;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
 * reports on; its own pages list and save parties, items and sales bills, make a bill's PDF, and show
 * the cash book, outstanding, online orders and purchase bills, and keep backups of the books. Pages use W's chrome and are pushed on
 * MainActivity's stack.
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
        /** The page's search box when it searches on the server; kept across loads. */
        EditText search;

        ListPage(String title, View action, boolean withDays) {
            this.title = title; this.action = action; this.withDays = withDays;
            show();
        }

        void show() {
            box = column();
            View period = withDays ? chipBar(DAYS, DAY_LABELS, String.valueOf(days), new Adm$$ExternalSyntheticLambda8(this, 7)) : null;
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
        c.addView(W.primary("Sign in", "i-lock", new Adm$$ExternalSyntheticLambda40(user, msg, pass)), U.m(U.lpw(), 0, 14, 0, 0));
        b.addView(c, U.lpw());
        page("Sign in", b, null, null, false, instant, () -> signIn(null, true));
    }

    /** Sign in (Lambda40 id 0): the username and password checked here, then by the server after the bot check. */
    static void $r8$lambda$k_QxvOiWZ8qAqcQUEfoMjDfonuw(EditText user, EditText pass, TextView msg, View v) {
        String u = Store.v(user), p = pass.getText().toString();
        if (u.isEmpty() || p.isEmpty()) { msg.setText("Enter your username and password."); return; }
        msg.setText("");
        botCheck(t -> call("admin/login", o("username", u, "password", p, "captcha", t),
                Adm::start, new Adm$$ExternalSyntheticLambda2(msg, 0)));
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
                tok == null ? null : Adm::menu, new Adm$$ExternalSyntheticLambda90(0), a::goBack);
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
        page("Dashboard", b, null, null, true, was, new Adm$$ExternalSyntheticLambda90(0));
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
        foot.add(new W.Entry("Sign out", new Adm$$ExternalSyntheticLambda21(22), false));
        foot.add(new W.Entry("Close admin panel", new Adm$$ExternalSyntheticLambda21(23), false));
        W.drawer(a, cap(me.optString("role")), me.optString("name"), top == null ? "" : String.valueOf(top.getTag()),
                groups, Collections.singletonList(new W.Entry("Dashboard", new Adm$$ExternalSyntheticLambda90(0), false)), foot);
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
            Runnable r = action(act, label);
            out.add(new W.Entry(label, r != null ? r : () -> run(act, label, path), true));
        }
        return out;
    }

    /** A menu leaf's action without a dispatcher: the panel's own pages here, the rest in the website's admin. */
    static void run(String act, String label, String path) {
        switch (act) {
            case "go:parties": parties(); return;
            case "go:cash": cashBook(); return;
            case "vp:receipt": vouchers("Receipts", "receipt"); return;
            case "vp:payment": vouchers("Payments", "payment"); return;
            case "locktime": lockTime(); return;
            default:
        }
        if ("go:items".equals(act)) { items(); return; }
        if (act.startsWith("open:")) { a.open(act.substring(5)); return; }
        web(label, path);
    }

    static void tasks() { web("Tasks", "Master/Tasks/Tasks (my tasks & task dashboard)"); }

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

    // ---- records, sales bills and their documents ------------------------------------

    /** A record form: its title and the admin call that saves it; money fields are typed in rupees. */
    static final class Form {
        final String title, path;
        final List<String> money;

        Form(String title, String path, String... money) {
            this.title = title; this.path = path; this.money = Arrays.asList(money);
        }
    }

    static final Form PARTY = new Form("Party", "admin/party-save"),
            ITEM = new Form("Item", "admin/item-save", "price", "cost");

    /** Customers and suppliers by kind, searched as typed; a row opens the party's form. */
    static void parties() {
        String[] f = {"all", ""}; // the kind chip and the search text, kept across loads
        ListPage[] p = new ListPage[1];
        p[0] = new ListPage("Parties", can("parties", 'a')
                ? link("New", v -> record(PARTY, o("kind", "customer"), null, null, p[0].load)) : null, false);
        p[0].load = () -> { wait(p[0].box); call("admin/parties?kind=" + f[0], null, new AdminPickOk68(p[0], f, 0)); };
        p[0].load.run();
    }

    /** The item master by category, searched as typed; a row opens the item's form. */
    static void items() {
        String[] f = {"", ""};
        ListPage[] p = new ListPage[1];
        p[0] = new ListPage("Items", can("items", 'a')
                ? link("New", v -> record(ITEM, o("unit", "Nos"), null, null, p[0].load)) : null, false);
        p[0].load = () -> { wait(p[0].box); call("admin/items?category=" + q(f[0]), null, new AdminPickOk68(p[0], f, 1)); };
        p[0].load.run();
    }

    /** Sales bills of the period, with or without GST (gst: "", "gst" or "plain"); a row opens the bill. */
    static void bills(String gst) {
        String[] f = {gst};
        ListPage page = new ListPage("Sales bills", can("bills", 'a') ? link("New bill", v -> newBill()) : null, true);
        page.search = new EditText(a);
        W.style(page.search);
        page.search.setHint("Search bills");
        page.search.setSingleLine(true);
        page.search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int st, int n, int after) { }
            @Override public void onTextChanged(CharSequence c, int st, int before, int n) { }
            @Override public void afterTextChanged(Editable e) { a.ui.postDelayed(new ListPageRunnable(page, e.toString(), true), 500); }
        });
        page.search.setOnEditorActionListener((v, id, ev) -> { new ListPageRunnable(page, Store.v(page.search), false).run(); return true; });
        page.load = () -> {
            wait(page.box);
            call("admin/bills?days=" + page.days + "&gst=" + f[0] + "&q=" + q(Store.v(page.search)), null, new AdminPickOk68(page, f, 5));
        };
        page.load.run();
    }

    /** Cash and bank entries of the period with the running balance. */
    static void cashBook() {
        String[] f = {""};
        ListPage page = new ListPage("Cash book", null, true);
        page.load = () -> { wait(page.box); call("admin/cash?days=" + page.days + "&mode=" + f[0], null, new AdminPickOk68(page, f, 7)); };
        page.load.run();
    }

    /** A list page whose load needs nothing but the page (AdminRun6 kind). */
    static void simple(String title, boolean withDays, int kind) {
        ListPage page = new ListPage(title, null, withDays);
        page.load = new AdminRun6(page, kind);
        page.load.run();
    }

    /** Customers who owe the shop, most first (AdminRun6 kind 0). */
    static void loadReceivable(ListPage page) {
        wait(page.box);
        call("admin/parties?kind=customer", null, new Adm$$ExternalSyntheticLambda8(page, 0));
    }

    /** Suppliers the shop owes, most first (AdminRun6 kind 1). */
    static void loadPayable(ListPage page) {
        wait(page.box);
        call("admin/parties?kind=supplier", null, new Adm$$ExternalSyntheticLambda8(page, 1));
    }

    static void $r8$lambda$2MTGSORx3ivUJOAz1HBmjrKyNgI(ListPage page, JSONObject d) { owed(page, d.optJSONArray("parties"), 1); }

    static void $r8$lambda$fh1xBfQ_5kdeAbzMSYoeGjIlK_w(ListPage page, JSONObject d) { owed(page, d.optJSONArray("parties"), -1); }

    /** The parties whose balance is on side (1 debit, −1 credit), with their total. */
    static void owed(ListPage page, JSONArray parties, int side) {
        page.box.removeAllViews();
        List<JSONObject> due = new ArrayList<>();
        long total = 0;
        for (int i = 0; i < parties.length(); i++)
            if (parties.optJSONObject(i).optLong("balance") * side > 0) {
                due.add(parties.optJSONObject(i));
                total += parties.optJSONObject(i).optLong("balance") * side;
            }
        due.sort((x, y) -> Long.compare(y.optLong("balance") * side, x.optLong("balance") * side));
        LinearLayout g = Rep.sum(page.box, due.size() + (due.size() == 1 ? " party" : " parties"));
        kv(g, side > 0 ? "To receive" : "To pay", m(total));
        if (due.isEmpty()) note(page.box, "Nothing is outstanding.");
        for (JSONObject p : due)
            page.box.addView(item(p.optString("name"), (p.optString("phone") + " " + p.optString("city")).trim(),
                    m(p.optLong("balance") * side), null, 0, new ListClickListener(p, page, 3)));
    }

    /** The website's orders of the period, newest first (AdminRun6 kind 2). */
    static void loadOrders(ListPage page) {
        wait(page.box);
        call("admin/orders?days=" + page.days, null, new Adm$$ExternalSyntheticLambda8(page, 2));
    }

    /** Clears page for d's period, with its count under label and its total; the rows of d's list, none if empty. */
    static JSONArray totals(ListPage page, JSONObject d, String label, String list, String none) {
        page.box.removeAllViews();
        JSONObject t = d.optJSONObject("totals");
        LinearLayout g = Rep.sum(page.box, Rep.period(d));
        kv(g, label, String.valueOf(t.optInt("count")));
        kv(g, "Total", m(t.optLong("total")));
        JSONArray rows = d.optJSONArray(list);
        Rep.empty(page.box, rows, none);
        return rows;
    }

    static void $r8$lambda$R6N1j2kvchC35srUlnnTcMnw9Yo(ListPage page, JSONObject d) {
        JSONArray rows = totals(page, d, "Orders", "orders", "No orders in this period.");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            boolean pickup = "pickup".equals(o.optString("how"));
            page.box.addView(item(o.optString("name"), (nice(o.optString("day")) + " · " + o.optString("phone") + " "
                    + o.optString("city")).trim(), m(o.optLong("total")), pickup ? "Pickup" : "Delivery", pickup ? W.FAINT : W.BLUE,
                    new ListClickListener(o, page, 4)));
        }
    }

    /** Purchase bills of the period, with GST or without it as its title says, newest first (AdminRun6 kind 3). */
    static void loadPurchases(ListPage page) {
        wait(page.box);
        String gst = "Purchase without GST".equals(page.title) ? "plain" : "gst";
        call("admin/bills?type=purchase&days=" + page.days + "&gst=" + gst, null, new Adm$$ExternalSyntheticLambda8(page, 3));
    }

    static void $r8$lambda$CyXxteaX48Mf1_lcug1GELXes_I(ListPage page, JSONObject d) {
        JSONArray rows = totals(page, d, "Bills", "bills", "No purchase bills in this period.");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject b = rows.optJSONObject(i);
            page.box.addView(item(b.optString("no") + " · " + b.optString("name"), nice(b.optString("day")),
                    m(b.optLong("total")), b.optBoolean("gst") ? "GST" : null, W.BLUE, new StringClickListener(b.optString("no"), 2, b.optString("id"))));
        }
    }

    /** Receipts or payments (type) of the period, newest first; a row opens its printable voucher. */
    static void vouchers(String title, String type) {
        ListPage page = new ListPage(title, null, true);
        page.load = () -> { wait(page.box); call("admin/bills?type=" + type + "&days=" + page.days, null, new Adm$$ExternalSyntheticLambda8(page, 4)); };
        page.load.run();
    }

    static void $r8$lambda$OCNOlG_eptFp_MBY_Z7qctg9yGU(ListPage page, JSONObject d) {
        JSONArray rows = totals(page, d, "Vouchers", "bills", "No vouchers in this period.");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject b = rows.optJSONObject(i);
            page.box.addView(item(b.optString("no") + " · " + b.optString("name"), nice(b.optString("day")) + " · " + cap(b.optString("mode")),
                    m(b.optLong("total")), null, 0, new StringClickListener(b.optString("no"), "receipt".equals(b.optString("type")) ? 0 : 1, b.optString("id"))));
        }
    }

    /** A receipt's row (StringClickListener kind 0): the voucher's number and id, shown to print on the website. */
    static void openReceipt(String no, String id, View v) { webDoc("Receipt " + no, "receipt", id); }

    /** A payment's row (StringClickListener kind 1). */
    static void openPayment(String no, String id, View v) { webDoc("Payment " + no, "payment", id); }

    /** A purchase bill's row (StringClickListener other kinds). */
    static void openPurchase(String no, String id, View v) { webDoc("Purchase bill " + no, "purchase", id); }

    /** The admin users, their roles and rights; the website's admin changes them. */
    static void team() {
        String title = "Admin users & rights";
        ListPage page = new ListPage(title, link("Edit", v -> web(title, "Master/Company & users/" + title)), false);
        page.load = () -> { wait(page.box); call("admin/team", null, new Adm$$ExternalSyntheticLambda8(page, 5)); };
        page.load.run();
    }

    static void $r8$lambda$2MNxoZlIveTzwHQcLAV_SGwsMto(ListPage page, JSONObject d) {
        page.box.removeAllViews();
        JSONArray us = d.optJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject u = us.optJSONObject(i), r = u.optJSONObject("rights");
            StringBuilder can = new StringBuilder();
            for (Iterator<String> k = r.keys(); k.hasNext(); ) { String n = k.next(); can.append(can.length() == 0 ? "" : " · ").append(n).append(' ').append(r.optString(n)); }
            page.box.addView(item(u.optString("name"), u.optString("username") + "\n" + can, null, cap(u.optString("role")),
                    "owner".equals(u.optString("role")) ? W.BLUE : W.FAINT, null));
        }
    }

    /** The shop's name, address, phone and GSTIN that bills carry; the website's admin changes them. */
    static void shopDetails() {
        String title = "Shop details, GSTIN & bill design";
        ListPage page = new ListPage(title, can("settings", 'e') ? link("Edit", v -> web(title, "Master/Company & users/" + title)) : null, false);
        page.load = () -> { wait(page.box); call("admin/shop", null, new Adm$$ExternalSyntheticLambda8(page, 6)); };
        page.load.run();
    }

    static void $r8$lambda$_RwKl0yK4MGGPRVFgKinVLeXJ9E(ListPage page, JSONObject d) {
        page.box.removeAllViews();
        LinearLayout g = Rep.sum(page.box, d.optString("name"));
        kv(g, "Address", d.optString("address"));
        kv(g, "Phone", d.optString("phone"));
        kv(g, "GSTIN", d.optString("gstin"));
    }

    /** parties()'s kind chips and rows (AdminPickOk68 kind 0). */
    static void fillParties(ListPage page, String[] filter, JSONObject json) {
        page.box.removeAllViews();
        page.box.addView(chipBar(new String[]{"all", "customer", "supplier"}, new String[]{"All", "Customers", "Suppliers"},
                filter[0], new AdminPickOk68(filter, page, 2)));
        search(page, filter, json.optJSONArray("parties"), 0);
    }

    /** items()'s category chips and rows (AdminPickOk68 kind 1). */
    static void fillItems(ListPage page, String[] filter, JSONObject json) {
        page.box.removeAllViews();
        JSONArray cs = json.optJSONArray("categories");
        String[] keys = new String[cs.length() + 1], labels = new String[keys.length];
        keys[0] = ""; labels[0] = "All";
        for (int i = 0; i < cs.length(); i++) keys[i + 1] = labels[i + 1] = cs.optString(i);
        page.box.addView(chipBar(keys, labels, filter[0], new AdminPickOk68(filter, page, 3)));
        search(page, filter, json.optJSONArray("items"), 1);
    }

    /** bills()'s GST chips, totals and rows (AdminPickOk68 kind 5). */
    static void fillBills(ListPage page, String[] filter, JSONObject json) {
        boolean typing = page.search.hasFocus();
        page.box.removeAllViews();
        page.box.addView(chipBar(new String[]{"", "gst", "plain"}, new String[]{"All", "With GST", "Without GST"},
                filter[0], new AdminPickOk68(filter, page, 4)));
        page.box.addView(page.search, U.m(U.lpw(), 0, 0, 0, 10));
        if (typing) page.search.requestFocus();
        JSONObject t = json.optJSONObject("totals");
        LinearLayout g = Rep.sum(page.box, Rep.period(json));
        kv(g, "Bills", String.valueOf(t.optInt("count")));
        kv(g, "Total", m(t.optLong("total")));
        JSONArray rows = json.optJSONArray("bills");
        Rep.empty(page.box, rows, "No bills in this period.");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject b = rows.optJSONObject(i);
            page.box.addView(item(b.optString("no") + " · " + b.optString("name"), nice(b.optString("day")), m(b.optLong("total")),
                    b.optBoolean("gst") ? "GST" : null, W.BLUE, new ListClickListener(b, page, 2)));
        }
    }

    /** cashBook()'s cash/bank chips, balances and entries (AdminPickOk68 kind 7). */
    static void fillCashBook(ListPage page, String[] filter, JSONObject json) {
        page.box.removeAllViews();
        page.box.addView(chipBar(new String[]{"", "cash", "bank"}, new String[]{"Cash & bank", "Cash", "Bank"},
                filter[0], new AdminPickOk68(filter, page, 6)));
        LinearLayout g = Rep.sum(page.box, Rep.period(json));
        kv(g, "Opening", m(json.optLong("opening")));
        kv(g, "Closing", m(json.optLong("closing")));
        JSONArray rows = json.optJSONArray("entries");
        Rep.empty(page.box, rows, "No entries in this period.");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject e = rows.optJSONObject(i);
            long amt = e.optLong("amount");
            page.box.addView(item(e.optString("text"), nice(e.optString("day")) + " · " + e.optString("mode")
                    + " · balance " + m(e.optLong("balance")), (amt < 0 ? "Out " : "In ") + m(Math.abs(amt)),
                    null, 0, null));
        }
    }

    /**
     * A server search of page for s (ListPageRunnable): while typing it loads only if the box still
     * reads s, so a pause in typing brings one load.
     */
    static void runListPage(ListPage page, String s, boolean typing) {
        if (!typing || s.equals(page.search.getText().toString())) page.load.run();
    }

    /** The kind chip of parties() (AdminPickOk68 kind 2). */
    static void pickPartyKind(String[] filter, ListPage page, String value) { filter[0] = value; page.load.run(); }

    /** The category chip of items() (AdminPickOk68 kind 3). */
    static void pickCategory(String[] filter, ListPage page, String value) { filter[0] = value; page.load.run(); }

    /** The GST chip of bills() (AdminPickOk68 kind 4). */
    static void pickBillGst(String[] filter, ListPage page, String value) { filter[0] = value; page.load.run(); }

    /** The cash/bank chip of cashBook() (AdminPickOk68 kind 6). */
    static void pickCashMode(String[] filter, ListPage page, String value) { filter[0] = value; page.load.run(); }

    /** A search box (its text kept in f[1] across loads) over arr and the rows it finds, drawn by ListRunnable kind. */
    static void search(ListPage page, String[] f, JSONArray arr, int kind) {
        EditText s = field(page.box, "Search", false);
        s.setText(f[1]);
        LinearLayout rows = U.col();
        page.box.addView(rows, U.m(U.lpw(), 0, 10, 0, 0));
        Runnable draw = new ListRunnable(rows, s, arr, page, kind);
        s.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int st, int n, int after) { }
            @Override public void onTextChanged(CharSequence c, int st, int before, int n) { }
            @Override public void afterTextChanged(Editable e) { f[1] = e.toString(); draw.run(); }
        });
        draw.run();
    }

    /** The records of array with the search text in one of keys (any case). */
    static List<JSONObject> found(JSONArray array, EditText text, String... keys) {
        String t = Store.v(text).toLowerCase(Locale.ROOT);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            for (String k : keys)
                if (array.optJSONObject(i).optString(k).toLowerCase(Locale.ROOT).contains(t)) { out.add(array.optJSONObject(i)); break; }
        return out;
    }

    /** The parties found by name, phone or city, with their balance; a row opens the party's form (ListRunnable 0). */
    static void listParties(LinearLayout layout, EditText text, JSONArray array, ListPage page) {
        layout.removeAllViews();
        for (JSONObject p : found(array, text, "name", "phone", "city"))
            layout.addView(item(p.optString("name"), (cap(p.optString("kind")) + " · " + p.optString("phone") + " " + p.optString("city")).trim(),
                    Rep.drcr(p.optLong("balance")), null, 0, new ListClickListener(p, page, 0)));
        if (layout.getChildCount() == 0) note(layout, "No parties found.");
    }

    /** The items found by name, category or HSN, with price and stock; a row opens the item's form (ListRunnable other). */
    static void listItems(LinearLayout layout, EditText text, JSONArray array, ListPage page) {
        layout.removeAllViews();
        for (JSONObject it : found(array, text, "title", "category", "hsn")) {
            long st = it.optLong("stock");
            layout.addView(item(it.optString("title"), it.optString("category") + " · HSN " + it.optString("hsn"), m(it.optLong("price")),
                    st <= 0 ? "Out of stock" : st + " " + it.optString("unit") + " in stock", st <= 0 ? W.RED : W.OK,
                    new ListClickListener(it, page, 1)));
        }
        if (layout.getChildCount() == 0) note(layout, "No items found.");
    }

    /** A party's row (ListClickListener kind 0) opens its form; the page reloads once it is saved. */
    static void openParty(JSONObject o, ListPage page, View v) { record(PARTY, o, null, null, page.load); }

    /** An item's row (ListClickListener kind 1) opens its form. */
    static void openItem(JSONObject o, ListPage page, View v) { record(ITEM, o, null, null, page.load); }

    /** A sales bill's row (ListClickListener kind 2) opens the bill. */
    static void openBill(JSONObject o, ListPage page, View v) { billView(o.optString("id")); }

    /** An outstanding party's row (ListClickListener kind 3) opens its ledger. */
    static void openLedger(JSONObject o, ListPage page, View v) { Rep.ledgerOf(o.optString("key"), o.optString("name")); }

    /** An online order's row (ListClickListener other kinds): the customer on WhatsApp, as the customers report does. */
    static void chatWithCustomer(JSONObject o, ListPage page, View v) {
        String phone = o.optString("phone").replaceAll("[^0-9]", "");
        if (phone.length() >= 10) Store.openWa("https://wa.me/" + (phone.length() == 10 ? "91" + phone : phone));
    }

    /**
     * A party's or an item's form in a sheet, filled from rec (rec without a key adds one). Once saved,
     * keep (if any) takes the saved record, after runs, and pick gets the saved key.
     */
    static void record(Form form, JSONObject rec, Sel pick, JSONObject keep, Runnable after) {
        boolean party = form == PARTY;
        String[] keys = party ? new String[]{"name", "phone", "city"}
                : new String[]{"title", "category", "hsn", "unit", "price", "cost", "opening"};
        String[] hints = party ? new String[]{"Name", "Phone", "City"}
                : new String[]{"Item name", "Category", "HSN code", "Unit", "Selling price (₹)", "Cost price (₹)", "Opening stock"};
        LinearLayout b = U.col();
        JSONObject src;
        try { src = new JSONObject(rec.toString()); } catch (JSONException e) { return; }
        if (party) b.addView(chipBar(new String[]{"customer", "supplier"}, new String[]{"Customer", "Supplier"},
                src.optString("kind", "customer"), k -> { try { src.put("kind", k); } catch (JSONException ignored) { } }));
        LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            EditText e = field(b, hints[i], false);
            String v = src.optString(keys[i]);
            e.setText(form.money.contains(keys[i]) && !v.isEmpty() ? Store.fmt(src.optLong(keys[i])).replaceAll("[^0-9.]", "") : v);
            fields.put(keys[i], e);
        }
        TextView msg = status(b, null);
        b.addView(W.primary("Save", null, new FormClickListener(fields, src, form, pick, msg, keep, after)), U.m(U.lpw(), 0, 14, 0, 0));
        a.sheet((src.has("key") ? "Edit " : "New ") + form.title.toLowerCase(Locale.ROOT), b);
    }

    /** "1,250.50" rupees → paise; text that is no amount is 0. */
    static long paise(String rupees) {
        try { return Math.round(Double.parseDouble(rupees.replace(",", "")) * 100); } catch (NumberFormatException e) { return 0; }
    }

    /** A record form's Save (FormClickListener kind 0): rec with the typed fields sent through form's call; pick, keep and after as in record(). */
    static void saveRecord(LinkedHashMap fields, JSONObject rec, Form form, Sel pick, TextView msg, JSONObject keep, Runnable after, View v) {
        JSONObject body;
        try {
            body = new JSONObject(rec.toString());
            for (Object k : fields.keySet()) {
                String t = Store.v((EditText) fields.get(k));
                body.put((String) k, form.money.contains(k) ? paise(t) : t);
            }
        } catch (JSONException e) { return; }
        call(form.path, body, d -> {
            JSONObject saved = d.getJSONObject("record");
            a.closeSheet();
            a.toast(form.title + " saved");
            for (Iterator<String> k = saved.keys(); keep != null && k.hasNext(); ) { String n = k.next(); keep.put(n, saved.get(n)); }
            if (after != null) after.run();
            if (pick != null) pick.set(saved.optString("key"));
        }, new Adm$$ExternalSyntheticLambda2(msg, 4));
    }

    /**
     * A bill line's item (FormClickListener kind 1): chosen from items, it fills name with its name,
     * qty with a quantity of 1 if none, rate with its price, shows its unit through unit and sits in
     * held[0]; total then totals the bill again.
     */
    static void chooseLineItem(JSONArray items, EditText name, EditText qty, EditText rate, Sel unit, Object[] held, Runnable total, View v) {
        String[] keys = new String[items.length()], labels = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            JSONObject it = items.optJSONObject(i);
            keys[i] = it.optString("key");
            labels[i] = it.optString("title") + " · " + it.optLong("stock") + " " + it.optString("unit") + " in stock";
        }
        choose("Item", keys, labels, held[0] == null ? "" : ((JSONObject) held[0]).optString("key"), k -> {
            JSONObject it = items.optJSONObject(Arrays.asList(keys).indexOf(k));
            held[0] = it;
            name.setText(it.optString("title"));
            if (Store.v(qty).isEmpty()) qty.setText("1");
            rate.setText(Store.fmt(it.optLong("price")).replaceAll("[^0-9.]", ""));
            unit.set(it.optString("unit"));
            total.run();
        });
    }

    /** A new sales bill: the customers and items first, then the form. */
    static void newBill() {
        call("admin/parties?kind=customer", null, p -> call("admin/items", null,
                i -> billForm(p.getJSONArray("parties"), i.getJSONArray("items"))));
    }

    /** The bill form: party (or a cash sale), GST or not, item lines with quantity and rate, and the total. */
    static void billForm(JSONArray parties, JSONArray items) {
        LinearLayout b = column(), c = W.card(), lines = U.col();
        JSONObject bill = o("party", "");
        List<Object[]> rows = new ArrayList<>(); // {holder of the item, quantity, rate}
        TextView who = W.tv("", 15, W.INK, 700), sum = W.tv("", 15, W.INK, 800);
        Sel party = k -> {
            try { bill.put("party", k); } catch (JSONException ignored) { }
            who.setText("Cash sale");
            for (int i = 0; i < parties.length(); i++)
                if (parties.optJSONObject(i).optString("key").equals(k)) who.setText(parties.optJSONObject(i).optString("name"));
        };
        party.set("");
        boolean[] gst = {true};
        Runnable total = () -> {
            long net = 0;
            for (Object[] r : rows) net += Math.round(paise(Store.v((EditText) r[2])) * (double) paise(Store.v((EditText) r[1])) / 100);
            long tax = gst[0] ? net * 18 / 100 : 0;
            sum.setText("Net " + m(net) + (gst[0] ? " · GST " + m(tax) : "") + " · Total " + m(net + tax));
        };
        c.addView(who, U.lpw());
        LinearLayout acts = U.row();
        acts.addView(link("Choose party", v -> {
            String[] keys = new String[parties.length() + 1], labels = new String[keys.length];
            keys[0] = ""; labels[0] = "Cash sale";
            for (int i = 0; i < parties.length(); i++) { keys[i + 1] = parties.optJSONObject(i).optString("key"); labels[i + 1] = parties.optJSONObject(i).optString("name"); }
            choose("Party", keys, labels, bill.optString("party"), party::set);
        }));
        if (can("parties", 'a')) acts.addView(link("New party", v -> {
            JSONObject made = new JSONObject();
            record(PARTY, o("kind", "customer"), party, made, () -> parties.put(made));
        }), U.m(new LinearLayout.LayoutParams(-2, -2), 16, 0, 0, 0));
        c.addView(acts, U.m(U.lpw(), 0, 8, 0, 0));
        c.addView(chipBar(new String[]{"gst", "plain"}, new String[]{"With GST", "Without GST"}, "gst",
                k -> { gst[0] = k.equals("gst"); total.run(); }), U.m(U.lpw(), 0, 10, 0, 0));
        b.addView(c, U.lpw());
        b.addView(lines, U.lpw());
        Runnable line = () -> {
            LinearLayout l = W.card();
            Object[] held = new Object[1];
            EditText it = field(l, "Item", false);
            it.setFocusable(false);
            LinearLayout nums = U.row();
            EditText qty = field(nums, "Qty", false), rate = field(nums, "Rate (₹)", false);
            qty.setInputType(InputType.TYPE_CLASS_NUMBER);
            rate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            qty.setLayoutParams(U.m(U.wt(1), 0, 10, 8, 0));
            rate.setLayoutParams(U.m(U.wt(1), 0, 10, 8, 0));
            TextView unit = W.tv("", 13.5f, W.MUTED, 600);
            nums.addView(unit);
            l.addView(nums, U.lpw());
            it.setOnClickListener(new FormClickListener(items, it, qty, rate, unit::setText, held, total));
            TextWatcher again = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int st, int n, int after) { }
                @Override public void onTextChanged(CharSequence s, int st, int before, int n) { }
                @Override public void afterTextChanged(Editable e) { total.run(); }
            };
            qty.addTextChangedListener(again);
            rate.addTextChangedListener(again);
            rows.add(new Object[]{held, qty, rate});
            lines.addView(l, U.m(U.lpw(), 0, 10, 0, 0));
        };
        line.run();
        b.addView(W.ghost("Add a line", null, v -> line.run()), U.m(U.lpw(), 0, 10, 0, 0));
        b.addView(sum, U.m(U.lpw(), 0, 14, 0, 0));
        TextView msg = status(b, null);
        b.addView(W.primary("Save bill", null, v -> {
            JSONArray ls = new JSONArray();
            for (Object[] r : rows) {
                JSONObject held = (JSONObject) ((Object[]) r[0])[0];
                if (held != null) ls.put(new JSONArray().put(held.optString("key"))
                        .put(paise(Store.v((EditText) r[1])) / 100).put(paise(Store.v((EditText) r[2]))));
            }
            try { bill.put("gst", gst[0]).put("lines", ls); } catch (JSONException ignored) { }
            call("admin/bill-save", bill, d -> {
                drop(a.stack.size() > 1 ? a.stack.get(a.stack.size() - 2) : null);
                showBill(d.getJSONObject("bill"));
            }, new Adm$$ExternalSyntheticLambda2(msg, 5));
        }), U.m(U.lpw(), 0, 10, 0, 0));
        total.run();
        page("New sales bill", b, null, null, false, false, () -> billForm(parties, items));
    }

    static void billView(String id) {
        call("admin/bill?id=" + q(id), null, d -> showBill(d.getJSONObject("bill")));
    }

    /** One sales bill: party, lines and totals, and its PDF to share, open or keep in Downloads. */
    static void showBill(JSONObject bill) {
        LinearLayout b = column();
        JSONObject p = bill.optJSONObject("party");
        LinearLayout g = Rep.sum(b, nice(bill.optString("day")));
        kv(g, "Party", p.optString("name"));
        if (!p.optString("phone").isEmpty()) kv(g, "Phone", p.optString("phone"));
        JSONArray ls = bill.optJSONArray("lines");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.optJSONObject(i);
            b.addView(item(l.optString("title"), l.optLong("qty") + " " + l.optString("unit") + " × " + m(l.optLong("rate")),
                    m(l.optLong("amount")), null, 0, null));
        }
        LinearLayout t = Rep.sum(b, bill.optBoolean("gst") ? "With GST" : "Without GST");
        kv(t, "Net", m(bill.optLong("net")));
        if (bill.optBoolean("gst")) kv(t, "GST", m(bill.optLong("tax")));
        kv(t, "Total", m(bill.optLong("total")));
        b.addView(W.primary("Share PDF", null, v -> pdf(bill, 0)), U.m(U.lpw(), 0, 14, 0, 0));
        b.addView(W.ghost("Open PDF", null, v -> pdf(bill, 1)), U.m(U.lpw(), 0, 8, 0, 0));
        b.addView(W.ghost("Save PDF to Downloads", null, v -> call("admin/shop", null, new AdminFile60(bill))), U.m(U.lpw(), 0, 8, 0, 0));
        page("Bill " + bill.optString("no"), b, null, null, false, false, () -> showBill(bill));
    }

    /** The bill's PDF with the shop's details, shared (kind 0) or opened (1). */
    static void pdf(JSONObject bill, int kind) {
        AdminOk52 done = new AdminOk52(new Adm$$ExternalSyntheticLambda7(new AdminFile60(bill), kind));
        call("admin/shop", null, done, done);
    }

    static void runStep(Run1 step, JSONObject json) { step.run(json); }

    static void stepFailed(Run1 step, String s, int code) { a.toast(s); }

    /** A file made from d and handed to the share sheet (Lambda7 id 0). */
    static void $r8$lambda$ssfoNjkuG6kk_2H2FlEa2wRcL3c(Mk mk, JSONObject d) {
        try { Maker.share(a, mk.make(d), "pdf"); } catch (IOException e) { a.toast("The PDF could not be made."); }
    }

    /** A file made from d and opened in an app that shows it (Lambda7 other ids). */
    static void $r8$lambda$Ko0Ini2a_0A4vSb4jI06CmIWFBk(Mk mk, JSONObject d) {
        try { if (!Maker.open(a, mk.make(d), "pdf")) a.toast("No app here opens PDF files."); }
        catch (IOException e) { a.toast("The PDF could not be made."); }
    }

    /** The bill as a PDF under the shop's name, address and GSTIN (AdminFile60's make). */
    static File billPdf(JSONObject bill, JSONObject shop) throws IOException {
        boolean gst = bill.optBoolean("gst");
        JSONObject p = bill.optJSONObject("party");
        StringBuilder t = new StringBuilder("# " + (gst ? "Tax invoice " : "Bill ") + bill.optString("no") + "\n\n")
                .append(shop.optString("name")).append(", ").append(shop.optString("address")).append(", phone ")
                .append(shop.optString("phone")).append(gst ? ", GSTIN " + shop.optString("gstin") : "").append("\n\n")
                .append("Date ").append(nice(bill.optString("day"))).append(", to ").append(p.optString("name"))
                .append(p.optString("city").isEmpty() ? "" : ", " + p.optString("city")).append("\n\n")
                .append("| Item | HSN | Qty | Rate | Amount |\n|---|---|--:|--:|--:|\n");
        JSONArray ls = bill.optJSONArray("lines");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.optJSONObject(i);
            t.append("| ").append(l.optString("title")).append(" | ").append(l.optString("hsn")).append(" | ")
                    .append(l.optLong("qty")).append(' ').append(l.optString("unit")).append(" | ").append(m(l.optLong("rate")))
                    .append(" | ").append(m(l.optLong("amount"))).append(" |\n");
        }
        t.append("\nNet ").append(m(bill.optLong("net")));
        if (gst) t.append(", GST ").append(m(bill.optLong("tax")));
        t.append(", total ").append(m(bill.optLong("total"))).append('\n');
        try { return Maker.make(a, "pdf", "letter", t.toString()); }
        catch (Exception e) { throw new IOException(e); }
    }

    /** The bill's PDF kept in Downloads (AdminFile60's ok, with the shop's details). */
    static void savePdf(JSONObject bill, JSONObject shop) {
        try { a.toast("PDF saved in " + Maker.save(a, billPdf(bill, shop), "pdf")); }
        catch (Exception e) { a.toast("The PDF could not be saved."); }
    }

    // ---- menu leaves and home actions (Lambda21 / Lambda90) ------------------------

    /** The menu's fixed actions, one dispatcher each; the rest (T:, G:, open: …) go through run(). */
    static final HashMap<String, Runnable> ACTS = new HashMap<>();
    static {
        String[] a90 = {"go:overview", "os:receivable", "os:payable", "go:orders", "go:customers", "go:trial", null, "go:ptrial", "go:ledger", "go:daybook"};
        for (int i = 0; i < a90.length; i++) if (a90[i] != null) ACTS.put(a90[i], new Adm$$ExternalSyntheticLambda90(i));
        String[] a21 = {"vp:purchase_gst", "go:stock", "go:isummary", "go:ageing", "go:reports", "go:repairs", "theme", "lock",
                "vp:sales_gst", "vp:sales_plain", "go:listings", "go:settings", "go:team", "go:activity", "T:quote", "go:vprint",
                "go:backup", null, "bkdl", null, null, null, null, null, "drive", "reload", "keys", "scan", "full", "go:tasks"};
        // ids 17 and 19 to 23 are the account's actions, no leaf's: the drawer's foot holds 22 and 23
        for (int i = 0; i < a21.length; i++) if (a21[i] != null) ACTS.put(a21[i], new Adm$$ExternalSyntheticLambda21(i));
        ACTS.put("vp:purchase_plain", () -> simple("Purchase without GST", true, 3));
    }

    /** A leaf's dispatcher; the serial register shares go:items with the item master, so its label picks it. */
    static Runnable action(String act, String label) {
        return "Serial number register".equals(label) ? new Adm$$ExternalSyntheticLambda90(6) : ACTS.get(act);
    }

    static void $r8$lambda$tgPbUUvOsYslUXBFI_YJzvXJhlk() { simple("Receivable (outstanding)", false, 0); }
    static void $r8$lambda$cijtX_FEyNCtsJMsYHWc2xiF5fo() { simple("Payable (outstanding)", false, 1); }
    static void $r8$lambda$jgUJQJmvCFm88OO_0Wh3claKAa8() { simple("Online orders", true, 2); }
    static void $r8$lambda$qfkUWnn2rJziS_Q2FVzR5OwoA4U() { simple("Purchase with GST", true, 3); }
    static void $r8$lambda$ss2DPp7Kek9BN2kvsJtjqR1dSdQ() { bills("gst"); }
    static void $r8$lambda$31hUu__PsTKtWaw_wIXnwOT3aQM() { bills("plain"); }
    static void $r8$lambda$2023uTeIT6zhBo3rUL7HP_oNoSM() { backup(); }
    static void $r8$lambda$jMIpNC0kUsCx3if1wfoQKmzs3BQ() { call("admin/backup", null, new FileMakerCallback(true, (Runnable) Adm::backup, 0)); }
    // The leaves the panel does not hold open the website's admin at their menu path.
    static void $r8$lambda$q4l0PNq1Ks4mpzX9qEM_m0wgFmk() { web("Products / website catalogue", "Master/Website/Products / website catalogue"); }
    static void $r8$lambda$e2DIKDUPVX6F5cUahhIV6ftU_kE() { shopDetails(); }
    static void $r8$lambda$ruy3WjItPZcLP6NKbDSFVBWf96w() { team(); }
    static void $r8$lambda$6L_xOjqlUFpzxVBWO8dA_s3JirE() { web("Activity (audit) log", "Report/Business reports/Activity (audit) log"); }
    static void $r8$lambda$a_stWJIRnhnYj9OS7j_bYDRxNrU() { web("Voucher printing (all types)", "Report/Printing/Voucher printing (all types)"); }
    static void $r8$lambda$E_8zYMSfFiIcoYeWuLvhjKidyUk() { web("Back up to Google Drive now", "Utility/Backup/Back up to Google Drive now"); }
    static void $r8$lambda$_juDu1pVquiEpIFvHvbYJbuod4U() { web("Reload data", "Utility/Tools/Reload data"); }
    static void $r8$lambda$wLdfP_FydjMWXYoqGuAotF220eg() { web("Keyboard shortcuts", "Utility/Tools/Keyboard shortcuts"); }
    static void $r8$lambda$Haenit_pg04IxlylDWw3a2eqTvI() { web("Scan & find item / serial no.", "Utility/Scan & export/Scan & find item / serial no."); }
    static void $r8$lambda$m21l77a2che2bKkpD8_rcO2GWVk() { web("Full screen", "View/Display/Full screen"); }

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
        LinearLayout b = U.col();
        EditText old = field(b, "Current password", true), now = field(b, "New password", true);
        TextView msg = status(b, null);
        b.addView(W.primary("Save", null, new Adm$$ExternalSyntheticLambda40(old, now, msg)), U.m(U.lpw(), 0, 14, 0, 0));
        a.sheet("Change my password", b);
    }

    /** Change my password's Save (Lambda40 id 1): the server checks the current one. */
    static void $r8$lambda$Vocg0_2OUBKHkn11btriGtNhFRk(EditText old, EditText now, TextView msg, View v) {
        call("admin/password", o("old", old.getText().toString(), "new", now.getText().toString()), d -> {
            a.closeSheet();
            a.toast("Password changed");
        }, new Adm$$ExternalSyntheticLambda2(msg, 1));
    }

    static void ownerName() { one("Owner's name", "Owner's name", me.optString("name"), 1); }

    static void ownerUsername() { one("Owner's sign-in username", "Username", me.optString("username"), 2); }

    static void owner(JSONObject d) {
        if (d.optJSONObject("user") != null) me = d.optJSONObject("user");
        redraw();
    }

    // ---- forms and choosers: one-field sheets, chooser rows and chips ------------------

    /** A sheet of one field under hint, filled with value, whose Save is AdminClick59 kind. */
    static void one(String title, String hint, String value, int kind) {
        LinearLayout b = U.col();
        EditText f = field(b, hint, false);
        f.setText(value);
        TextView msg = status(b, null);
        b.addView(W.primary("Save", null, new AdminClick59(f, msg, kind)), U.m(U.lpw(), 0, 14, 0, 0));
        a.sheet(title, b);
    }

    /** The lock cover's Unlock (AdminClick59 kind 0): the server checks the password. */
    static void checkUnlock(EditText input, TextView label, View v) {
        call("admin/unlock", o("password", input.getText().toString()), d -> unlock(), new Adm$$ExternalSyntheticLambda2(label, 2));
    }

    /** The owner's name saved (AdminClick59 kind 1). */
    static void saveOwnerName(EditText input, TextView label, View v) { ownerSave("name", input, label, "Name saved"); }

    /** The owner's sign-in username saved (AdminClick59 other kinds). */
    static void saveOwnerUsername(EditText input, TextView label, View v) { ownerSave("username", input, label, "Username saved"); }

    static void ownerSave(String key, EditText input, TextView label, String done) {
        call("admin/owner", o(key, Store.v(input)), d -> {
            a.closeSheet();
            a.toast(done);
            owner(d);
        }, new Adm$$ExternalSyntheticLambda2(label, 3));
    }

    /** A chooser's row (AdminClick45 kind 0): the sheet closes and picker gets the row's key. */
    static void pickChoice(Pick picker, String key, View v) {
        a.closeSheet();
        picker.pick(key);
    }

    /** A chip of chipBar (AdminClick45 other kinds): picker marks it and passes its key on. */
    static void pickChip(Pick picker, String key, View v) { picker.pick(key); }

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
                String.valueOf(lockMins()), k -> {
                    D.P.edit().putInt("admLock", Integer.parseInt(k)).apply();
                    if ("Dashboard".equals(a.stack.get(a.stack.size() - 1).getTag())) redraw(); // its row shows the time
                });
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
        c.addView(W.primary("Unlock", "i-lock", new AdminClick59(pass, msg, 0)), U.m(U.lpw(), 0, 14, 0, 0));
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

    // ---- backup and restore: the books as files on this phone ------------------------------

    /** The backups kept on this phone, newest first: each shared, restored into the books or deleted. */
    static void backup() {
        LinearLayout b = column();
        b.addView(W.primary("Download backup now", null, v -> call("admin/backup", null,
                new FileMakerCallback(false, (Runnable) Adm::redraw, 0))), U.lpw());
        b.addView(W.section("Backups on this phone", null, null));
        File[] fs = backups().listFiles();
        Arrays.sort(fs, Collections.reverseOrder()); // names carry the day and time
        if (fs.length == 0) note(b, "No backups on this phone yet.");
        for (File f : fs) {
            LinearLayout row = (LinearLayout) item(f.getName(), day(f.lastModified() / 1000) + " · " + (f.length() + 1023) / 1024 + " KB", null, null, 0, null);
            LinearLayout acts = U.row();
            acts.addView(link("Share", new FileClickListener(f, 0)));
            acts.addView(link("Restore", new FileClickListener(f, 1)), U.m(new LinearLayout.LayoutParams(-2, -2), 16, 0, 0, 0));
            acts.addView(link("Delete", new FileClickListener(f, 2)), U.m(new LinearLayout.LayoutParams(-2, -2), 16, 0, 0, 0));
            row.addView(acts, U.m(U.lpw(), 0, 8, 0, 0));
            b.addView(row);
        }
        page("Backup & restore", b, null, null, false, false, Adm::backup);
    }

    static File backups() {
        File d = new File(a.getFilesDir(), "backups");
        d.mkdirs();
        return d;
    }

    /** The server's backup (FileMakerCallback's ok): kept on this phone, also shared when share; then after runs. */
    static void backupDownloaded(boolean share, Runnable after, JSONObject backup) {
        try {
            File kept = new FileMakerCallback(false, me, 0).make(backup);
            if (share) Maker.share(a, new FileMakerCallback(true, me, 1).make(backup), "json");
            a.toast("Backup " + kept.getName() + " kept on this phone");
        } catch (IOException e) { a.toast("The backup could not be written."); return; }
        after.run();
    }

    /** The backup kept among this phone's backups (FileMakerCallback kind 0). */
    static File keptBackup(boolean pretty, JSONObject by, JSONObject backup) throws IOException {
        return backupFile(backups(), pretty, by, backup);
    }

    /** The backup in the share folder, for the share sheet (FileMakerCallback other kinds). */
    static File sharedBackup(boolean pretty, JSONObject by, JSONObject backup) throws IOException {
        File d = new File(a.getCacheDir(), "made");
        d.mkdirs();
        return backupFile(d, pretty, by, backup);
    }

    /** The backup's books signed with the name of by (who made it), indented for reading when pretty (a shared copy). */
    static File backupFile(File dir, boolean pretty, JSONObject by, JSONObject backup) throws IOException {
        File f = new File(dir, "backup-" + backup.optString("day") + "-" + backup.optString("time") + ".json");
        try (OutputStream os = new java.io.FileOutputStream(f)) {
            backup.put("by", by.optString("name"));
            os.write((pretty ? backup.toString(2) : backup.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
        return f;
    }

    /** A kept backup to the share sheet (FileClickListener 0): shared files must sit in the share folder. */
    static void shareBackup(File file, View v) {
        File out = new File(a.getCacheDir(), "made/" + file.getName());
        out.getParentFile().mkdirs();
        try (OutputStream os = new java.io.FileOutputStream(out)) { os.write(Maker.read(file)); }
        catch (IOException e) { a.toast("The backup could not be read."); return; }
        Maker.share(a, out, "json");
    }

    /** A kept backup sent back to the server, once confirmed, to take the books' place (FileClickListener 1). */
    static void restoreBackup(File file, View v) {
        JSONObject src;
        try { src = new JSONObject(new String(Maker.read(file), StandardCharsets.UTF_8)); }
        catch (IOException | JSONException e) { a.toast("The backup could not be read."); return; }
        FileOkErrCallback done = new FileOkErrCallback(file, file.getName(), src);
        choose("Replace the books with this backup?", new String[]{"yes"}, new String[]{"Restore " + file.getName()}, "",
                k -> call("admin/restore", src, done, done));
    }

    /** A kept backup deleted from this phone (FileClickListener other kinds). */
    static void deleteBackup(File file, View v) {
        a.toast(file.getName() + (file.delete() ? " deleted" : " could not be deleted"));
        redraw();
    }

    /** The books restored from the backup (FileOkErrCallback's ok): what they hold now, by the reply now. */
    static void restored(File file, String name, JSONObject backup, JSONObject now) {
        a.toast("Restored " + name + " of " + nice(backup.optString("day")) + ": " + now.optInt("parties") + " parties, "
                + now.optInt("items") + " items, " + now.optInt("vouchers") + " vouchers");
    }

    /** A restore the server refused (FileOkErrCallback's err); the books stay as they were. */
    static void notRestored(File file, String name, JSONObject backup, String message, int code) {
        a.toast(name + " was not restored: " + message);
    }

    // ---- a form's refusal on its status line (Lambda2) ----------------------------------

    /**
     * The server's or the network's message under the form: ids 0 sign-in, 1 my password, 2 unlock,
     * 3 an owner's field, 4 a record form, 5 a sales bill; the panel has no form yet for the others.
     */
    static void $r8$lambda$lvrivHey__M0meANyNYVccj3Bds(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$SC3ro1qB_Z9_6yuGW2J_4mu0QFo(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$W9_3Z25nWMTQpdOPq7ARDwqqJ4g(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$5sNB1a8WhRXjmIq0J73AOLHWpbs(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$_HeDDJEBfQS2Otz2Bo7DUjxQSXU(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$tW2PEt_i3LLk9qyQoYXypVloUjU(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$flx6rd_fE1StdxGwAgmp_5iydl0(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$3vltggJozF6aaDirDbJpU3JC8EU(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$JM1agAkxXHYBa_YpMoiSs7sCJyE(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$ipVwZjWBXMJ_M8j961jIXQoBKLY(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$INDap1wep0iyPBopxAJ3LBIgHKM(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$28eeEs8yUsEOKCriXi1TakhBlPk(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$FmUy5G8sVxb27PEMcmLA2MaFDhc(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$Ycfwlk33rt4RKs_xE_zDDWohGe4(TextView tv, String s, int code) { tv.setText(s); }
    static void $r8$lambda$2z9xd1koCD_Y4paGe3Qy21EGqsU(TextView tv, String s, int code) { tv.setText(s); }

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
        Pick mark = k -> { cur[0] = k; draw[0].run(); onPick.pick(k); };
        draw[0] = () -> {
            row.removeAllViews();
            for (int i = 0; i < keys.length; i++) {
                String k = keys[i];
                TextView c = W.chip(labels[i], k.equals(cur[0]));
                c.setOnClickListener(new AdminClick45(mark, k, 1));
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
            b.addView(item(labels[i], null, k.equals(current) ? "\u2713" : null, null, 0, new AdminClick45(onPick, k, 0)));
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
