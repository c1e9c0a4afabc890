/*
 * Tests the backup flow end to end. As owner, a backup is downloaded, and its JSON in the share
 * intent is read back from the cache. A party is then added, the backup restored and the party
 * checked gone. Staff then sign in, are refused the restore and delete the file. Toast texts are
 * collected from a.root's children, because toasts do not sit on the page on top. After the test,
 * the stub host's books are reset.
 */
package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The admin panel's backups: the books downloaded as a file and shared, restored by the owner only, deleted. */
public class AdmFilesTest extends AdmBase {
    /**
     * Holds, in order, the text of every TextView added straight under a.root during the test.
     */
    List<String> notes = new ArrayList<>();

    @Before
    public void toasts() {
        // JUnit runs AdmBase.open before this subclass @Before, so the listener is in place before
        // any sign-in or toast.
        a.root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() { // the toasts
            public void onChildViewAdded(View p, View c) { if (c instanceof TextView) notes.add(((TextView) c).getText().toString()); }
            public void onChildViewRemoved(View p, View c) { }
        });
    }

    @After
    public void books() { stub.Host.freshBooks(); }

    @Test
    public void aBackupIsSharedKeptRestoredByTheOwnerAndDeleted() throws Exception {
        signIn("owner", "Shop@2026", "Open the menu");
        menu("Download backup now");
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The started activity is the share chooser, and the send intent it wraps carries the MIME
        // type and the file's Uri.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", send.getType());
        String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        // The file name is the books' day followed by six more digits, so the match stays stable
        // across runs.
        assertTrue(name, name.matches("backup-2026-12-15-\\d{6}\\.json"));
        String shared = new String(Maker.read(new File(a.getCacheDir(), "made/" + name)), StandardCharsets.UTF_8);
        // The backup names who made it and holds party data, but must not contain the owner's
        // password.
        assertTrue(shared.contains("\"by\": \"Ravi Patel\"") && shared.contains("Kiran Shah") && !shared.contains("Shop@2026"));
        until(() -> has(top(), "Backups on this phone") && has(top(), name));

        // A party added after the backup is gone once the owner restores it.
        menu("Parties");
        until(() -> has(top(), "New"));
        tap(top(), "New");
        edit(top(), "Name").setText("Gujarat Cables");
        tap(top(), "Save");
        until(() -> has(top(), "Gujarat Cables"));
        menu("Backup & restore");
        tap(top(), "Restore");
        tap(top(), "Restore " + name);
        // The restore's result arrives only as a toast, with counts of parties, items and
        // vouchers, so the wait reads notes and not the page.
        until(() -> notes.contains("Restored " + name + " of 15 Dec 2026: 5 parties, 5 items, 20 vouchers"));
        menu("Parties");
        until(() -> has(top(), "Kiran Shah"));
        assertFalse(has(top(), "Gujarat Cables"));

        // Staff may keep and share backups but not restore one.
        tap(top(), "Menu");
        tap(top(), "Sign out");
        signIn("meena", "counter#1", "Open the menu");
        menu("Backup & restore");
        tap(top(), "Restore");
        tap(top(), "Restore " + name);
        // Staff can reach the Restore button; the refusal comes back from the server as a toast
        // naming the file.
        until(() -> notes.contains(name + " was not restored: Only the owner can restore a backup."));
        tap(top(), "Delete");
        until(() -> has(top(), "No backups on this phone yet."));
        // Deleting removes the file from the app's backups folder as well as dropping it from the
        // list.
        assertFalse(new File(a.getFilesDir(), "backups/" + name).exists());
    }
}
