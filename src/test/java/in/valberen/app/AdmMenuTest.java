package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The drawer's leaves and footer, each run by its dispatcher (Lambda21 / Lambda90 id), reach their pages. */
public class AdmMenuTest extends AdmBase {
    @Test
    public void menuLeavesAndTheDrawerReachTheirPages() {
        signIn("owner", "Shop@2026", "Open the menu");
        // Leaves the panel does not hold open the website's admin at their own menu path.
        String[] web = {"Products / website catalogue",
            "Tasks (my tasks & task dashboard)", "Activity (audit) log", "Voucher printing (all types)",
            "Back up to Google Drive now", "Reload data", "Keyboard shortcuts",
            "Scan & find item / serial no.", "Full screen"};
        for (String leaf : web) {
            menu(leaf);
            Matcher m = Pattern.compile(Pattern.quote("\"l\":\"" + leaf + "\"") + "[^}]*\"p\":\"([^\"]*)\"").matcher(MenuData.JSON);
            assertTrue(m.find());
            assertTrue(leaf, shadowOf(find(top(), WebView.class)).getLastLoadedUrl().endsWith("menu=" + Adm.q(m.group(1))));
        }
        // Pages the panel holds; a receipt's, a payment's or a purchase's row opens it on the website to print.
        menu("Shop details, GSTIN & bill design");
        until(() -> has(top(), "24ABCDE1234F1Z5"));
        menu("Admin users & rights");
        until(() -> has(top(), "Meena Joshi") && has(top(), "Staff"));
        String[][] rows = {{"Receipts", "R-30 · Kiran Shah", "doc=receipt&id=r30"},
            {"Payments", "Y-46 · Metro CCTV Supply", "doc=payment&id=y46"}, {"Purchase with GST", "P-182 · Metro CCTV Supply", "doc=purchase&id=p182"}};
        for (String[] r : rows) {
            menu(r[0]);
            until(() -> has(top(), r[1]));
            tap(top(), r[1]);
            until(() -> find(top(), WebView.class) != null);
            assertTrue(r[2], shadowOf(find(top(), WebView.class)).getLastLoadedUrl().endsWith(r[2]));
        }
        // The register and the item master share go:items; the label tells them apart.
        menu("Serial number register");
        until(() -> has(top(), "Serial number register"));
        menu("Items & serial nos. (item master)");
        until(() -> has(top(), "Items") && !has(top(), "Serial number register"));
        menu("Payable (outstanding)");
        until(() -> has(top(), "Metro CCTV Supply"));
        menu("Dashboard");
        assertTrue(has(top(), "Open the menu"));
        boolean dark = U.dark;
        menu("Light / dark theme");
        assertEquals(!dark, U.dark);
        menu("Light / dark theme");
        menu("Lock screen now");
        assertTrue(Adm.locked);
        edit(Adm.cover, "Password").setText("Shop@2026");
        tap(Adm.cover, "Unlock");
        until(() -> !Adm.locked);
        menu("Sign out"); // the drawer's footer
        assertNull(Adm.tok);
        assertTrue(has(top(), "Staff sign-in"));
    }
}
