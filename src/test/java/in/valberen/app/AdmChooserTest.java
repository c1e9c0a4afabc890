package in.valberen.app;

import static in.valberen.app.AdmTest.edit;
import static in.valberen.app.AdmTest.find;
import static in.valberen.app.AdmTest.has;
import static in.valberen.app.AdmTest.idle;
import static in.valberen.app.AdmTest.tap;
import static in.valberen.app.AdmTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The admin panel's one-field sheets and its chooser, through their click dispatchers. */
@RunWith(RobolectricTestRunner.class)
public class AdmChooserTest {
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
        edit(top(), "Username").setText("owner");
        edit(top(), "Password").setText("Shop@2026");
        tap(top(), "Sign in");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView w = d.isShowing() ? find(d.getWindow().getDecorView(), WebView.class) : null;
            if (w != null) ((Adm$2) shadowOf(w).getJavascriptInterface("AdmCheck")).turnstile("token-from-the-check-page");
        }
        until(() -> has(top(), "Ravi Patel"));
    }

    @Test
    public void theOwnersNameAndUsernameAreSavedOrRefused() {
        owner("Owner's name", "Owner's name", " ");
        until(() -> has(top(), "This cannot be empty."));
        edit(top(), "Owner's name").setText("Ravi K Patel");
        tap(top(), "Save");
        until(() -> a.sheets.isEmpty() && has(top(), "Ravi K Patel"));
        owner("Owner's sign-in username", "Username", "meena");
        until(() -> has(top(), "That username is taken."));
        a.closeSheet();
        idle(400);
        owner("Owner's name", "Owner's name", "Ravi Patel"); // as it was, for the other tests on this server
        until(() -> a.sheets.isEmpty() && has(top(), "Ravi Patel"));
    }

    @Test
    public void aChoosersRowClosesItAndDeliversItsKey() {
        tap(top(), "Auto lock time");
        assertTrue(has(top(), "15 minutes"));
        tap(top(), "15 minutes");
        assertTrue(a.sheets.isEmpty());
        assertEquals(15, Adm.lockMins());
    }

    void owner(String row, String hint, String text) {
        tap(top(), row);
        edit(top(), hint).setText(text);
        tap(top(), "Save");
    }

    View top() { return !a.sheets.isEmpty() ? a.sheets.get(a.sheets.size() - 1) : a.stack.get(a.stack.size() - 1); }
}
