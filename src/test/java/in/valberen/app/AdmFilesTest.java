package in.valberen.app;

import static in.valberen.app.AdmTest.edit;
import static in.valberen.app.AdmTest.has;
import static in.valberen.app.AdmTest.idle;
import static in.valberen.app.AdmTest.tap;
import static in.valberen.app.AdmTest.until;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The admin panel's backups: the books downloaded as a file and shared, restored by the owner only, deleted. */
@RunWith(RobolectricTestRunner.class)
public class AdmFilesTest {
    MainActivity a;
    AdmFormsTest forms = new AdmFormsTest();
    List<String> notes = new ArrayList<>();

    @Before
    public void start() throws Exception {
        stub.Host.up();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(4000);
        tap(a.getWindow().getDecorView(), "Skip");
        Adm.tok = null;
        Adm.locked = false;
        Adm.open();
        forms.a = a;
        a.root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() { // the toasts
            public void onChildViewAdded(View p, View c) { if (c instanceof TextView) notes.add(((TextView) c).getText().toString()); }
            public void onChildViewRemoved(View p, View c) { }
        });
        until(() -> has(forms.top(), "Staff sign-in"));
    }

    @After
    public void books() { stub.Host.freshBooks(); }

    @Test
    public void aBackupIsSharedKeptRestoredByTheOwnerAndDeleted() throws Exception {
        forms.signIn("owner", "Shop@2026");
        forms.menu("Download backup now");
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", send.getType());
        String name = ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
        assertTrue(name, name.matches("backup-2026-12-15-\\d{6}\\.json"));
        String shared = new String(Maker.read(new File(a.getCacheDir(), "made/" + name)), StandardCharsets.UTF_8);
        assertTrue(shared.contains("\"by\": \"Ravi Patel\"") && shared.contains("Kiran Shah") && !shared.contains("Shop@2026"));
        until(() -> has(forms.top(), "Backups on this phone") && has(forms.top(), name));

        // A party added after the backup is gone once the owner restores it.
        forms.menu("Parties");
        until(() -> has(forms.top(), "New"));
        tap(forms.top(), "New");
        edit(forms.top(), "Name").setText("Gujarat Cables");
        tap(forms.top(), "Save");
        until(() -> has(forms.top(), "Gujarat Cables"));
        forms.menu("Backup & restore");
        tap(forms.top(), "Restore");
        tap(forms.top(), "Restore " + name);
        until(() -> notes.contains("Restored " + name + " of 15 Dec 2026: 5 parties, 5 items, 20 vouchers"));
        forms.menu("Parties");
        until(() -> has(forms.top(), "Kiran Shah"));
        assertFalse(has(forms.top(), "Gujarat Cables"));

        // Staff may keep and share backups but not restore one.
        tap(forms.top(), "Menu");
        tap(forms.top(), "Sign out");
        forms.signIn("meena", "counter#1");
        forms.menu("Backup & restore");
        tap(forms.top(), "Restore");
        tap(forms.top(), "Restore " + name);
        until(() -> notes.contains(name + " was not restored: Only the owner can restore a backup."));
        tap(forms.top(), "Delete");
        until(() -> has(forms.top(), "No backups on this phone yet."));
        assertFalse(new File(a.getFilesDir(), "backups/" + name).exists());
    }
}
