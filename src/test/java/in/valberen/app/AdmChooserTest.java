/*
 * Signs in as the owner before each test, then drives two admin sheets through their rows and
 * buttons. One test checks that the owner's name sheet refuses a blank name and that the username
 * sheet refuses a taken name. The other checks that picking an auto-lock choice closes the chooser
 * and sets Adm.lockMins. The name is put back at the end so later tests find it unchanged.
 */
package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The admin panel's one-field sheets and its chooser, through their click dispatchers. */
public class AdmChooserTest extends AdmBase {
    @Before
    public void signedIn() { signIn("owner", "Shop@2026", "Ravi Patel"); }

    @Test
    public void theOwnersNameAndUsernameAreSavedOrRefused() {
        // A single space counts as empty, and the sheet stays open, so the same field is edited
        // again below.
        owner("Owner's name", "Owner's name", " ");
        until(() -> has(top(), "This cannot be empty."));
        edit(top(), "Owner's name").setText("Ravi K Patel");
        tap(top(), "Save");
        until(() -> a.sheets.isEmpty() && has(top(), "Ravi K Patel"));
        owner("Owner's sign-in username", "Username", "meena");
        until(() -> has(top(), "That username is taken."));
        // The refused username leaves its sheet open, so it is closed by hand before the next
        // owner() call.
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
        // The chooser's row key, 15, is what Adm.lockMins now returns; the page then shows the
        // shorter "15 min" label.
        assertEquals(15, Adm.lockMins());
        assertTrue(has(top(), "15 min"));
    }

    void owner(String row, String hint, String text) {
        tap(top(), row);
        edit(top(), hint).setText(text);
        tap(top(), "Save");
    }
}
