/*
 * Drives MainActivity through the site's feeds served by stub.Host: the festival and closure feed
 * redrawing Home, the update check, download, sha256 check and installer hand-off, and the
 * warranty lookup. launch pauses the choreographer, so main-looper time moves only through frame
 * (20 ms) and until. until sleeps so background threads can finish, and runs what they post.
 * holdFirst swaps the default ProxySelector to stall one request before it is sent, and each test
 * that uses it restores the old selector in a finally block. The static helpers here (launch,
 * holdFirst, tap, shows, first, frame, until) are also called from other tests.
 */
package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The site's feeds: festivals and closures on Home, the app update, the warranty lookup. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    @Test
    public void festivalFeedRedrawsHomeWithPosterAndClosureBannerOverTheBundledCopy() throws Exception {
        // Fest.list and Hours.list are static, so they are cleared before launch to make Home
        // start with nothing loaded from a feed.
        Fest.list = null;
        Hours.list = null;
        MainActivity a = launch(0, null);
        // before any feed (no network yet) Home works from the bundled festivals.json
        assertEquals("newyear", Fest.all(a).getJSONObject(0).getString("id"));
        // No closure is in effect until the feed has arrived.
        assertNull(Hours.now());
        // Home is left here and tapped again after the feed is in, so the assertions below see
        // Home redrawn from the fetched data.
        a.navItems[MainActivity.TAB_SERVICES].performClick();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS); // Fest.refresh runs 1.5 s after start
        File posters = new File(a.getFilesDir(), "posters");
        until(() -> posters.list() != null && posters.list().length == 2); // both feed posters fall within 45 days
        // The fetched feed is kept on disk as well as in the poster folder.
        assertTrue(Fest.cache(a).exists());
        a.navItems[MainActivity.TAB_HOME].performClick();
        // One frame lets the redraw queued by the tab tap run.
        frame();
        assertTrue(shows(a.root, "Closed for stock-taking"));
        ArrayList<View> card = new ArrayList<>();
        // The card is found by its content description; first returns that view itself if it is an
        // ImageView, else its first ImageView descendant, and a non-null bitmap shows the poster
        // file was decoded.
        a.root.findViewsWithText(card, "Ganesh Chaturthi poster", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageView thumb = first(card.get(0), ImageView.class);
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
    }

    @Test
    public void newerVersionIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // Makes the installed copy report 8.4.0, older than the 8.5.0 the feed offers, so the
        // update sheet opens.
        MainActivity a = launch(98, "8.4.0");
        // Lets the shadow package manager report that this app may request package installs.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        checkForUpdates(a);
        until(() -> shows(a.root, "Version 8.5.0 is available."));
        assertTrue(a.upd.isOpen());
        tap(a.root, "Update now");
        // READY is reached only after the download has finished and passed its check.
        until(() -> a.upd.state == Updater.READY);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The download's file name carries the offered version.
        File apk = new File(a.getCacheDir(), "update/Acme-8.5.0.apk");
        assertEquals(FileShare.apk(apk), i.getData());
        // The size the updater expects equals the bytes written to disk.
        assertEquals(a.upd.size, apk.length());
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // With no version override the installed copy reports its build version, which the
        // assertion below expects to equal the feed's 8.5.0.
        MainActivity a = launch(0, null);
        checkForUpdates(a);
        until(() -> shows(a.root, "You have the latest version (8.5.0)."));
        assertFalse(a.upd.isOpen());
    }

    @Test
    public void downloadNotMatchingTheFeedsSha256IsRefused() throws Exception {
        MainActivity a = launch(98, "8.4.0");
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Fetches the update feed directly on the test thread and hands it to onUpdateInfo,
        // skipping the Contact tab path.
        JSONObject feed = MainActivity.getJson(MainActivity.MIRROR);
        // Replaces the feed's digest with another 64-character value, and the test expects the
        // downloaded file to fail the check against it.
        feed.getJSONObject("android").put("sha256", "0".repeat(64));
        a.onUpdateInfo(feed, true);
        tap(a.root, "Update now");
        until(() -> a.upd.state == Updater.FAIL);
        assertTrue(shows(a.root, "did not pass the security check"));
        // A refused file never reaches the installer.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void cancelThenUpdateNowLeavesTheOldDownloadBehind() throws Exception {
        MainActivity a = launch(98, "8.4.0");
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        JSONObject feed = MainActivity.getJson(MainActivity.MIRROR);
        // held drops to zero once the first .apk request is stalled in proxy selection; late
        // releases that request.
        CountDownLatch held = new CountDownLatch(1), late = new CountDownLatch(1);
        ProxySelector was = holdFirst(".apk", held, late);
        try {
            a.onUpdateInfo(feed, true);
            tap(a.root, "Update now");
            assertTrue(held.await(10, TimeUnit.SECONDS)); // the first download is still on its way out
            // Cancel is tapped while the first download is still stalled, and a second download
            // then starts.
            tap(a.upd.overlay, "Cancel");
            tap(a.root, "Update now");
            until(() -> a.upd.state == Updater.READY);
            assertNotNull(shadowOf(a).getNextStartedActivity());
            // Releases the first download only after the second one has reached the installer.
            late.countDown();
            // 40 rounds of a 50 ms sleep plus a frame give about 2 s of real time for the stalled
            // thread to run on.
            for (int i = 0; i < 40; i++) { Thread.sleep(50); frame(); } // time for the first one to finish, had it gone on
            assertNull(shadowOf(a).getNextStartedActivity()); // no second installer
            // The released first download leaves the updater's state at READY.
            assertEquals(Updater.READY, a.upd.state);
        } finally {
            // Counting down again is harmless once the latch is open, and it frees the stalled
            // thread if an assertion failed before the release.
            late.countDown();
            ProxySelector.setDefault(was);
        }
    }

    @Test
    public void warrantyPageShowsInAndOutOfWarrantyAndRefusesAnEmptySerial() throws Exception {
        MainActivity a = launch(0, null);
        tap(a.root, "Is it still in warranty?");
        // The warranty page just opened is the top of the page stack.
        View page = a.stack.get(a.stack.size() - 1);
        EditText serial = first(page, EditText.class);
        // With the serial field still empty, the check shows a prompt instead of looking anything
        // up.
        tap(page, "Check warranty");
        assertTrue(shows(page, "Enter the serial number first."));
        serial.setText("hk2h4n0823a");
        tap(page, "Check warranty");
        until(() -> shows(page, "In warranty"));
        assertTrue(shows(page, "Hikvision 4-channel DVR") && shows(page, "20 Nov 2035"));
        serial.setText("DH5M8C1190Q");
        tap(page, "Check warranty");
        until(() -> shows(page, "Out of warranty"));
        assertTrue(shows(page, "1 Feb 2025"));
    }

    /** Starts the app; a code above 0 makes the installed copy that older version. */
    static MainActivity launch(int code, String name) throws Exception {
        stub.Host.up();
        if (code > 0) {
            // Edits the package info the app reads for its own version, e.g. code 98 with name
            // "8.4.0" makes the feed's 8.5.0 look newer.
            PackageInfo pi = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
            pi.versionCode = code;
            pi.versionName = name;
        }
        // the clock moves only when a test moves it, not with every animation frame
        ShadowChoreographer.setPaused(true);
        // setup runs create, start and resume, so the activity is on screen when returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Holds the first request whose address ends with end (in its proxy choice, before it is sent)
     * until go opens, counting held down once it waits; returns the selector to put back.
     */
    static ProxySelector holdFirst(String end, CountDownLatch held, CountDownLatch go) {
        // The previous selector is kept to decide every route, so only the timing of requests
        // changes.
        ProxySelector was = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI u) {
                // Once held reaches zero no further request is stalled, even one with the same
                // ending.
                if (u.toString().endsWith(end) && held.getCount() > 0) {
                    held.countDown();
                    // Waits at most 10 s, and an interrupt is swallowed, so the request always
                    // goes on afterwards.
                    try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
                return was.select(u);
            }
            @Override public void connectFailed(URI u, SocketAddress sa, IOException e) { was.connectFailed(u, sa, e); }
        });
        return was;
    }

    /** Contact tab, "Update & settings", "Check for updates", as a user taps them. */
    static void checkForUpdates(MainActivity a) throws Exception {
        a.navItems[MainActivity.TAB_CONTACT].performClick();
        frame();
        tap(a.root, "Update & settings");
        tap(a.root, "Check for updates");
    }

    /**
     * findViewsWithText matches a case-insensitive substring, so matches are narrowed to views
     * whose text equals the label exactly; get throws if none does.
     */
    static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = found.stream().filter(f -> ((TextView) f).getText().toString().equals(text)).findFirst().get();
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        frame();
    }

    /**
     * A case-insensitive substring match, so part of a longer message counts as shown.
     */
    static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** One frame: the choreographer is paused, so the clock moves 20 ms and what is due runs. */
    static void frame() { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); }

    /**
     * A depth-first search that returns the first match in child order, checking the view itself
     * first.
     */
    static <T extends View> T first(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /** Waits up to 10 s for work on background threads, running what they post to the main looper. */
    static void until(BooleanSupplier ok) throws Exception {
        // 200 rounds of a 50 ms sleep cap the wait at about 10 s; each round also advances the
        // main clock by one 20 ms frame.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            frame();
        }
        frame(); // what the work posted before it was seen done
        // Fails the test if the condition still does not hold after the wait.
        assertTrue(ok.getAsBoolean());
    }
}
