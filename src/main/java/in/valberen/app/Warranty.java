/*
 * Builds a tappable Home card that opens a warranty-check page, and the page that checks a serial
 * number against the shop API. The page trims the typed serial, URL-encodes it into the warranty
 * query and passes it to Store.api. When the call returns, the page's result column is cleared and
 * then shows either the status card built by card or the error text. card reads the reply's
 * fields, and day rewrites its dates for display.
 */
package in.valberen.app;

import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/** Warranty lookup by serial number: the Home card and its page, answered by the shop API's warranty endpoint. */
final class Warranty {
    static View homeCard(final MainActivity a) {
        // The whole card is the tap target, and a tap opens the check page for the same activity.
        LinearLayout c = U.tapCard(new View.OnClickListener() { public void onClick(View v) { open(a); } });
        LinearLayout r = Screens.iconRow("i-safe", "Is it still in warranty?",
            "Enter the serial number of a product bought from us.", U.c("#0f766e"));
        // Keeps the trailing i-right icon at the vertical middle of the two-line text beside it.
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(U.ico("i-right", 18, U.FAINT));
        c.addView(r);
        return c;
    }

    static void open(final MainActivity a) {
        LinearLayout body = Screens.body();
        body.addView(U.p("The serial number is on the product's label, its box or your bill."));
        // The keyboard types capitals and offers no suggestions, so a serial is not altered by
        // autocomplete.
        final EditText serial = Screens.input(a, "Serial number", InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Screens.add(body, serial, 14);
        // The button's listener and both API callbacks share this one column, so every outcome
        // lands in the same place under the button.
        final LinearLayout result = U.col();
        Screens.add(body, U.primary("Check warranty", "i-search", new View.OnClickListener() { public void onClick(View v) {
            String s = serial.getText().toString().trim();
            // Clearing first means a new press never shows an older card or error next to the new
            // message.
            result.removeAllViews();
            // An empty serial never reaches the server.
            if (s.isEmpty()) { result.addView(U.tv("Enter the serial number first.", 13.5f, U.RED, 700)); return; }
            // The ok and fail callbacks below each clear the column before adding their view,
            // which replaces this placeholder.
            result.addView(U.tv("Checking\u2026", 13.5f, U.MUTED, 600));
            // Uri.encode keeps spaces, slashes or ampersands in a serial from breaking the query.
            // For example, "AB 12/3" is sent as "AB%2012%2F3".
            Store.api("warranty?serial=" + Uri.encode(s), null, new Store.Done() {
                public void ok(JSONObject d) { result.removeAllViews(); result.addView(card(d)); }
                public void fail(String error, JSONObject d) { result.removeAllViews(); result.addView(U.tv(error, 13.5f, U.RED, 700)); }
            });
        }}), 12);
        Screens.add(body, result, 16);
        a.push("Warranty check", body);
    }

    /** The item, its serial, sale date and warranty end, with an in or out of warranty pill. */
    static View card(JSONObject d) {
        // optBoolean falls back to false, so a reply without inWarranty shows the red "Out of
        // warranty" pill.
        boolean in = d.optBoolean("inWarranty");
        LinearLayout c = U.card();
        LinearLayout head = U.row();
        head.addView(U.h(d.optString("title"), 17), U.wt(1));
        head.addView(U.pill(in ? "In warranty" : "Out of warranty", in ? U.OK : U.RED));
        c.addView(head);
        // Each row is {icon, label, value}. The loop passes the value before the label to iconRow,
        // the same order as the title and line under it in homeCard.
        String[][] rows = {{"i-qr", "Serial", d.optString("serial")}, {"i-cal", "Sold on", day(d.optString("outDay"))},
            {"i-shield", "Warranty until", day(d.optString("warrantyEnd"))}};
        for (String[] r : rows) c.addView(Screens.iconRow(r[0], r[2], r[1], U.BLUE), U.m(U.lpw(), 0, 12, 0, 0));
        return c;
    }

    /** "2025-11-20" as "20 Nov 2025"; anything else as given. */
    static String day(String iso) {
        // Locale.US keeps English month abbreviations on any device. parse reads only the leading
        // yyyy-MM-dd, so a value with a time after the day still formats. An empty string from
        // optString fails to parse and is returned as it was.
        try { return new SimpleDateFormat("d MMM yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)); }
        catch (Exception e) { return iso; }
    }
}
