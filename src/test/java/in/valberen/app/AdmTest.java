/*
 * Runs the admin panel the way staff use it, each test starting from AdmBase's sign-in page. The
 * tests check that sign-in refuses a wrong password and that the menu hides entries the user has
 * no right to. Every Rep report is opened with and without a filter chip. A trial balance and a
 * ledger are totalled by hand against what the page shows. The tests also cover text size, theme,
 * the lock and its auto-lock timer, and a password change. The password change is put back at the
 * end for the other tests.
 */
package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import java.time.LocalDate;
import java.util.List;
import org.junit.Test;

/** The admin panel as staff use it: sign-in, the menu, the reports, the lock and the account. */
public class AdmTest extends AdmBase {
    @Test
    public void signInIsCheckedAndTheMenuFollowsRights() {
        // A refused sign-in leaves Adm.tok null, so no session carries into the next attempt.
        signIn("meena", "wrong-password", "Wrong username or password.");
        assertNull(Adm.tok);
        signIn("meena", "counter#1", "Meena Joshi");
        tap(top(), "Menu");
        assertTrue(has(top(), "Trial balance"));
        assertFalse(has(top(), "GSTR-1 JSON file")); // no GST right
        tap(top(), "Trial balance");
        until(() -> has(top(), "Debit total"));
        // A leaf the panel does not hold opens the website's admin at its menu path.
        tap(top(), "Menu");
        tap(top(), "Sales with GST");
        WebView w = find(top(), WebView.class);
        // The website is opened at the leaf's full menu path, encoded the same way Adm.q encodes
        // it.
        assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("menu=" + Adm.q("Transaction/Sales/Sales bills/Sales with GST")));
    }

    @Test
    public void everyReportShowsTheBooksForItsPeriodAndFilters() {
        signIn("owner", "Shop@2026", "Ravi Patel");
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
            // Lets the previous report's page settle before the next one is opened over it.
            idle(400);
            ((Runnable) r[0]).run();
            until(() -> has(top(), (String) r[1]));
            // A null chip means the report has only its default view to check.
            if (r[2] == null) continue;
            tap(top(), (String) r[2]);
            until(() -> has(top(), (String) r[3]) && (r[4] == null || !has(top(), (String) r[4])));
        }
    }

    @Test
    public void trialBalanceAgreesAndALedgerRunsItsBalance() {
        signIn("owner", "Shop@2026", "Ravi Patel");
        Rep.trial();
        until(() -> has(top(), "Debit total"));
        tap(top(), "All");
        // The "All" period starts this many days before the books' day, and the page shows that
        // start date as Adm.nice formats it.
        until(() -> has(top(), Adm.nice(LocalDate.of(2026, 12, 15).minusDays(3659).toString())));
        assertEquals(value("Debit total"), value("Credit total"));
        assertEquals("₹0.00", value("Difference"));

        Rep.ledgerPick();
        until(() -> has(top(), "Kiran Shah  ·  Sundry debtors"));
        tap(top(), "Kiran Shah  ·  Sundry debtors");
        until(() -> has(top(), "Ledger statement"));
        tap(top(), "All");
        until(() -> has(top(), "20 Nov 2025"));
        // money turns "₹8,638.00 Dr" into 863800 and makes Cr amounts negative. The running
        // balance starts from Opening.
        long bal = money(value("Opening"));
        List<String> t = texts(top());
        int rows = 0;
        for (int i = 1; i < t.size(); i++) {
            // A row's balance line holds " · balance ", and the amount text sits just before it,
            // starting with Dr or Cr.
            if (!t.get(i).contains(" · balance ")) continue;
            String amount = t.get(i - 1); // "Dr ₹…" or "Cr ₹…"
            // A Dr amount adds to the balance and a Cr amount subtracts, so each printed balance
            // must match the sum so far.
            bal += (amount.startsWith("Dr") ? 1 : -1) * money(amount);
            assertEquals(t.get(i), bal, money(t.get(i).split(" · balance ")[1]));
            rows++;
        }
        // Four ledger rows are checked, and the last running balance must equal Closing.
        assertEquals(4, rows);
        assertEquals(bal, money(value("Closing")));
        assertEquals("₹8,638.00 Dr", value("Closing"));
    }

    @Test
    public void lockTextSizeAndTheme() {
        signIn("owner", "Shop@2026", "Ravi Patel");
        View page = top();
        tap(top(), "A+");
        // A+ raises the saved textSize from 1 to 2, which sets the text scale to 1.15.
        assertEquals(2, D.P.getInt("textSize", 1));
        assertEquals(1.15f, U.TS, 0);
        // A new text size rebuilds the page, so the page on top is a new view.
        assertNotSame(page, top());
        boolean dark = U.dark;
        // The theme button's label depends on the current mode, so the test picks the label it
        // should see.
        tap(top(), dark ? "\u2600" : "\u263E");
        assertEquals(!dark, W.dark);
        assertEquals(W.BG, ((ColorDrawable) top().getBackground()).getColor());

        tap(top(), "Lock now");
        assertTrue(Adm.locked);
        int pages = a.stack.size();
        // While locked, going back leaves the page stack as it was.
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
        // touch marks the last activity, and the auto-lock timer counts from it.
        Adm.touch();
        idle(30_000);
        ctl.pause().resume();
        // After 30 s the 1-minute limit has not passed, so pausing and resuming does not lock.
        assertFalse(Adm.locked);
        idle(40_000);
        ctl.pause().resume();
        // After 30 + 40 = 70 s, which is past 60, resuming locks the panel.
        assertTrue(Adm.locked);
    }

    @Test
    public void passwordChangeThenSignOutAndBackIn() {
        signIn("owner", "Shop@2026", "Ravi Patel");
        password("wrong", "Shop@2027");
        until(() -> has(top(), "Your current password is wrong."));
        a.closeSheet();
        idle(400);
        password("Shop@2026", "Shop@2027");
        until(() -> a.sheets.isEmpty());
        tap(top(), "Sign out");
        assertNull(Adm.tok);
        assertTrue(has(top(), "Staff sign-in"));
        // Once changed, the old password is refused at sign-in.
        signIn("owner", "Shop@2026", "Wrong username or password.");
        signIn("owner", "Shop@2027", "Ravi Patel");
        password("Shop@2027", "Shop@2026"); // as it was, for the other tests on this server
        until(() -> a.sheets.isEmpty());
    }

    void password(String old, String now) {
        tap(top(), "Change my password");
        edit(top(), "Current password").setText(old);
        edit(top(), "New password").setText(now);
        tap(top(), "Save");
    }
}
