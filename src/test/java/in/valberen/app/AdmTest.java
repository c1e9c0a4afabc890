package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The admin panel as staff use it: sign-in, the menu, the reports, the lock and the account. */
@RunWith(RobolectricTestRunner.class)
public class AdmTest {
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before
    public void start() throws Exception {
        stub.Host.up();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        idle(4000);
        tap(a.getWindow().getDecorView(), "Skip"); // the first-run tour
        Adm.tok = null; // a session left by an earlier test in this sandbox
        Adm.locked = false;
        Adm.open();
        until(() -> has(top(), "Staff sign-in"));
    }

    @Test
    public void signInIsCheckedAndTheMenuFollowsRights() {
        signIn("meena", "wrong-password");
        until(() -> has(top(), "Wrong username or password."));
        assertNull(Adm.tok);
        signIn("meena", "counter#1");
        until(() -> has(top(), "Meena Joshi"));
        tap(top(), "Menu");
        assertTrue(has(top(), "Trial balance"));
        assertFalse(has(top(), "GSTR-1 JSON file")); // no GST right
        tap(top(), "Trial balance");
        until(() -> has(top(), "Debit total"));
        // A leaf the panel does not hold opens the website's admin at its menu path.
        tap(top(), "Menu");
        tap(top(), "Sales with GST");
        WebView w = find(top(), WebView.class);
        assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("menu=" + Adm.q("Transaction/Sales/Sales bills/Sales with GST")));
    }

    @Test
    public void everyReportShowsTheBooksForItsPeriodAndFilters() {
        signIn("owner", "Shop@2026");
        until(() -> has(top(), "Ravi Patel"));
        // report, shown by default, filter chip, shown after it, gone after it
        Object[][] reports = {
            {(Runnable) Rep::trial, "₹19,250.00", "7 days", "₹5,150.00", "₹19,250.00"},
            {(Runnable) Rep::partyTrial, "Kiran Shah", "Suppliers", "Metro CCTV Supply", "Kiran Shah"},
            {(Runnable) Rep::dayBook, "Sales bill S-1131 · Kiran Shah", "7 days", "Sales bill S-1138 · Anita Desai", "S-1131"},
            {(Runnable) Rep::stockSummary, "In stock 17 · received 0 · sold 4", "1 year", "In stock 17 · received 10 · sold 4", "received 0 · sold 4"},
            {(Runnable) Rep::itemSummary, "Opening 21 · In 0 · Out 4", "7 days", "Opening 17 · In 0 · Out 0", "Opening 21"},
            {(Runnable) Rep::ageing, "WD Purple 1TB surveillance disk", null, null, null},
            {(Runnable) Rep::serials, "HK2H4N0823A", "In stock", "WD1TB77X2K9", "HK2H4N0823A"},
            {(Runnable) Rep::business, "Dec 2026", "1 year", "Jun 2026", null},
            {(Runnable) Rep::customers, "Rahul Mehta", null, null, null},
            {(Runnable) Rep::quotes, "Q-31 · Patel Traders", "7 days", "Q-33 · Hotel Sapphire", "Q-31"},
            {(Runnable) Rep::repairs, "J-201 · Hikvision 8-channel DVR", "Ready for pickup (1)", "J-195 · CP Plus NVR", "J-201"},
        };
        for (Object[] r : reports) {
            idle(400);
            ((Runnable) r[0]).run();
            until(() -> has(top(), (String) r[1]));
            if (r[2] == null) continue;
            tap(top(), (String) r[2]);
            until(() -> has(top(), (String) r[3]) && (r[4] == null || !has(top(), (String) r[4])));
        }
    }

    @Test
    public void trialBalanceAgreesAndALedgerRunsItsBalance() {
        signIn("owner", "Shop@2026");
        until(() -> has(top(), "Ravi Patel"));
        Rep.trial();
        until(() -> has(top(), "Debit total"));
        tap(top(), "All");
        until(() -> has(top(), Adm.nice(LocalDate.of(2026, 12, 15).minusDays(3659).toString())));
        assertEquals(value("Debit total"), value("Credit total"));
        assertEquals("₹0.00", value("Difference"));

        Rep.ledgerPick();
        until(() -> has(top(), "Kiran Shah  ·  Sundry debtors"));
        tap(top(), "Kiran Shah  ·  Sundry debtors");
        until(() -> has(top(), "Ledger statement"));
        tap(top(), "All");
        until(() -> has(top(), "20 Nov 2025"));
        long bal = money(value("Opening"));
        List<String> t = texts(top());
        int rows = 0;
        for (int i = 1; i < t.size(); i++) {
            if (!t.get(i).contains(" · balance ")) continue;
            String amount = t.get(i - 1); // "Dr ₹…" or "Cr ₹…"
            bal += (amount.startsWith("Dr") ? 1 : -1) * money(amount);
            assertEquals(t.get(i), bal, money(t.get(i).split(" · balance ")[1]));
            rows++;
        }
        assertEquals(4, rows);
        assertEquals(bal, money(value("Closing")));
        assertEquals("₹8,638.00 Dr", value("Closing"));
    }

    @Test
    public void lockTextSizeAndTheme() {
        signIn("owner", "Shop@2026");
        until(() -> has(top(), "Ravi Patel"));
        View page = top();
        tap(top(), "A+");
        assertEquals(2, D.P.getInt("textSize", 1));
        assertEquals(1.15f, U.TS, 0);
        assertNotSame(page, top());
        boolean dark = U.dark;
        tap(top(), dark ? "\u2600" : "\u263E");
        assertEquals(!dark, W.dark);
        assertEquals(W.BG, ((ColorDrawable) top().getBackground()).getColor());

        tap(top(), "Lock now");
        assertTrue(Adm.locked);
        int pages = a.stack.size();
        a.goBack();
        assertEquals(pages, a.stack.size());
        edit(Adm.cover, "Password").setText("nope");
        tap(Adm.cover, "Unlock");
        until(() -> has(Adm.cover, "Wrong password."));
        edit(Adm.cover, "Password").setText("Shop@2026");
        tap(Adm.cover, "Unlock");
        until(() -> !Adm.locked);

        tap(top(), "Auto lock time");
        tap(top(), "1 minute");
        Adm.touch();
        idle(30_000);
        ctl.pause().resume();
        assertFalse(Adm.locked);
        idle(40_000);
        ctl.pause().resume();
        assertTrue(Adm.locked);
    }

    @Test
    public void passwordChangeThenSignOutAndBackIn() {
        signIn("owner", "Shop@2026");
        until(() -> has(top(), "Ravi Patel"));
        password("wrong", "Shop@2027");
        until(() -> has(top(), "Your current password is wrong."));
        a.closeSheet();
        idle(400);
        password("Shop@2026", "Shop@2027");
        until(() -> a.sheets.isEmpty());
        tap(top(), "Sign out");
        assertNull(Adm.tok);
        assertTrue(has(top(), "Staff sign-in"));
        signIn("owner", "Shop@2026");
        until(() -> has(top(), "Wrong username or password."));
        signIn("owner", "Shop@2027");
        until(() -> has(top(), "Ravi Patel"));
        password("Shop@2027", "Shop@2026"); // as it was, for the other tests on this server
        until(() -> a.sheets.isEmpty());
    }

    void password(String old, String now) {
        tap(top(), "Change my password");
        edit(top(), "Current password").setText(old);
        edit(top(), "New password").setText(now);
        tap(top(), "Save");
    }

    /** Types into the sign-in page and plays the bot-check page's part through its bridge. */
    void signIn(String user, String pass) {
        edit(top(), "Username").setText(user);
        edit(top(), "Password").setText(pass);
        tap(top(), "Sign in");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView w = d.isShowing() ? find(d.getWindow().getDecorView(), WebView.class) : null;
            if (w == null) continue;
            assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("/admin/check"));
            ((Adm$2) shadowOf(w).getJavascriptInterface("AdmCheck")).turnstile("token-from-the-check-page");
        }
        idle(100);
    }

    View top() { return !a.sheets.isEmpty() ? a.sheets.get(a.sheets.size() - 1) : a.stack.get(a.stack.size() - 1); }

    /** Clicks the first view under in that shows text and has (or sits in) a click listener. */
    static void tap(View in, String text) {
        List<TextView> hits = new ArrayList<>();
        all(in, TextView.class, hits);
        for (TextView v : hits) {
            if (!text.equals(v.getText().toString())) continue;
            for (View p = v; p != null; p = p.getParent() instanceof View && p != in ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) { p.performClick(); idle(400); return; }
        }
    }

    static EditText edit(View in, String hint) {
        List<EditText> out = new ArrayList<>();
        all(in, EditText.class, out);
        for (EditText e : out) if (hint.contentEquals(e.getHint())) return e;
        throw new AssertionError("no field " + hint);
    }

    static <T extends View> T find(View in, Class<T> type) {
        List<T> out = new ArrayList<>();
        all(in, type, out);
        return out.isEmpty() ? null : out.get(0);
    }

    static <T extends View> void all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
    }

    static List<String> texts(View in) {
        List<TextView> tv = new ArrayList<>();
        all(in, TextView.class, tv);
        List<String> out = new ArrayList<>();
        for (TextView t : tv) out.add(t.getText().toString());
        return out;
    }

    static boolean has(View in, String s) {
        for (String t : texts(in)) if (t.contains(s)) return true;
        return false;
    }

    /** The value beside a key on the page on top (Adm.kv rows). */
    String value(String key) {
        List<String> t = texts(top());
        return t.get(t.indexOf(key) + 1);
    }

    /** "₹8,638.00 Dr" → 863800, with Cr negative. */
    static long money(String s) {
        return (s.endsWith(" Cr") ? -1 : 1) * Long.parseLong(s.replaceAll("[^0-9]", ""));
    }

    /** Idles the main looper until ok, for at most 15 s of real time (the app's calls run on other threads). */
    static void until(BooleanSupplier ok) {
        for (long end = System.nanoTime() + 15_000_000_000L; !ok.getAsBoolean() && System.nanoTime() < end; ) {
            idle(50);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(ok.getAsBoolean());
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }
}
