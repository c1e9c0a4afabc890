/*
 * Runs the user-facing jobs of MainActivity under Robolectric with native graphics: first-run tour
 * and crash report, the back stack, request forms sent as WhatsApp intents, the today card, the
 * hero slides, search, contact intents and the QR code, theme presets, chat sync between two
 * installs, and the FileShare provider's limits. The field a holds the current activity; launch
 * replaces it after bringing up stub.Host and idling 4 s of main-looper time. find and tap work on
 * the whole root by exact, shown text, and idle advances the looper. waitFor sleeps so background
 * threads can work. reinstall wipes prefs, static caches and chat files so one JVM can play two
 * phones.
 */
package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of Home, Services, Search, Contact and Settings, chat sync and FileShare, run as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * Replaced on every launch; helpers always act on the latest activity.
     */
    MainActivity a;

    @Test
    public void tourShowsOnceCrashIsOfferedNextLaunchAndBackUnwinds() throws Exception {
        launch();
        // On a first run the tour's Skip is present, so tap returns true.
        assertTrue(tap("Skip")); // first run: the tour
        // An uncaught exception on a separate thread; the next launch is expected to offer a
        // report for it.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start(); t.join();
        // Prefs are kept between these launches, so the tour is not shown again.
        launch();
        assertNull(find("Skip"));
        assertNotNull(find("Something went wrong last time"));
        tap("Send report");
        // The report is sent through a chooser intent.
        assertTrue(Shadows.shadowOf(a).getNextStartedActivity().toString().contains("CHOOSER"));
        a.navItems[MainActivity.TAB_SERVICES].performClick(); idle(500);
        // The two leading spaces are part of the row's text, and find needs an exact match.
        tap("  CCTV installation");
        Screens.bookVisit(a); idle(500);
        // Back closes the open sheet first, then the pushed page, then leaves Services for Home.
        a.goBack(); idle(500);
        assertEquals(0, a.sheets.size()); assertEquals(1, a.stack.size());
        a.goBack(); idle(500);
        assertEquals(0, a.stack.size()); assertEquals(MainActivity.TAB_SERVICES, a.tab);
        a.goBack(); idle(500);
        assertEquals(MainActivity.TAB_HOME, a.tab);
        a.aiFab.performClick(); idle(500);
        assertEquals(MainActivity.TAB_AI, a.tab);
    }

    @Test
    public void requestsGoToWhatsAppAndStayInMyRequests() throws Exception {
        start();
        tap("Get a quote");
        tap("Computer");
        ((EditText) first(top(), EditText.class)).setText("Two office laptops");
        tap("Send on WhatsApp");
        // waText reads the intent's text query parameter, so the whole message, bullets and line
        // breaks included, is compared.
        assertEquals("Hi Nova Techworks, I would like a quote.\n\n\u2022 Need: Computer\n\u2022 Details: Two office laptops\n\u2022 Area: not given", waText());
        a.goBack(); idle(500);
        tap("CCTV AMC"); // a blank optional field reads "not given"
        tap("Send on WhatsApp");
        assertEquals("Hi Nova Techworks, I would like a CCTV AMC.\n\n\u2022 AMC for Home, 1–4 cameras\n\u2022 Name: not given", waText());
        a.goBack(); idle(500);
        tap("Book a visit");
        tap("Repair");
        tap("Send booking on WhatsApp");
        assertEquals("Hi Acme Tech, I want to visit the shop.\n\u2022 Day: Today\n\u2022 Time: 3 PM\n\u2022 For: Repair", waText());
        tap("My requests");
        // My requests keeps the visit booking and the quote request after they were sent.
        assertNotNull(find("Visit"));
        assertNotNull(find("\u2022 Need: Computer\n\u2022 Details: Two office laptops\n\u2022 Area: not given"));
    }

    @Test
    public void todayCardFollowsTheShopHours() throws Exception {
        start();
        Hours.set(new org.json.JSONArray()); // no closure from the festivals feed in effect, only the hours
        // Element 0 of nowIST is the current hour used as the shop's opening hour.
        int h = Screens.nowIST()[0];
        D.shop.put("open", h).put("close", h + 1);
        // Opening at the current hour and closing an hour later means the shop is open; the
        // minutes left depend on the clock, so the pattern accepts "1 h" or any count of minutes.
        assertTrue(texts(Screens.todayCard(a)).matches("(?s).*Open now \u00b7 closes in (1 h|\\d+ min).*"));
        // Opening an hour from now means the shop is closed at this moment.
        D.shop.put("open", h + 1).put("close", h + 2);
        assertTrue(texts(Screens.todayCard(a)).contains("Closed \u00b7 Opens 8 AM"));
    }

    @Test
    public void heroSlideZoomsInAfterASwipe() throws Exception {
        start();
        Fx.Hero hero = (Fx.Hero) first(a.tabs[MainActivity.TAB_HOME], Fx.Hero.class);
        // The slide not in front is the one that comes in with the next slide.
        ImageView in = hero.front ? hero.slideB : hero.slideA;
        hero.restart(); // what a fling does
        hero.go(hero.idx + 1, 1);
        idle(3000); // half of the 6 s zoom
        // On failure the message carries the measured scale.
        assertTrue(String.valueOf(in.getScaleX()), in.getScaleX() > 1.02f);
    }

    @Test
    public void searchFindsProductsServicesAndGuidesOrSaysNothingMatches() throws Exception {
        start();
        tap("Search products, repairs, CCTV\u2026");
        EditText q = (EditText) first(top(), EditText.class);
        q.setText("dome");
        // texts joins a row's texts with " | ", so a result's title and its category read as one
        // string.
        assertTrue(texts(top()).contains("Dome cameras | CCTV"));
        q.setText("recorder");
        assertTrue(texts(top()).contains("Buying CCTV | Guide"));
        q.setText("xyzzy");
        assertTrue(texts(top()).contains("No direct match. Ask Acme AI or message us."));
        q.setText("install");
        // Tapping a result pushes its page over the search page, giving two pages on the stack.
        tap("CCTV installation");
        assertEquals(2, a.stack.size());
        assertNotNull(find("Neat wiring"));
    }

    @Test
    public void contactOpensMapsInstagramCallWhatsAppAndShowsTheAppQr() throws Exception {
        start();
        a.navItems[MainActivity.TAB_CONTACT].performClick(); idle(500);
        tap("Open in Maps");
        assertEquals(Uri.parse(D.s("maps")), Shadows.shadowOf(a).getNextStartedActivity().getData());
        tap("Follow us on Instagram");
        assertEquals(Uri.parse(D.s("insta")), Shadows.shadowOf(a).getNextStartedActivity().getData());
        tap("Call");
        assertEquals(Uri.parse("tel:" + D.s("p2")), Shadows.shadowOf(a).getNextStartedActivity().getData());
        tap("WhatsApp  " + D.s("p1t"));
        assertEquals("Hi Example Store", waText());
        ArrayList<View> qr = new ArrayList<>();
        // The QR image is found by its content description and decoded back into the link it
        // encodes.
        a.root.findViewsWithText(qr, "QR code to download", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("https://store.example/get.html",
                CamScan.decodeBitmap(((BitmapDrawable) ((ImageView) qr.get(0)).getDrawable()).getBitmap()));
    }

    @Test
    public void themePresetsSetTheWholeLook() throws Exception {
        start();
        // Opens Settings as a page; Themes is pushed over it.
        Screens.settings(a); idle(500);
        tap("Themes & colours");
        tap("Midnight");
        idle(500);
        assertEquals("Midnight", Theme.summary());
        assertTrue(U.dark);
        // The preset sets the brand colour to its accent as well as dark mode.
        assertEquals(Theme.accentColor("indigo", 0, true), U.BRAND);
        tap("Paper");
        idle(500);
        assertFalse(U.dark);
        assertEquals(Theme.accentColor("slate", 0, false), U.BRAND);
        assertEquals(2, a.stack.size()); // Settings with Themes on top, rebuilt in the new colours
    }

    @Test
    public void chatSyncBringsTwoInstallsToTheSameChatsAndRefusesAWrongPassphrase() throws Exception {
        start();
        String code = ChatSync.newCode(), pass = "river market 2026";
        // Install A starts with one chat of its own.
        D.saveList("chats", chats("a1", "Hello from A"));
        assertEquals("Encrypted sync is on", turnOn(code, pass));
        ChatSync.Cfg cfgA = ChatSync.cfg();
        // A's config and chats are kept so the first phone can be restored after the second one is
        // set up.
        JSONArray chatsA = D.list("chats");

        reinstall(); // the second phone
        D.saveList("chats", chats("b1", "Hello from B"));
        // The sync code already holds A's data under the right passphrase, so a different one is
        // refused and B's local chats stay as they were.
        assertEquals("Wrong passphrase for this sync code.", turnOn(code, "river market 2025"));
        assertFalse(ChatSync.on());
        assertEquals("[b1:Hello from B]", summary(D.list("chats")));
        // With the right passphrase both installs' chats are merged; summary sorts them, so order
        // does not matter.
        assertEquals("Encrypted sync is on", turnOn(code, pass));
        String both = summary(D.list("chats"));
        assertEquals("[a1:Hello from A, b1:Hello from B]", both);

        reinstall(); // back on the first phone, which syncs when the app starts
        D.saveList("chats", chatsA);
        // Restoring A's saved config makes sync count as on when the app next starts.
        ChatSync.save(cfgA);
        long last = ChatSync.lastSync;
        launch();
        // Waits for a sync that has finished, not one still running.
        waitFor(() -> ChatSync.lastSync != last && !ChatSync.busy);
        // A now holds B's chat too, the same set as B.
        assertEquals(both, summary(D.list("chats")));
        long synced = ChatSync.lastSync;
        JSONArray more = D.list("chats");
        more.put(chats("a2", "Later on A").get(0));
        D.saveList("chats", more); // a new chat goes up by itself
        waitFor(() -> ChatSync.lastSync != synced && !ChatSync.busy);
        // Turns sync off at the end so it does not carry into later tests.
        ChatSync.disable(true);
    }

    @Test
    public void fileShareServesItsThreeFoldersOnly() throws Exception {
        android.content.Context c = RuntimeEnvironment.getApplication();
        File made = write(new File(c.getCacheDir(), "made/quote.pdf"));
        File clip = write(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES), "Acme Cam/gate.mp4"));
        assertEquals("ok", read(FileShare.uri(made)));
        assertEquals("ok", read(FileShare.movie(clip)));
        write(new File(c.getCacheDir(), "other/x.txt"));
        // Each path must be refused with FileNotFoundException: a folder outside the shared ones,
        // an encoded climb out of one, a hidden file, a subfolder and a missing file.
        for (String bad : new String[]{"other/x.txt", "made/..%2Fother%2Fx.txt", "made/.quote.pdf", "made/sub/quote.pdf", "made/none.pdf"}) {
            try { read(Uri.parse("content://" + FileShare.AUTH + "/" + bad)); throw new AssertionError(bad); }
            catch (FileNotFoundException expected) { }
        }
        // Opening a shared file for writing is refused with a SecurityException.
        try { c.getContentResolver().openFileDescriptor(FileShare.uri(made), "w"); throw new AssertionError("written"); }
        catch (SecurityException expected) { }
    }

    // ---- the host's part and a user's taps ----

    void launch() throws Exception {
        stub.Host.up();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs 4 s of main-looper time so start-up work that is delayed has run before a test taps
        // anything.
        idle(4000);
    }

    void start() throws Exception {
        launch();
        tap("Skip");
    }

    static void idle(int ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /**
     * Like a polling loop of up to 200 rounds of a 50 ms sleep, about 10 s, each round also
     * running 50 ms of main-looper time; an interrupt becomes a test failure.
     */
    static void waitFor(BooleanSupplier ok) {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle(50);
        }
        assertTrue(ok.getAsBoolean());
    }

    /** The top-most shown view whose text is exactly t. */
    TextView find(String t) {
        ArrayList<View> out = new ArrayList<>();
        a.root.findViewsWithText(out, t, View.FIND_VIEWS_WITH_TEXT);
        TextView hit = null;
        // Keeps the last shown exact match in traversal order, which is the view on the page added
        // last; returns null if none.
        for (View v : out) if (v.isShown() && ((TextView) v).getText().toString().equals(t)) hit = (TextView) v;
        return hit;
    }

    boolean tap(String t) {
        View v = find(t);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) return false;
        v.performClick();
        idle(500);
        return true;
    }

    View top() { return a.stack.get(a.stack.size() - 1); }

    /**
     * Depth-first, the view itself first; returns null when nothing under v is of class c.
     */
    static View first(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = first(((ViewGroup) v).getChildAt(i), c);
            if (r != null) return r;
        }
        return null;
    }

    /** Every text under v, each row's texts joined by " | ". */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String c = texts(((ViewGroup) v).getChildAt(i));
            // Empty children are skipped, so no separator is doubled or left at the start.
            if (!c.isEmpty()) s.append(s.length() == 0 ? "" : " | ").append(c);
        }
        return s.toString();
    }

    String waText() {
        // Takes and removes the latest started intent, fails unless it targets the WhatsApp
        // package, and returns its text parameter.
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("com.whatsapp", i.getPackage());
        return i.getData().getQueryParameter("text");
    }

    /** Turns sync on through its dialog; returns the note the app shows (a toast). */
    String turnOn(String code, String pass) {
        ArrayList<String> notes = new ArrayList<>();
        // Collects the text of each TextView added directly under the root while the dialog works,
        // which is where the note appears; this listener replaces any set before.
        a.root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View p, View c) { if (c instanceof TextView) notes.add(((TextView) c).getText().toString()); }
            public void onChildViewRemoved(View p, View c) { }
        });
        Screens.syncDialog(a); idle(100);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText c = (EditText) first(d.getWindow().getDecorView(), EditText.class);
        c.setText(code);
        ((EditText) ((ViewGroup) c.getParent()).getChildAt(2)).setText(pass);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !notes.isEmpty());
        // The dialog is closed whether the note reported success or a refusal.
        d.cancel();
        return notes.get(0);
    }

    /** A new install: the app's prefs, chat files and sync state gone. */
    static void reinstall() {
        // commit clears the prefs synchronously, so the next read cannot see old values.
        D.P.edit().clear().commit();
        // The static in-memory copies are dropped so the next read goes back to the emptied prefs
        // and files.
        ChatSync.mem = null;
        D.chatCache = null;
        D.chatHash.clear();
        File[] fs = D.chatDir().listFiles();
        if (fs != null) for (File f : fs) f.delete();
    }

    static JSONArray chats(String id, String text) throws Exception {
        // One chat holding one user message; summary keys it by its id and that message's text.
        JSONObject m = new JSONObject().put("r", "u").put("c", text).put("ts", 1000);
        return new JSONArray().put(new JSONObject().put("id", id).put("title", text).put("ts", System.currentTimeMillis()).put("msgs", new JSONArray().put(m)));
    }

    static String summary(JSONArray chats) {
        // A sorted set, so two installs with the same chats in a different order give equal
        // summaries.
        TreeSet<String> s = new TreeSet<>();
        for (int i = 0; i < chats.length(); i++) {
            JSONObject c = chats.optJSONObject(i);
            // Only each chat's first message counts, e.g. "a1:Hello from A".
            s.add(c.optString("id") + ":" + c.optJSONArray("msgs").optJSONObject(0).optString("c"));
        }
        return s.toString();
    }

    static File write(File f) throws Exception {
        f.getParentFile().mkdirs();
        // Every test file holds "ok", which read expects back.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write("ok".getBytes()); }
        return f;
    }

    static String read(Uri u) throws Exception {
        // the registered provider's own lookup (its descriptor could not be closed under Robolectric on this JDK)
        FileShare p = (FileShare) RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(u).getLocalContentProvider();
        // file resolves the URI to the file the provider would serve, and throws
        // FileNotFoundException for the paths it refuses.
        return new String(java.nio.file.Files.readAllBytes(p.file(u).toPath()));
    }
}
