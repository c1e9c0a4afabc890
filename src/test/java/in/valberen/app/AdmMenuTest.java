package in.valberen.app;

import static in.valberen.app.AdmTest.edit;
import static in.valberen.app.AdmTest.find;
import static in.valberen.app.AdmTest.has;
import static in.valberen.app.AdmTest.idle;
import static in.valberen.app.AdmTest.tap;
import static in.valberen.app.AdmTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's leaves and footer, each run by its dispatcher (Lambda21 / Lambda90 id), reach their pages. */
@RunWith(RobolectricTestRunner.class)
public class AdmMenuTest {
    MainActivity a;

    @Before
    public void start() throws Exception {
        stub.Host.up();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(4000);
        tap(a.getWindow().getDecorView(), "Skip");
        Adm.tok = null;
        Adm.locked = false;
        Adm.open();
        until(() -> has(top(), "Staff sign-in"));
    }

    @Test
    public void menuLeavesAndTheDrawerReachTheirPages() {
        signIn("owner", "Shop@2026");
        // Leaves the panel does not hold open the website's admin at their own menu path.
        String[] web = {"Products / website catalogue", "Shop details, GSTIN & bill design", "Admin users & rights",
            "Tasks (my tasks & task dashboard)", "Activity (audit) log", "Voucher printing (all types)",
            "Back up to Google Drive now", "Reload data", "Keyboard shortcuts",
            "Scan & find item / serial no.", "Full screen"};
        for (String leaf : web) {
            menu(leaf);
            Matcher m = Pattern.compile(Pattern.quote("\"l\":\"" + leaf + "\"") + "[^}]*\"p\":\"([^\"]*)\"").matcher(MenuData.JSON);
            assertTrue(m.find());
            assertTrue(leaf, shadowOf(find(top(), WebView.class)).getLastLoadedUrl().endsWith("menu=" + Adm.q(m.group(1))));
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

    void menu(String entry) {
        tap(top(), "Menu");
        tap(top(), entry);
    }

    void signIn(String user, String pass) {
        edit(top(), "Username").setText(user);
        edit(top(), "Password").setText(pass);
        tap(top(), "Sign in");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView w = d.isShowing() ? find(d.getWindow().getDecorView(), WebView.class) : null;
            if (w != null) ((Adm$2) shadowOf(w).getJavascriptInterface("AdmCheck")).turnstile("token-from-the-check-page");
        }
        until(() -> has(top(), "Open the menu"));
    }

    View top() { return !a.sheets.isEmpty() ? a.sheets.get(a.sheets.size() - 1) : a.stack.get(a.stack.size() - 1); }
}
