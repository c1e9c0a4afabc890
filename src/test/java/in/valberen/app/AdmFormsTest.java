/*
 * Owner and staff sessions drive the admin panel's own forms against the stub host. The tests save
 * and list a party, with rights enforced by the server. They search lists locally and on the
 * server, and save a GST bill after a stock check. They share a bill's PDF, then walk the
 * outstanding, order, purchase and cash-book pages with their filter chips. Each test starts from
 * AdmBase's sign-in page. Freshly reset books after each test keep saved parties and bills out of
 * the others.
 */
package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The admin panel's own pages: a party saved and listed, a list searched and filtered, a bill saved, its PDF shared. */
public class AdmFormsTest extends AdmBase {
    @After
    public void books() { stub.Host.freshBooks(); } // what was saved here leaves the other tests' books as they were

    @Test
    public void aPartyIsSavedAndListedAndRightsAreKept() {
        signIn("owner", "Shop@2026", "Open the menu");
        menu("Parties");
        until(() -> has(top(), "Kiran Shah"));
        tap(top(), "New");
        // Saving with no name is refused on the form before anything is sent, so the supplier
        // choice is kept while the name is filled in.
        tap(top(), "Supplier");
        tap(top(), "Save");
        until(() -> has(top(), "Enter the name."));
        edit(top(), "Name").setText("Gujarat Cables");
        edit(top(), "Phone").setText("9825099999");
        edit(top(), "City").setText("Rajkot");
        tap(top(), "Save");
        // The sheet closing and the new party appearing on the list shows the save went through.
        until(() -> a.sheets.isEmpty() && has(top(), "Gujarat Cables"));
        tap(top(), "Suppliers");
        until(() -> has(top(), "Metro CCTV Supply") && !has(top(), "Kiran Shah"));
        // A supplier row shows its type, phone and city joined on one line.
        assertTrue(has(top(), "Supplier · 9825099999 Rajkot"));

        // Staff who may only view parties are refused a change by the server.
        tap(top(), "Menu");
        tap(top(), "Sign out");
        signIn("meena", "counter#1", "Open the menu");
        menu("Parties");
        until(() -> has(top(), "Gujarat Cables"));
        // Staff with view-only rights get no New button, but can still open a party's form; the
        // server then refuses the change.
        assertFalse(has(top(), "New"));
        tap(top(), "Gujarat Cables");
        edit(top(), "City").setText("Surat");
        tap(top(), "Save");
        until(() -> has(top(), "You may not change parties."));
    }

    @Test
    public void aListIsSearchedAndFiltered() {
        signIn("owner", "Shop@2026", "Open the menu");
        menu("Parties");
        until(() -> has(top(), "Kiran Shah"));
        edit(top(), "Search").setText("ahm");
        // The search filters the loaded rows on the phone: "ahm" keeps only the two parties that
        // match it, in list order.
        assertEquals(List.of("Kiran Shah", "Sunrise Securities"), rows("Kiran Shah", "Anita Desai", "Patel Traders", "Sunrise Securities", "Metro CCTV Supply"));
        tap(top(), "Suppliers"); // the server's filter, with the search kept
        until(() -> !has(top(), "Kiran Shah"));
        // The Suppliers chip reloads from the server but leaves the typed search in place and
        // applied to the new rows.
        assertEquals("ahm", edit(top(), "Search").getText().toString());
        assertEquals(List.of("Sunrise Securities"), rows("Kiran Shah", "Sunrise Securities", "Metro CCTV Supply"));
        edit(top(), "Search").setText("zzz");
        assertTrue(has(top(), "No parties found."));

        menu("Sales GST bills"); // bills are searched on the server once typing pauses
        until(() -> has(top(), "S-1138 · Anita Desai"));
        edit(top(), "Search bills").setText("kir");
        // Two quick edits leave only "kiran" to be sent once typing pauses.
        edit(top(), "Search bills").setText("kiran");
        until(() -> !has(top(), "S-1138 · Anita Desai"));
        assertTrue(has(top(), "S-1131 · Kiran Shah"));
        // value reads the text just after the "Bills" label, which is the count of bills the
        // search found.
        assertEquals("1", value("Bills"));
    }

    @Test
    public void aNewBillIsCheckedSavedAndShown() {
        signIn("owner", "Shop@2026", "Open the menu");
        menu("Sales GST bills");
        until(() -> has(top(), "S-1138 · Anita Desai"));
        tap(top(), "New bill");
        until(() -> has(top(), "Choose party"));
        tap(top(), "Choose party");
        tap(top(), "Anita Desai");
        edit(top(), "Item").performClick();
        idle(400);
        tap(top(), "12V 10A power supply · 5 Nos in stock");
        // Choosing the item fills the rate from its price.
        assertEquals("950.00", edit(top(), "Rate (₹)").getText().toString());
        edit(top(), "Qty").setText("9");
        // 9 × ₹950 is ₹8,550. At 18% GST that adds ₹1,539, giving a total of ₹10,089.
        assertTrue(has(top(), "Net ₹8,550.00 · GST ₹1,539.00 · Total ₹10,089.00"));
        tap(top(), "Save bill");
        // The server checks stock on save: 9 asked against 5 in stock is refused with this
        // message.
        until(() -> has(top(), "Only 5 of 12V 10A power supply in stock."));
        edit(top(), "Qty").setText("2");
        tap(top(), "Save bill");
        until(() -> has(top(), "Bill S-1139"));
        assertEquals("Anita Desai", value("Party"));
        // 2 × ₹950 = ₹1,900 net, and 18% of that is ₹342, so the total is ₹2,242.
        assertEquals("₹342.00", value("GST"));
        assertEquals("₹2,242.00", value("Total"));
        a.goBack();
        idle(400);
        // Going back from the saved bill skips the finished form and lands on the bills list.
        assertTrue(has(top(), "Sales bills")); // the form is gone; the list is below
    }

    @Test
    public void aBillsPdfIsMadeAndShared() throws Exception {
        signIn("owner", "Shop@2026", "Open the menu");
        menu("Sales GST bills");
        until(() -> has(top(), "S-1138 · Anita Desai"));
        tap(top(), "S-1138 · Anita Desai");
        until(() -> has(top(), "Bill S-1138"));
        tap(top(), "Share PDF");
        // The PDF is made off the main thread, so the test polls until the chooser starts.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent got = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, got.getAction());
        Intent send = got.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(u.toString(), u.toString().endsWith("Tax-invoice-S-1138.pdf"));
        byte[] pdf = Maker.read(new java.io.File(a.getCacheDir(), "made/Tax-invoice-S-1138.pdf"));
        // The first five bytes, read as ISO-8859-1, must be the PDF file header.
        assertEquals("%PDF-", new String(pdf, 0, 5, "ISO-8859-1"));
    }

    @Test
    public void outstandingOrdersPurchasesAndTheCashBook() {
        signIn("owner", "Shop@2026", "Open the menu");
        menu("Receivable (outstanding)");
        until(() -> has(top(), "Kiran Shah"));
        assertFalse(has(top(), "Patel Traders")); // settled
        // value reads the total beside "To receive", which counts only parties still owing.
        assertEquals("₹17,547.00", value("To receive"));
        tap(top(), "Kiran Shah"); // a row opens the party's ledger
        until(() -> has(top(), "Closing"));
        // menu entry, shown, then a chip, shown after it, gone after it
        String[][] pages = {
            {"Payable (outstanding)", "Metro CCTV Supply", null, null, "Kiran Shah"},
            {"Online orders", "Walk-in", "All", "Sneha Iyer", null},
            {"Purchase with GST", "P-182 · Metro CCTV Supply", "All", "P-101 · Sunrise Securities", null},
            {"Purchase without GST", "No purchase bills in this period.", "All", "No purchase bills in this period.", "P-101 · Sunrise Securities"},
            {"Cash book", "Payment Y-46 · Metro CCTV Supply", "Cash", "Receipt R-30 · Kiran Shah", "Payment Y-46 · Metro CCTV Supply"},
        };
        // Row fields are p[0] the menu entry, p[1] the text shown on load, p[2] an optional chip,
        // p[3] the text shown after it and p[4] text that must be gone. A null in any of the last
        // three skips that check.
        for (String[] p : pages) {
            menu(p[0]);
            until(() -> has(top(), p[1]));
            if (p[2] != null) tap(top(), p[2]);
            until(() -> (p[3] == null || has(top(), p[3])) && (p[4] == null || !has(top(), p[4])));
        }
        menu("Online orders"); // an order's row: its customer on WhatsApp, the phone's digits only
        until(() -> has(top(), "Walk-in"));
        tap(top(), "All");
        until(() -> has(top(), "Sneha Iyer"));
        tap(top(), "Sneha Iyer");
        // The WhatsApp link holds only digits, so spaces or signs in the stored phone are
        // stripped.
        assertEquals(Uri.parse("https://wa.me/919909012345"), shadowOf(a).getNextStartedActivity().getData());
    }

    /** Of names, those shown on the page on top, in the order given. */
    List<String> rows(String... names) {
        // Each name must equal a whole TextView's text. The result keeps the order of the
        // arguments, not the page's order, so callers list names in the order they expect.
        List<String> t = texts(top());
        return java.util.Arrays.stream(names).filter(t::contains).collect(java.util.stream.Collectors.toList());
    }
}
