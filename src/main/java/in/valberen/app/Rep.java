/*
 * Builds the admin panel's report and book pages: trial balances, ledger statements, day book,
 * stock, ageing, serials, business summary, customers, quotations and repair job cards. Each
 * report makes an Adm.ListPage, gives it a page.load runnable and runs it once. The load shows a
 * waiting state in page.box and calls an admin endpoint. Its callback clears page.box and rebuilds
 * it from the JSON reply: a summary card from sum() with Adm.kv rows, optional section headers
 * from head(), then one Adm.item per row. Pages with filter chips keep the current filter in a
 * one-element String array that the load and the chip callback share; picking a chip writes the
 * array and runs page.load again.
 */
package in.valberen.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports and book views, each built on the shared {@link Adm.ListPage}.
 */
final class Rep {

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private Rep() { }

    /**
     * A positive balance is read as debit and a negative one as credit, and the side is written
     * after the absolute amount; zero gets no side. For example, 2500 gives Adm.m(2500) + " Dr",
     * -2500 gives Adm.m(2500) + " Cr", and 0 gives only Adm.m(0).
     */
    public static String drcr(long v) {
        return v == 0 ? Adm.m(0) : Adm.m(Math.abs(v)) + (v > 0 ? " Dr" : " Cr");
    }

    /**
     * Pass-through to Adm.fmtQty, so quantity formatting stays in one place.
     */
    public static String qty(double q) { return Adm.fmtQty(q); }

    /**
     * Adds a padded summary card to box with a 12dp bottom margin and returns it, so callers can
     * append Adm.kv rows to the card and not to the page.
     */
    public static LinearLayout sum(LinearLayout box, String sub) {
        LinearLayout g = W.card();
        U.pad(g, 14, 12);
        // Only null skips the caption. An empty string, such as period() returns when there is no
        // fromDay, still adds a blank caption view.
        if (sub != null) g.addView(U.tv(sub, 12.5f, W.MUTED, 600),
                U.m(U.lpw(), 0, 0, 0, 4));
        g.setLayoutParams(U.m(U.lpw(), 0, 0, 0, 12));
        box.addView(g);
        return g;
    }

    /**
     * Section header row. The title fills the remaining width at weight 1, which pushes the
     * optional trailing text, such as a group's closing balance, to the right edge.
     */
    public static void head(LinearLayout box, String title, String trailing) {
        LinearLayout h = U.row();
        h.setPadding(U.dp(4), U.dp(10), U.dp(4), U.dp(6));
        // Locale.ROOT keeps the uppercasing the same on every device, whatever the user's language
        // settings.
        TextView t = U.tv(title.toUpperCase(Locale.ROOT), 12, W.BLUE, 800);
        t.setLetterSpacing(0.05f);
        h.addView(t, U.wt(1));
        if (trailing != null) h.addView(U.tv(trailing, 12.5f, W.INK, 800));
        box.addView(h, U.lpw());
    }

    /**
     * toDay is read only when fromDay exists. A reply with fromDay but no toDay passes the empty
     * string from optString to Adm.nice for the second half.
     */
    public static String period(JSONObject d) {
        if (d.has("fromDay"))
            return Adm.nice(d.optString("fromDay")) + " – " + Adm.nice(d.optString("toDay"));
        return "";
    }

    /**
     * Shows the note only for a null or zero-length array. Callers still make their own null check
     * before looping, because this adds views and does not return early.
     */
    public static void empty(LinearLayout box, JSONArray rows, String text) {
        if (rows == null || rows.length() == 0) Adm.note(box, text);
    }

    // ---- Trial balance -------------------------------------------------------

    public static void trial() {
        // Pages built with true as the third argument here are exactly the ones whose load query
        // sends page.days. The pages built with false send no days parameter.
        Adm.ListPage page = new Adm.ListPage("Trial balance", null, true);
        // page.load is assigned before the first run because the page keeps it, so later reloads
        // run the same loader again.
        page.load = new AdminRun6(page, 4);
        page.load.run();
    }

    // The page loads and callbacks of the reports are named methods, under the names the admin
    // panel's callback classes (AdminRun6, AdminPickOk68, AdminClick5, Adm$$ExternalSyntheticLambda3
    // and 8) call them by; the kind or id is noted on each.

    /** trial()'s page load (AdminRun6 kind 4). */
    public static void loadTrial(Adm.ListPage page) {
        // The waiting state put in page.box stays until the reply callback clears the box with
        // removeAllViews.
        Adm.wait(page.box);
        // The period is set only by page.days. The reply is passed with the page to the rows
        // callback, which rebuilds the whole box.
        Adm.call("admin/trial?days=" + page.days, null,
                new Adm$$ExternalSyntheticLambda8(page, 8));
    }

    /** trial()'s rows (Adm$$ExternalSyntheticLambda8 id 8). */
    public static void $r8$lambda$y98BRgw7_Voh6_qHp25lghcaetA(Adm.ListPage page, JSONObject d) {
        // Clears the waiting state and any earlier render, so a reload replaces the rows and does
        // not add them a second time.
        page.box.removeAllViews();
        JSONObject t = d.optJSONObject("totals");
        JSONObject s = d.optJSONObject("summary");
        // A missing totals or summary object becomes an empty one, so every optLong below reads 0
        // and does not fail on null.
        if (t == null) t = new JSONObject();
        if (s == null) s = new JSONObject();

        LinearLayout g = sum(page.box, period(d));
        Adm.kv(g, "Debit total", Adm.m(t.optLong("dr")));
        Adm.kv(g, "Credit total", Adm.m(t.optLong("cr")));
        // Only the size of the difference is shown; its sign is dropped by Math.abs.
        Adm.kv(g, "Difference", Adm.m(Math.abs(d.optLong("difference"))));
        Adm.kv(g, "Sales", Adm.m(s.optLong("sales")));
        Adm.kv(g, "Purchases", Adm.m(s.optLong("purchases")));
        Adm.kv(g, "Expenses", Adm.m(s.optLong("expenses")));
        Adm.kv(g, "Gross profit", Adm.m(s.optLong("grossProfit")));
        Adm.kv(g, "Net profit", Adm.m(s.optLong("netProfit")));
        Adm.kv(g, "Cash / bank",
                Adm.m(s.optLong("cash")) + " / " + Adm.m(s.optLong("bank")));

        // Each check is shown as a row. Level "ok" gets a green "OK" badge, and any other level,
        // or a missing one, gets an orange "Check" badge.
        JSONArray checks = d.optJSONArray("checks");
        if (checks != null) for (int i = 0; i < checks.length(); i++) {
            JSONObject c = checks.optJSONObject(i);
            boolean ok = "ok".equals(c.optString("level"));
            page.box.addView(Adm.item(c.optString("text"), null, null,
                    ok ? "OK" : "Check", ok ? W.OK : U.c("#EA580C"), null));
        }

        // Each group carries name, side, closing and its own rows array. The group header shows
        // its closing balance through drcr, and the group's ledgers are listed under it.
        JSONArray rows = d.optJSONArray("groups");
        // The empty note goes before the loop, so a reply with no groups shows only the summary,
        // the checks and this note.
        empty(page.box, rows, "No entries in this period.");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            head(page.box, r.optString("name") + " · " + r.optString("side"),
                    drcr(r.optLong("closing")));
            JSONArray lr = r.optJSONArray("rows");
            if (lr != null) for (int j = 0; j < lr.length(); j++) {
                JSONObject l = lr.optJSONObject(j);
                // The subtitle puts opening, debit and credit for the period on one line, and the
                // closing balance is the right-hand value.
                page.box.addView(Adm.item(l.optString("name"),
                        "Opening " + drcr(l.optLong("opening"))
                                + " · Dr " + Adm.m(l.optLong("dr"))
                                + " · Cr " + Adm.m(l.optLong("cr")),
                        drcr(l.optLong("closing")), null, 0,
                        v -> ledgerOf(l.optString("key"), l.optString("name"))));
            }
        }
    }

    // ---- Party-wise trial balance + ledger statement -------------------------

    public static void partyTrial() {
        // Held in a one-element array because the lambda can only capture an effectively final
        // local. The array lets the chip callback change the filter that later loads read.
        final String[] kind = {"all"};
        Adm.ListPage page = new Adm.ListPage("Party-wise trial balance", null, true);
        // The kind is read again on every run, so after a chip pick the same loader asks for the
        // new filter.
        page.load = () -> {
            Adm.wait(page.box);
            Adm.call("admin/party-trial?days=" + page.days + "&kind=" + kind[0], null,
                    new AdminPickOk68(page, kind, 8));
        };
        page.load.run();
    }

    /** partyTrial()'s rows and chips (AdminPickOk68 kind 8). */
    public static void fillPartyTrial(Adm.ListPage page, String[] kind, JSONObject d) {
        page.box.removeAllViews();
        // The chip bar is rebuilt on every render as the first view in the box. The current kind
        // is passed so that chip shows as chosen, and the keys all, customer and supplier are the
        // values sent as the kind parameter.
        page.box.addView(Adm.chipBar(new String[]{"all", "customer", "supplier"},
                new String[]{"All parties", "Customers", "Suppliers"}, kind[0],
                new AdminPickOk68(kind, page, 9)));
        JSONObject t = d.optJSONObject("totals");
        if (t == null) t = new JSONObject();
        LinearLayout g = sum(page.box, period(d));
        Adm.kv(g, "Parties", String.valueOf(t.optInt("count")));
        Adm.kv(g, "Debit", Adm.m(t.optLong("dr")));
        Adm.kv(g, "Credit", Adm.m(t.optLong("cr")));
        Adm.kv(g, "Closing Dr", Adm.m(t.optLong("closingDr")));
        Adm.kv(g, "Closing Cr", Adm.m(t.optLong("closingCr")));

        JSONArray rows = d.optJSONArray("rows");
        empty(page.box, rows, "No parties with entries.");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // The subtitle joins group, phone and city. trim removes the space left at the end
            // when the city is empty, and the entry count is appended after it.
            page.box.addView(Adm.item(r.optString("name"),
                    (r.optString("group") + " · " + r.optString("phone") + " "
                            + r.optString("city")).trim() + " · "
                            + r.optInt("entries") + " entries",
                    drcr(r.optLong("closing")),
                    r.optString("last").isEmpty() ? null : Adm.nice(r.optString("last")),
                    W.BLUE, v -> ledgerOf(r.optString("key"), r.optString("name"))));
        }
    }

    /** partyTrial()'s chip pick (AdminPickOk68 kind 9). */
    public static void pickPartyTrialKind(String[] kind, Adm.ListPage page, String k) {
        // The filter must be written before the reload, because page.load reads kind[0] when it
        // builds the query.
        kind[0] = k;
        page.load.run();
    }

    /** Pick any ledger, then show its statement. */
    public static void ledgerPick() {
        // Uses a 3660-day window, the widest in this file, to gather ledger keys from the trial
        // balance's groups. The reply goes to the method below.
        Adm.call("admin/trial?days=3660", null, Rep::$r8$lambda$_eH6l9up0CyFMY37RwXVryn5feQ);
    }

    /** ledgerPick()'s callback (Adm$$ExternalSyntheticLambda3, default). */
    public static void $r8$lambda$_eH6l9up0CyFMY37RwXVryn5feQ(JSONObject d) {
        // keys and labels are parallel lists: labels.get(i) describes keys.get(i), and the chooser
        // depends on that pairing.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        JSONArray groups = d.optJSONArray("groups");
        if (groups != null) for (int i = 0; i < groups.length(); i++) {
            JSONArray rows = groups.optJSONObject(i).optJSONArray("rows");
            if (rows == null) continue;
            for (int j = 0; j < rows.length(); j++) {
                JSONObject r = rows.optJSONObject(j);
                // A ledger listed under more than one group is added once, with the label of the
                // first group it appears in. The contains check is linear, so this loop is
                // quadratic in the number of ledgers.
                if (!keys.contains(r.optString("key"))) {
                    keys.add(r.optString("key"));
                    // The label separator is two spaces, a middle dot and two spaces. The chooser
                    // callback splits on the same string to get the ledger name back.
                    labels.add(r.optString("name") + "  ·  "
                            + groups.optJSONObject(i).optString("name"));
                }
            }
        }
        // With no ledgers there is nothing to choose, so the user gets a toast and no dialog
        // opens.
        if (keys.isEmpty()) { Adm.a.toast("No ledgers yet. Add a bill or entry first."); return; }
        String[] k = keys.toArray(new String[0]), l = labels.toArray(new String[0]);
        // The picked key is mapped back to its label through keys.indexOf, and the part before the
        // first separator becomes the page title. A ledger name that itself contains the separator
        // is cut at that point.
        Adm.choose("Ledger statement · choose a ledger", k, l, "", picked ->
                ledgerOf(picked, l[keys.indexOf(picked)].split("  ·  ")[0]));
    }

    public static void ledgerOf(String key, String name) {
        // A null or empty key opens nothing. Callers such as the trial balance rows depend on this
        // guard, because they pass their key unchecked.
        if (key == null || key.isEmpty()) return;
        // The page title is the ledger name passed in, not a name read from the reply.
        Adm.ListPage page = new Adm.ListPage(name, null, true);
        page.load = () -> {
            Adm.wait(page.box);
            // The key goes through Adm.q before it is put into the query string, while days comes
            // straight from the page.
            Adm.call("admin/party-ledger?key=" + Adm.q(key) + "&days=" + page.days,
                    null, new Adm$$ExternalSyntheticLambda8(page, 9));
        };
        page.load.run();
    }

    /** ledgerOf()'s rows (Adm$$ExternalSyntheticLambda8 id 9). */
    public static void $r8$lambda$PDSlwDPym7Av6HZdplA1sujgfko(Adm.ListPage page, JSONObject d) {
        page.box.removeAllViews();
        // Without a period the caption reads "Ledger statement · " with nothing after the
        // separator.
        LinearLayout g = sum(page.box, "Ledger statement · " + period(d));
        // Group and phone rows appear only when the reply has them, but opening, debit, credit and
        // closing are always shown, as 0 when missing.
        if (!d.optString("group").isEmpty()) Adm.kv(g, "Group", d.optString("group"));
        if (!d.optString("phone").isEmpty()) Adm.kv(g, "Phone", d.optString("phone"));
        Adm.kv(g, "Opening", drcr(d.optLong("opening")));
        Adm.kv(g, "Debit", Adm.m(d.optLong("dr")));
        Adm.kv(g, "Credit", Adm.m(d.optLong("cr")));
        Adm.kv(g, "Closing", drcr(d.optLong("closing")));

        JSONArray rows = d.optJSONArray("rows");
        empty(page.box, rows, "No entries in this period.");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // The amount column shows the debit when it is above zero and the credit otherwise, so
            // a row with both at 0 shows "Cr" with Adm.m(0).
            long dr = r.optLong("dr"), cr = r.optLong("cr");
            page.box.addView(Adm.item(
                    r.optString("text").isEmpty() ? r.optString("type") : r.optString("text"),
                    Adm.nice(r.optString("day")) + " · " + r.optString("type")
                            + " · balance " + drcr(r.optLong("balance")),
                    dr > 0 ? "Dr " + Adm.m(dr) : "Cr " + Adm.m(cr),
                    null, 0, "bill".equals(r.optString("doc")) && !r.optString("id").isEmpty()
                            ? v -> Adm.billView(r.optString("id")) : null));
        }
    }

    // ---- Day book ------------------------------------------------------------

    public static void dayBook() {
        Adm.ListPage page = new Adm.ListPage("Day book", null, true);
        page.load = new AdminRun6(page, 5);
        page.load.run();
    }

    /** dayBook()'s page load (AdminRun6 kind 5). */
    public static void loadDayBook(Adm.ListPage page) {
        Adm.wait(page.box);
        Adm.call("admin/daybook?days=" + page.days, null,
                new Adm$$ExternalSyntheticLambda8(page, 10));
    }

    /** dayBook()'s rows (Adm$$ExternalSyntheticLambda8 id 10). */
    public static void $r8$lambda$k1NQh8lOfUVlCNAs8qYseKVcFno(Adm.ListPage page, JSONObject d) {
        page.box.removeAllViews();
        // The caption appends the entry count to the period, and the count reads 0 when it is
        // missing.
        LinearLayout g = sum(page.box, period(d) + " · " + d.optInt("count") + " entries");
        JSONObject t = d.optJSONObject("totals");
        if (t != null) {
            // Every key in totals becomes its own summary row, labelled by the raw key name, so
            // the reply decides which totals appear.
            JSONArray keys = t.names();
            if (keys != null) for (int i = 0; i < keys.length(); i++)
                Adm.kv(g, keys.optString(i), Adm.m(t.optLong(keys.optString(i))));
        }
        JSONArray rows = d.optJSONArray("entries");
        empty(page.box, rows, "No entries in this period.");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Each entry's subtitle starts with the day. Then each debit leg and each credit leg
            // gets its own line, debits first.
            StringBuilder lines = new StringBuilder(Adm.nice(r.optString("day")));
            JSONArray dr = r.optJSONArray("dr"), cr = r.optJSONArray("cr");
            // Each leg is a two-element array of account name and amount. For example, a debit leg
            // of Cash with 5000 adds a line reading "Dr Cash" followed by two spaces and
            // Adm.m(5000).
            if (dr != null) for (int j = 0; j < dr.length(); j++)
                lines.append("\nDr ").append(dr.optJSONArray(j).optString(0))
                        .append("  ").append(Adm.m(dr.optJSONArray(j).optLong(1)));
            if (cr != null) for (int j = 0; j < cr.length(); j++)
                lines.append("\nCr ").append(cr.optJSONArray(j).optString(0))
                        .append("  ").append(Adm.m(cr.optJSONArray(j).optLong(1)));
            page.box.addView(Adm.item(r.optString("text"), lines.toString(),
                    Adm.m(r.optLong("amount")), r.optString("type"), W.BLUE,
                    "bill".equals(r.optString("doc"))
                            ? v -> Adm.billView(r.optString("id")) : null));
        }
    }

    // ---- Stock summary + item summary ----------------------------------------

    public static void stockSummary() {
        Adm.ListPage page = new Adm.ListPage("Stock summary", null, true);
        page.load = new AdminRun6(page, 6);
        page.load.run();
    }

    /** stockSummary()'s page load (AdminRun6 kind 6). */
    public static void loadStockSummary(Adm.ListPage page) {
        Adm.wait(page.box);
        Adm.call("admin/stock-summary?days=" + page.days, null,
                new Adm$$ExternalSyntheticLambda8(page, 11));
    }

    /** stockSummary()'s rows (Adm$$ExternalSyntheticLambda8 id 11). */
    public static void $r8$lambda$dt0qUvwQHl00a9aX3mD_i1eD6r8(Adm.ListPage page, JSONObject d) {
        page.box.removeAllViews();
        JSONObject t = d.optJSONObject("totals");
        if (t == null) t = new JSONObject();
        LinearLayout g = sum(page.box, period(d));
        Adm.kv(g, "Products", String.valueOf(t.optInt("products")));
        // Units, and received and sold below, are shown as raw numbers, while values and costs go
        // through Adm.m.
        Adm.kv(g, "Units in stock", String.valueOf(t.optLong("units")));
        Adm.kv(g, "Stock value (sale price)", Adm.m(t.optLong("value")));
        Adm.kv(g, "Stock value (cost)", Adm.m(t.optLong("cost")));
        Adm.kv(g, "Received / sold", t.optLong("received") + " / " + t.optLong("sold"));
        Adm.kv(g, "Low / out of stock", t.optInt("low") + " / " + t.optInt("out"));

        JSONArray cats = d.optJSONArray("categories");
        if (cats != null && cats.length() > 0) {
            head(page.box, "By category", null);
            LinearLayout cb = sum(page.box, null);
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.optJSONObject(i);
                // A category's label is its name, or its page field when the name is absent.
                Adm.kv(cb, c.optString("name", c.optString("page")),
                        Adm.m(c.optLong("value")));
            }
        }

        JSONArray items = d.optJSONArray("items");
        // A present but empty items array gets both the note and the "Items" header, because the
        // header only depends on the array not being null.
        empty(page.box, items, "No products yet.");
        if (items != null) {
            head(page.box, "Items", null);
            // The low-stock threshold comes from the reply and defaults to 3.
            int low = d.optInt("lowAt", 3);
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                long st = it.optLong("stock");
                page.box.addView(Adm.item(it.optString("title"),
                        "In stock " + st + " · received " + it.optLong("received")
                                + " · sold " + it.optLong("sold")
                                + " · price " + Adm.m(it.optLong("price")),
                        Adm.m(it.optLong("value")),
                        st <= 0 ? "Out of stock" : st <= low ? "Low" : null,
                        st <= 0 ? W.RED : U.c("#EA580C"), null));
            }
        }
    }

    public static void itemSummary() {
        Adm.ListPage page = new Adm.ListPage("Item stock summary", null, true);
        page.load = new AdminRun6(page, 7);
        page.load.run();
    }

    /** itemSummary()'s page load (AdminRun6 kind 7). */
    public static void loadItemSummary(Adm.ListPage page) {
        Adm.wait(page.box);
        Adm.call("admin/item-summary?days=" + page.days, null,
                new Adm$$ExternalSyntheticLambda8(page, 12));
    }

    /** itemSummary()'s rows (Adm$$ExternalSyntheticLambda8 id 12). */
    public static void $r8$lambda$Rxu8VUlKh54k9wRiwugSJrhpb6A(Adm.ListPage page, JSONObject d) {
        page.box.removeAllViews();
        JSONObject t = d.optJSONObject("totals");
        if (t == null) t = new JSONObject();
        LinearLayout g = sum(page.box, period(d));
        // Each total is shown as quantity, then value, for the opening, in, out and closing
        // positions.
        Adm.kv(g, "Opening", t.optLong("opening") + " · " + Adm.m(t.optLong("openingValue")));
        Adm.kv(g, "In", t.optLong("inQty") + " · " + Adm.m(t.optLong("inValue")));
        Adm.kv(g, "Out", t.optLong("outQty") + " · " + Adm.m(t.optLong("outValue")));
        Adm.kv(g, "Closing", t.optLong("closing") + " · " + Adm.m(t.optLong("closingValue")));
        Adm.kv(g, "Sales value", Adm.m(t.optLong("salesValue")));

        JSONArray items = d.optJSONArray("items");
        empty(page.box, items, "No stock movement in this period.");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            page.box.addView(Adm.item(it.optString("title"),
                    "Opening " + it.optLong("opening")
                            + " · In " + it.optLong("inQty")
                            + " · Out " + it.optLong("outQty")
                            + (it.optString("hsn").isEmpty() ? "" : " · HSN " + it.optString("hsn")),
                    it.optLong("closing") + " " + it.optString("unit", "Nos"),
                    it.isNull("closingValue") ? null : Adm.m(it.optLong("closingValue")),
                    W.BLUE, null));
        }
    }

    // ---- Ageing + serials ----------------------------------------------------

    public static void ageing() {
        // No day filter here: the ageing load sends no days parameter.
        Adm.ListPage page = new Adm.ListPage("Stock ageing", null, false);
        page.load = new AdminRun6(page, 8);
        page.load.run();
    }

    /** ageing()'s page load (AdminRun6 kind 8). */
    public static void loadAgeing(Adm.ListPage page) {
        Adm.wait(page.box);
        Adm.call("admin/stock-ageing", null,
                new Adm$$ExternalSyntheticLambda8(page, 13));
    }

    /** ageing()'s rows (Adm$$ExternalSyntheticLambda8 id 13). */
    public static void $r8$lambda$tfoxfvFfnHOVvYyJ_liDf8KaHuQ(Adm.ListPage page, JSONObject d) {
        page.box.removeAllViews();
        JSONObject t = d.optJSONObject("totals");
        if (t == null) t = new JSONObject();
        // The caption is the reply's as-of day, not a period.
        LinearLayout g = sum(page.box, "As of " + Adm.nice(d.optString("asOf")));
        Adm.kv(g, "Products", String.valueOf(t.optInt("products")));
        Adm.kv(g, "Quantity", String.valueOf(t.optLong("qty")));
        Adm.kv(g, "Value", Adm.m(t.optLong("value")));

        JSONArray buckets = d.optJSONArray("buckets");
        // Bucket labels come from the reply's top-level buckets array, and their quantities and
        // values from the bucket list inside totals, matched by index. The loop stops at the
        // shorter of the two, so surplus entries on either side are not shown.
        JSONArray totals = t.optJSONArray("buckets");
        if (buckets != null && totals != null)
            for (int i = 0; i < buckets.length() && i < totals.length(); i++) {
                Adm.kv(g, buckets.optString(i),
                        totals.optJSONObject(i).optLong("qty") + " · "
                                + Adm.m(totals.optJSONObject(i).optLong("value")));
            }

        JSONArray items = d.optJSONArray("items");
        empty(page.box, items, "No stock to show.");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // A badge shows the oldest stock's age. Over 180 days is red, over 90 is orange, and
            // 90 or less is green, so 120 days is orange and 181 is red.
            int days = it.optInt("oldestDays");
            page.box.addView(Adm.item(it.optString("title"),
                    "Qty " + it.optLong("qty")
                            + (it.isNull("avgDays") ? "" : " · average " + it.optInt("avgDays") + " days"),
                    Adm.m(it.optLong("value")), "Oldest " + days + " days",
                    days > 180 ? W.RED : days > 90 ? U.c("#EA580C") : W.OK, null));
        }
    }

    public static void serials() {
        // The empty string stands for all serials. It also means no query string is sent, as the
        // load below checks.
        final String[] status = {""};
        Adm.ListPage page = new Adm.ListPage("Serial number register", null, false);
        page.load = () -> {
            Adm.wait(page.box);
            Adm.call("admin/serials" + (status[0].isEmpty() ? "" : "?status=" + status[0]),
                    null, new AdminPickOk68(page, status, 11));
        };
        page.load.run();
    }

    /** serials()'s rows and chips (AdminPickOk68 kind 11). */
    public static void fillSerials(Adm.ListPage page, String[] status, JSONObject d) {
        page.box.removeAllViews();
        // The empty key is the "All" chip, and "in" and "sold" are sent as the status parameter.
        page.box.addView(Adm.chipBar(new String[]{"", "in", "sold"},
                new String[]{"All", "In stock", "Sold"}, status[0],
                new AdminPickOk68(status, page, 10)));
        JSONArray rows = d.optJSONArray("serials");
        empty(page.box, rows, "No serial numbers yet.");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // A serial counts as sold when it has a bill number, whatever its status field says.
            // This choice sets its colour, its bill text and whether it can be tapped.
            boolean sold = !r.optString("billNo").isEmpty();
            page.box.addView(Adm.item(r.optString("serial"),
                    r.optString("title")
                            + (r.optString("inDay").isEmpty() ? "" : " · in " + Adm.nice(r.optString("inDay")))
                            + (sold ? " · bill " + r.optString("billNo") + " " + Adm.nice(r.optString("outDay")) : ""),
                    null, cap(r.optString("status")), sold ? W.BLUE : W.OK,
                    sold && !r.optString("billId").isEmpty()
                            ? v -> Adm.billView(r.optString("billId")) : null));
        }
    }

    /** serials()'s chip pick (AdminPickOk68 kind 10). */
    public static void pickSerialStatus(String[] status, Adm.ListPage page, String s) {
        // The status must be set before the reload, because page.load builds its URL from
        // status[0].
        status[0] = s;
        page.load.run();
    }

    /**
     * Replaces underscores with spaces before passing the text to Adm.cap, so compound status keys
     * become separate words.
     */
    public static String cap(String s) { return Adm.cap(s.replace('_', ' ')); }

    // ---- Business report + customers ------------------------------------------

    public static void business() {
        Adm.ListPage page = new Adm.ListPage("Business report", null, true);
        page.load = new AdminRun6(page, 9);
        page.load.run();
    }

    /** business()'s page load (AdminRun6 kind 9). */
    public static void loadBusiness(Adm.ListPage page) {
        Adm.wait(page.box);
        Adm.call("admin/report?days=" + page.days, null,
                new Adm$$ExternalSyntheticLambda8(page, 14));
    }

    /** business()'s rows (Adm$$ExternalSyntheticLambda8 id 14). */
    public static void $r8$lambda$AvbDtV9ZH1ytNhSGPjSYY9FrT_k(Adm.ListPage page, JSONObject d) {
        page.box.removeAllViews();
        JSONObject t = d.optJSONObject("totals");
        if (t == null) t = new JSONObject();
        LinearLayout g = sum(page.box, period(d));
        Adm.kv(g, "Sales", Adm.m(t.optLong("sales")));
        // Bills and online orders are shown as two counts in one row.
        Adm.kv(g, "Bills / online orders", t.optInt("bills") + " / " + t.optInt("orders"));
        Adm.kv(g, "GST collected", Adm.m(t.optLong("tax")));
        Adm.kv(g, "Purchases (stock in)", Adm.m(t.optLong("stock")));
        Adm.kv(g, "Expenses", Adm.m(t.optLong("expense")));
        Adm.kv(g, "Net", Adm.m(t.optLong("net")));

        JSONArray months = d.optJSONArray("months");
        if (months != null && months.length() > 0) {
            head(page.box, "Month by month", null);
            // Months are walked from the last array element to the first, so they are listed in
            // the reverse of the reply's order.
            for (int i = months.length() - 1; i >= 0; i--) {
                JSONObject m = months.optJSONObject(i);
                // A month with zero sales, zero expense and zero stock is skipped, even if it has
                // bills or orders.
                if (m.optLong("sales") == 0 && m.optLong("expense") == 0 && m.optLong("stock") == 0) continue;
                // Appending "-01" turns the month into a first-of-month day that Adm.nice can
                // format. A leading "01 " is then removed from the result, so only the month part
                // remains when Adm.nice puts the day first.
                page.box.addView(Adm.item(Adm.nice(m.optString("month") + "-01").replaceFirst("^01 ", ""),
                        m.optInt("bills") + " bills · " + m.optInt("orders") + " orders"
                                + " · expense " + Adm.m(m.optLong("expense"))
                                + " · stock " + Adm.m(m.optLong("stock")),
                        Adm.m(m.optLong("sales")),
                        "Net " + Adm.m(m.optLong("net")),
                        m.optLong("net") >= 0 ? W.OK : W.RED, null));
            }
        }

        JSONArray cats = d.optJSONArray("categories");
        if (cats != null && cats.length() > 0) {
            head(page.box, "Sales by category", null);
            LinearLayout cb = sum(page.box, null);
            for (int i = 0; i < cats.length(); i++)
                Adm.kv(cb, cats.optJSONObject(i).optString("name"),
                        Adm.m(cats.optJSONObject(i).optLong("amount")));
        }
    }

    public static void customers() {
        Adm.ListPage page = new Adm.ListPage("Website customers", null, false);
        page.load = new AdminRun6(page, 10);
        page.load.run();
    }

    /** customers()'s page load (AdminRun6 kind 10). */
    public static void loadCustomers(Adm.ListPage page) {
        Adm.wait(page.box);
        Adm.call("admin/customers", null,
                new Adm$$ExternalSyntheticLambda8(page, 15));
    }

    /** customers()'s rows (Adm$$ExternalSyntheticLambda8 id 15). */
    public static void $r8$lambda$MS_OVZ83ZpqqTeKi4uWqCiQjxQE(Adm.ListPage page, JSONObject d) {
        page.box.removeAllViews();
        JSONObject pickup = d.optJSONObject("pickup");
        JSONArray rows = d.optJSONArray("customers");
        LinearLayout g = sum(page.box, null);
        // The customer count is the length of the returned list, or 0 when there is none; no total
        // field is read.
        Adm.kv(g, "Customers", String.valueOf(rows == null ? 0 : rows.length()));
        if (pickup != null)
            Adm.kv(g, "Shop pickup orders",
                    pickup.optInt("orders") + " · " + Adm.m(pickup.optLong("spent")));

        empty(page.box, rows, "No website customers yet.");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject c = rows.optJSONObject(i);
            // Only digits are kept from the phone to build the WhatsApp link, while the subtitle
            // shows the phone as given.
            String phone = c.optString("phone").replaceAll("[^0-9]", "");
            page.box.addView(Adm.item(c.optString("name", "Customer"),
                    (c.optString("phone") + " " + c.optString("city")).trim()
                            + " · " + c.optInt("orders") + " orders"
                            + " · last " + Adm.day(c.optLong("last")),
                    Adm.m(c.optLong("spent")), null, 0,
                    phone.length() >= 10
                            ? v -> Store.openWa("https://wa.me/"
                            + (phone.length() == 10 ? "91" + phone : phone)) : null));
        }
    }

    // ---- Quotations ------------------------------------------------------------

    public static void quotes() {
        // The "New" link is shown only when Adm.can allows action 'a' on quotes; otherwise the
        // page has no header link.
        Adm.ListPage page = new Adm.ListPage("Sales quotations",
                Adm.can("quotes", 'a') ? Adm.link("New", Rep::newQuote) : null, true);
        page.load = new AdminRun6(page, 11);
        page.load.run();
    }

    /** quotes()'s "New" link (AdminClick5 kind 28). */
    public static void newQuote(View v) {
        // Opens the quotation form in the web view under the given title and path.
        Adm.web("New quotation", "Transaction/Sales/Sales quotation");
    }

    /** quotes()'s page load (AdminRun6 kind 11). */
    public static void loadQuotes(Adm.ListPage page) {
        Adm.wait(page.box);
        Adm.call("admin/quotes?days=" + page.days, null,
                new Adm$$ExternalSyntheticLambda8(page, 16));
    }

    /** quotes()'s rows (Adm$$ExternalSyntheticLambda8, default). */
    public static void $r8$lambda$42eYQIb0zllzK4sLYjKu0HEv7D4(Adm.ListPage page, JSONObject d) {
        page.box.removeAllViews();
        JSONObject t = d.optJSONObject("totals");
        if (t == null) t = new JSONObject();
        LinearLayout g = sum(page.box, period(d));
        Adm.kv(g, "Quotations", t.optInt("count") + " · " + Adm.m(t.optLong("total")));
        Adm.kv(g, "Open", t.optInt("open") + " · " + Adm.m(t.optLong("openValue")));
        Adm.kv(g, "Billed", String.valueOf(t.optInt("billed")));

        JSONArray rows = d.optJSONArray("quotes");
        empty(page.box, rows, "No quotations in this period.");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Billed and won show green, lost and cancelled faint, and any other status blue.
            String st = r.optString("status");
            page.box.addView(Adm.item(r.optString("no") + " · " + r.optString("name"),
                    Adm.nice(r.optString("day"))
                            + (r.optString("validTill").isEmpty() ? "" : " · valid till " + Adm.nice(r.optString("validTill")))
                            + (r.optString("invoiceNo").isEmpty() ? "" : " · bill " + r.optString("invoiceNo"))
                            + (r.optBoolean("gst") ? " · GST" : ""),
                    Adm.m(r.optLong("total")), cap(st),
                    "billed".equals(st) || "won".equals(st) ? W.OK
                            : "lost".equals(st) || "cancelled".equals(st) ? W.FAINT : W.BLUE,
                    !r.optString("invoiceId").isEmpty()
                            ? v -> Adm.billView(r.optString("invoiceId"))
                            : v -> Adm.webDoc("Quotation " + r.optString("no"), "quote", r.optString("id"))));
        }
    }

    // ---- Repair job cards ------------------------------------------------------

    public static void repairs() {
        final String[] status = {""};
        // Adding repairs follows the same permission check as quotations, here for the repairs
        // area.
        Adm.ListPage page = new Adm.ListPage("Repair job cards",
                Adm.can("repairs", 'a') ? Adm.link("New", Rep::newRepair) : null, false);
        page.load = () -> {
            Adm.wait(page.box);
            // An empty status sends no query string, so the endpoint's default list is shown.
            Adm.call("admin/repairs" + (status[0].isEmpty() ? "" : "?status=" + status[0]),
                    null, new AdminPickOk68(page, status, 12));
        };
        page.load.run();
    }

    /** repairs()'s "New" link (AdminClick5, default). */
    public static void newRepair(View v) {
        Adm.web("Repair job card", "Transaction/Service/Repair job card");
    }

    /** repairs()'s rows and chips (AdminPickOk68, default ok). */
    public static void fillRepairs(Adm.ListPage page, String[] status, JSONObject d) {
        page.box.removeAllViews();
        // states maps each status key to its display label, and counts maps the same keys to how
        // many job cards have that status.
        JSONObject states = d.optJSONObject("states");
        JSONObject counts = d.optJSONObject("counts");
        ArrayList<String> keys = new ArrayList<>(), labels = new ArrayList<>();
        // "All" is always the first chip and uses the empty key, which the load sends as no
        // filter.
        keys.add(""); labels.add("All");
        if (states != null) {
            JSONArray names = states.names();
            if (names != null) for (int i = 0; i < names.length(); i++) {
                String k = names.optString(i);
                int c = counts == null ? 0 : counts.optInt(k);
                // A state gets a chip only if it has job cards or is the current filter. For
                // example, a chosen state whose count drops to 0 still shows as "label (0)", so
                // the selection stays visible.
                if (c != 0 || k.equals(status[0])) {
                    keys.add(k);
                    labels.add(states.optString(k) + " (" + c + ")");
                }
            }
        }
        page.box.addView(Adm.chipBar(keys.toArray(new String[0]),
                labels.toArray(new String[0]), status[0], new AdminPickOk68(status, page, 12)));

        JSONArray rows = d.optJSONArray("repairs");
        empty(page.box, rows, "No repair job cards.");
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            String st = r.optString("status");
            JSONObject cust = r.optJSONObject("customer");
            // The nested customer's name and phone are preferred over the card's own name and
            // phone. trim lets a card with neither give an empty string.
            String who = (cust != null
                    ? cust.optString("name") + " " + cust.optString("phone")
                    : r.optString("name") + " " + r.optString("phone")).trim();
            page.box.addView(Adm.item(r.optString("no") + " · " + r.optString("device"),
                    (who.isEmpty() ? "" : who + " · ")
                            + r.optString("issue") + " · " + Adm.day(r.optLong("created")),
                    r.optLong("quote") > 0 ? Adm.m(r.optLong("quote")) : null,
                    r.optString("statusLabel", st),
                    "delivered".equals(st) ? W.OK
                            : "cancelled".equals(st) || "declined".equals(st) ? W.FAINT
                            : "ready".equals(st) ? W.OK : W.BLUE, null));
        }
    }

    /** repairs()'s chip pick (AdminPickOk68, default pick). */
    public static void pickRepairStatus(String[] status, Adm.ListPage page, String s) {
        // The filter is written before page.load runs so the reload requests only the picked
        // status.
        status[0] = s;
        page.load.run();
    }
}
