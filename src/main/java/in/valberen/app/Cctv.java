/*
 * Builds the CCTV tab and every page under it: the list of saved recorders, Wi-Fi discovery and
 * the setup form, live grids and a full-screen camera, RTSP playback of recordings, clip saving,
 * QR setup and motion alerts. Saved recorders are one JSON array, passed through Sec.enc and
 * stored under KEY; load reads it, and save, put and remove write it. Network work runs on plain
 * threads, and results come back to views through the main-thread handler UI. Permission requests
 * park their continuation in pending until onPermission runs or drops it. The nested Tile class
 * plays one camera stream for the live, full-screen and playback pages, and the service calls back
 * through the Ui set in tab.
 */
package in.valberen.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import com.google.common.collect.UnmodifiableIterator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CCTV DVR/NVR screens: live view over RTSP, recordings playback, saved clips and motion alerts.
 * Device credentials are stored encrypted.
 */
final class Cctv {
    /**
     * Request codes passed to requestPermissions and startActivityForResult. onPermission and
     * onResult claim an answer only when it carries one of these codes, so each must differ from
     * every other request code the activity uses.
     */
    static final int RQ_CAM = 71, RQ_LAN = 72, RQ_IMG = 73, RQ_NOTE = 74, RQ_STORE = 75;
    /**
     * Preference key under D.P that holds the Sec.enc output of the recorder JSON array, written
     * by save and read by load.
     */
    static final String KEY = "cctv_devices";
    /**
     * Handler on the main looper. Worker threads post every view update through it, because
     * Android views may only be changed on the main thread.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Continuation that need stores while a permission prompt is open. There is one slot: a second
     * need call before the answer replaces the first continuation. onPermission takes it and
     * clears it.
     */
    static Runnable pending;
    /**
     * Container for the recorder cards on the tab. It stays null until tab runs, and while it is
     * null render does nothing.
     */
    static LinearLayout homeList;
    /** Running recordings, shown above the recorder list. */
    static LinearLayout jobsBox;

    static View tabView;

    /**
     * Builds the tab once and wires it to the service. homeList has to exist before render is
     * called, and the service's Ui callback is replaced on every call, so only the most recent tab
     * receives job and motion updates.
     */
    public static View tab(final MainActivity a) {
        final LinearLayout page = Screens.body();
        page.addView(Screens.tabTitle("My CCTV", "Live view, recordings, saved videos and motion alerts"));
        // the DVRs list re-renders in place, so recordings keep running while you edit
        page.addView(homeList = U.col(), U.lpw());
        // render fills homeList, which the line above has just assigned, and also creates jobsBox
        // for running recordings.
        render(a);

        Screens.add(page, U.primary("Add a DVR / NVR", "i-qr",
            v -> addMenu(a)), 14);

        LinearLayout sv = U.row();
        LinearLayout[] two = {
            U.ghost("Saved videos", "i-play", x -> savedPage(a)),
            U.ghost("Motion alerts", "i-shield", x -> motionPage(a)) };
        for (int i = 0; i < 2; i++) {
            View b = two[i];
            b.setPadding(U.dp(8), U.dp(13), U.dp(8), U.dp(13));
        }
        sv.addView(two[0], U.m(U.wt(1), 0, 0, 4, 0));
        sv.addView(two[1], U.m(U.wt(1), 4, 0, 0, 0));
        Screens.add(page, sv, 10);

        TextView remote = U.tv("Need to watch from outside home? Ask us to set up remote view",
            13, U.BRAND, 700);
        remote.setPadding(U.dp(2), U.dp(18), U.dp(2), 0);
        // The link sends a prefilled help message through a.wa, the same channel that noPlayback
        // offers.
        U.tap(remote, x -> a.wa("Hi Brightline Systems, please help me set up CCTV live view on my phone from outside home."));
        page.addView(remote);
        // show the background recording bar, refresh it as jobs end
        CctvService.ui = new CctvService.Ui() {
            // Only the running-recordings box is rebuilt here, so the recorder cards and any open
            // form below are left alone.
            @Override public void jobs() { renderJobs(a); }
            // Motion start and end from the service are forwarded to every attached Tile showing
            // that recorder id and channel.
            @Override public void motion(String id, int ch, boolean start) { Tile.motionEvent(id, ch, start); }
        };
        // Keeps the built page in tabView and returns it to the caller that hosts the tab.
        return tabView = Screens.tabPage(a, page);
    }

    /**
     * Drops every pushed page first, so the CCTV tab is what shows and Back does not return to a
     * deeper page.
     */
    public static void home(MainActivity a) {
        a.closeAllPages();
        a.showTab(MainActivity.TAB_CCTV);
    }

    /**
     * Discovery talks to the LAN, so the search page opens only after lan has the local-network
     * permission where one is needed.
     */
    public static void find(final MainActivity a, final CamDev preset) {
        lan(a, () -> findPage(a, preset));
    }

    /** SDK 37+ asks for ACCESS_LOCAL_NETWORK before the app talks to the LAN. */
    public static void lan(MainActivity a, Runnable go) {
        // Below SDK 37, go runs at once on the calling thread. From 37 it may run later from
        // onPermission, or not at all when the user refuses, because the RQ_LAN denial branch only
        // shows a toast.
        if (Build.VERSION.SDK_INT >= 37) {
            need(a, "android.permission.ACCESS_LOCAL_NETWORK", RQ_LAN, go);
        } else {
            go.run();
        }
    }

    /**
     * Pushes a search page with a spinner, then on a worker thread takes a multicast lock, runs
     * CamFind.discover, fills in missing details and posts the list to showFound. preset is the
     * recorder from a QR code, or null. Its serial decides whether one result can skip the list.
     */
    public static void findPage(final MainActivity a, final CamDev preset) {
        LinearLayout p = Screens.body();
        LinearLayout busy = U.card();
        ViewGroup r = U.row();
        r.addView(new ProgressBar(a), U.lp(U.dp(28), U.dp(28)));
        final TextView status = U.tv("Starting…", 14, U.TEXT, 700);
        status.setPadding(U.dp(12), 0, 0, 0);
        r.addView(status, U.wt(1));
        busy.addView(r);
        // The help text names the serial when the QR supplied one, so the user knows which
        // recorder is being looked for.
        busy.addView(U.p((preset != null && !preset.serial.isEmpty()
                ? "Looking for serial " + preset.serial + ". Keep this phone on the same Wi-Fi as the recorder."
                : "Keep this phone on the same Wi-Fi as the recorder. This takes about 10 seconds.")),
            U.m(U.lpw(), 0, 10, 0, 0));
        p.addView(busy);

        final LinearLayout results = U.col();
        p.addView(results, U.lpw());
        // The page is pushed before the thread starts, so status updates have a visible target and
        // showFound can later check whether this page is still on top.
        a.push("Find on my Wi-Fi", p);

        new Thread(() -> {
            // lock stays null when creating or acquiring it fails, and then the finally block has
            // nothing to release.
            WifiManager.MulticastLock lock = null;
            try {
                // multicast discovery needs a MulticastLock on Wi-Fi
                WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                lock = wm.createMulticastLock("brightline-cctv");
                // Without reference counting, the one release in the finally block frees the lock
                // no matter how many times it was acquired.
                lock.setReferenceCounted(false);
                lock.acquire();
            } catch (Throwable ignored) { }
            List<CamFind.Found> found;
            try {
                // Progress text from discovery is posted through UI, so the label is only touched
                // on the main thread whichever thread reports it.
                found = CamFind.discover(msg -> UI.post(() -> status.setText(msg)));
                // fill in brand, serial and model for recorders that did not report them
                for (CamFind.Found fnd : found) {
                    // Only recorders with no serial and brand "dahua" or "auto" are asked for
                    // details, one at a time and with empty credentials, so each such recorder
                    // adds one request to the wait.
                    if (fnd.serial.isEmpty() && (fnd.brand.equals("dahua") || fnd.brand.equals("auto"))) {
                        UI.post(() -> status.setText("Reading recorder details…"));
                        CamFind.Info info = CamFind.identify(fnd.host, fnd.http, "", "");
                        // Merge rules: brand is taken only when identify named one, serial only
                        // when it found one, and model only when discovery had none.
                        if (!info.brand.equals("auto")) fnd.brand = info.brand;
                        if (!info.serial.isEmpty()) fnd.serial = info.serial;
                        if (!info.model.isEmpty() && fnd.model.isEmpty()) fnd.model = info.model;
                    }
                }
            } catch (Throwable discoveryError) {
                found = new ArrayList<>(); // never strand the user on the spinner
            } finally {
                if (lock != null) try { lock.release(); } catch (Throwable ignored) { }
            }
            // A final copy of the list, so the posted lambda can capture it.
            final List<CamFind.Found> result = found;
            // showFound always runs on the main thread, even when the user has already left the
            // page.
            UI.post(() -> showFound(a, p, busy, results, result, preset));
        }).start();
    }

    /**
     * Turns the discovery result into one of three outcomes. A recorder matching the QR serial
     * opens the form directly, an empty list shows a help card, and anything else lists one
     * tappable card per recorder. The spinner card is removed first in every case.
     */
    public static void showFound(final MainActivity a, LinearLayout page, LinearLayout busy,
            LinearLayout results, List<CamFind.Found> found, final CamDev preset) {
        page.removeView(busy);
        // The one recorder whose serial matches this QR takes you straight there.
        CamFind.Found mine = null;
        if (preset != null && !preset.serial.isEmpty()) {
            // When several recorders match the serial, the last one in the list is used.
            for (CamFind.Found f : found) if (CamFind.sameSerial(preset.serial, f.serial)) mine = f;
        }
        if (mine != null) {
            // The search page is popped before the form opens, so Back leads to the screen before
            // the search. A user who already left the search gets nothing popped or opened.
            if (a.stack.isEmpty() || !a.onTop(page)) return;
            a.pop();
            a.toast("Found your recorder at " + mine.host);
            // fill writes the found host, ports, brand and serial into preset itself and returns
            // it, so the form starts with the QR's credentials and the discovered address
            // together.
            form(a, fill(preset, mine), true);
            return;
        }
        if (found.isEmpty()) {
            LinearLayout c = U.card();
            c.addView(U.h("No recorder found on this Wi-Fi", 16));
            c.addView(U.p("Check the phone is on the same Wi-Fi as the DVR / NVR (not mobile data, not a guest network). You can also type the recorder's IP address, shown on the DVR under Menu > Network."),
                U.m(U.lpw(), 0, 6, 0, 0));
            // Both buttons pop the search page first. Typing the details reuses the QR device when
            // there is one, so its serial and password are kept.
            c.addView(U.primary("Type the details", "i-gear", x -> { a.pop(); form(a, preset == null ? new CamDev() : preset, true); }),
                U.m(U.lpw(), 0, 12, 0, 0));
            // Search again goes back through find, so the local-network check runs again before
            // the new search.
            c.addView(U.ghost("Search again", "i-redo", x -> { a.pop(); find(a, preset); }),
                U.m(U.lpw(), 0, 8, 0, 0));
            results.addView(c);
            return;
        }
        // The count heading, for example "1 device found" or "3 devices found".
        results.addView(U.section(found.size() + (found.size() == 1 ? " device found" : " devices found"),
            null, null));
        // Reaching here with a QR serial means none of the found recorders reported it, so the
        // user is told before picking by hand.
        if (preset != null && !preset.serial.isEmpty()) {
            results.addView(U.p("Serial " + preset.serial + " was not reported by any device. Pick your recorder:"));
        }
        for (final CamFind.Found f : found) {
            // Each card pops the search page and opens the form with that recorder's details
            // written into the preset, or into a new device when there is no QR.
            ViewGroup c = U.tapCard(v -> { a.pop(); form(a, fill(preset == null ? new CamDev() : preset, f), true); });
            ViewGroup r = U.row();
            r.addView(U.badge("i-cam", U.BRAND, 40));
            LinearLayout col = U.col();
            col.setPadding(U.dp(12), 0, 0, 0);
            col.addView(U.one(U.tv(f.label(), 15, U.TEXT, 800)));
            col.addView(U.one(U.tv((f.serial.isEmpty() ? "" : "SN " + f.serial + " · ")
                + "found by " + f.how + (f.activated ? "" : " · NOT ACTIVATED"), 12, U.MUTED, 500)));
            r.addView(col, U.wt(1));
            r.addView(U.ico("i-right", 18, U.FAINT));
            c.addView(r);
            Screens.add(results, c, 10);
        }
    }

    /**
     * Copies what discovery found into dev and returns the same object. host is always replaced.
     * The web port, brand, model and serial change only when discovery gave a value (port above 0,
     * brand not "auto", non-empty text). A device with no name is named after the model, or "My
     * recorder" when the model is empty too.
     */
    public static CamDev fill(CamDev dev, CamFind.Found f) {
        dev.host = f.host;
        if (f.http > 0) dev.http = f.http;
        if (!f.brand.equals("auto")) dev.brand = f.brand;
        if (!f.model.isEmpty()) dev.model = f.model;
        if (!f.serial.isEmpty()) dev.serial = f.serial;
        if (dev.name.isEmpty()) dev.name = f.model.isEmpty() ? "My recorder" : f.model;
        return dev;
    }

    /**
     * Callback that receives the device to use after reach has chosen between the home and away
     * addresses.
     */
    public interface Go { void on(CamDev d); }

    /**
     * Rebuilds the whole tab list from storage on each call. jobsBox is recreated every time
     * because removeAllViews dropped the previous one, and renderJobs then fills the new box. With
     * no saved recorders, a single intro card is shown instead of cards.
     */
    public static void render(final MainActivity a) {
        if (homeList == null) return;
        homeList.removeAllViews();
        jobsBox = U.col();
        homeList.addView(jobsBox, U.lpw());
        renderJobs(a);
        final List<CamDev> devs = load();
        if (devs.isEmpty()) {
            LinearLayout e = U.card();
            e.addView(Screens.iconRow("i-cam", "Watch your cameras live",
                "Add your DVR / NVR once with its username and password. The app finds everything else.",
                U.BRAND));
            Screens.add(homeList, e, 4);
            return;
        }
        for (final CamDev d : devs) {
            LinearLayout c = U.card();
            ViewGroup r = U.row();
            r.addView(U.solidBadge("i-cam", U.BRAND, 44));
            LinearLayout col = U.col();
            col.setPadding(U.dp(12), 0, U.dp(6), 0);
            col.addView(U.one(U.h(d.name.isEmpty() ? "My recorder" : d.name, 16)));
            // Subtitle: the shortBrand label and the camera count, with "camera" for exactly one
            // and "cameras" otherwise.
            col.addView(U.one(U.tv(shortBrand(d) + " · " + d.channels + (d.channels == 1 ? " camera" : " cameras"),
                12.5f, U.MUTED, 600)));
            r.addView(col, U.wt(1));
            FrameLayout edit = new FrameLayout(a);
            edit.setBackground(U.ripple(U.round(U.SURF2, 99, U.LINE), 99));
            edit.addView(U.ico("i-gear", 18, U.TEXT), new FrameLayout.LayoutParams(U.dp(18), U.dp(18), Gravity.CENTER));
            edit.setContentDescription("Settings");
            // The form edits a copy, so values a failed check leaves behind never reach this card.
            U.tap(edit, v -> form(a, d.copy(), false));
            r.addView(edit, U.lp(U.dp(40), U.dp(40)));
            c.addView(r);

            // primary action first, recordings second, setup QR last
            ViewGroup actions = U.row();
            // Live and Playback both go through reach, so a recorder with an away address gets it
            // when the home address does not answer. Playback always starts on camera 1.
            LinearLayout live = U.primary("Live", "i-play", v ->
                reach(a, d, dd -> live(a, dd)));
            LinearLayout play = U.ghost("Playback", "i-clock", v ->
                reach(a, d, dd -> playback(a, dd, 1)));
            // first two in the row split the space, the QR is a fixed-width button
            LinearLayout two[] = { live, play };
            for (LinearLayout b : two) b.setPadding(U.dp(8), U.dp(13), U.dp(8), U.dp(13));
            actions.addView(live, U.m(U.wt(1), 0, 0, 4, 0));
            actions.addView(play, U.m(U.wt(1), 4, 0, 4, 0));
            // An icon-only button with an empty label, so the content description below is what
            // screen readers announce.
            View qr = U.ghost("", "i-qr",
                v -> shareQr(a, d));
            qr.setContentDescription("Show setup QR");
            actions.addView(qr, U.m(U.lp(U.dp(54), -2), 4, 0, 0, 0));
            c.addView(actions, U.m(U.lpw(), 0, 14, 0, 0));

            // The alert switch appears only for recorders that CamEvents.supported accepts. The
            // others get no switch on their card.
            if (CamEvents.supported(d)) {
                final TextView alerts = U.tv("", 13.5f, U.TEXT, 700);
                alerts.setPadding(U.dp(2), U.dp(12), 0, 0);
                // Repaints the checkbox text from d.alerts, both at first draw and after each
                // flip.
                final Runnable toggle = new Runnable() { public void run() {
                    alerts.setText((d.alerts ? "☑" : "☐") + "  Motion alerts on this phone"); } };
                toggle.run();
                // Turning alerts on first asks for the notification permission, and turning them
                // off flips at once. onPermission runs the RQ_NOTE continuation even when the user
                // refuses, so alerts still turn on without notifications.
                U.tap(alerts, v -> {
                    Runnable flip = () -> {
                        d.alerts = !d.alerts;
                        // d comes from load, so put replaces the stored record with the same id
                        // before syncWatch tells the service which recorders to watch.
                        put(d);
                        toggle.run();
                        CctvService.syncWatch(a);
                        a.toast(d.alerts ? "Motion alerts on" : "Motion alerts off");
                    };
                    if (d.alerts) flip.run(); else notifyPerm(a, flip);
                });
                c.addView(alerts);
            }
            Screens.add(homeList, c, 12);
        }
    }

    /** Uses the home address when it answers, otherwise the away (remote) address. */
    public static void reach(MainActivity a, final CamDev d, final Go go) {
        // With no away address, or no home address, there is nothing to choose, and go runs at
        // once with d itself.
        if (d.remote.isEmpty() || d.host.isEmpty()) { go.on(d); return; }
        a.toast("Connecting…");
        new Thread(() -> {
            // Probes the home address on the RTSP port, giving a local address 700 ms and any
            // other 1500 ms. When it does not answer, go gets d.away() in place of d, on the main
            // thread.
            boolean home = CamFind.open(d.host, d.rtsp, CamAuto.isLocal(d.host) ? 700 : 1500);
            UI.post(() -> { if (!home) a.toast("Away from home · using " + d.remote); go.on(home ? d : d.away()); });
        }).start();
    }

    // ---------- RTSP playback (recordings on the recorder) ----------

    public static void playback(final MainActivity a, final CamDev dev, int ch) {
        // A null start time makes playbackGo open 30 minutes back.
        playbackAt(a, dev, ch, null);
    }

    /** Playback opening at the requested moment. When the recordings address of this recorder
     *  is not known yet, each known address is tried and the one that answers is stored. */
    public static void playbackAt(final MainActivity a, final CamDev dev, int ch, final Calendar from) {
        // Recorders that cannot play back get the explanation dialog. A recorder with a known
        // recordings scheme goes straight to the player, and only an unknown scheme triggers the
        // probe below.
        if (!dev.canPlayback()) { noPlayback(a, dev); return; }
        if (!dev.effectivePlaybackBrand().isEmpty()) { playbackGo(a, dev, ch, from); return; }
        a.toast("Finding the recordings on this recorder…");
        new Thread(() -> {
            // The probe asks for a five-minute window that begins an hour ago, on the minute.
            Calendar t = Calendar.getInstance();
            t.add(Calendar.HOUR_OF_DAY, -1);
            t.set(Calendar.SECOND, 0);
            String found = "";
            // Each known scheme in CamDev.PLAYBACK_BRANDS order is probed on a copy, so dev stays unchanged
            // until one answers, and the first 200 wins. Each probe may wait up to 6 s.
            for (String brand : CamDev.PLAYBACK_BRANDS) {
                CamDev probe = dev.copy();
                probe.playbackBrand = brand;
                // Math.max keeps the channel at 1 or above, so a channel of 0 probes camera 1.
                String url = probe.playback(Math.max(1, ch), t, 5);
                // Only a 200 counts as a match, and any other answer moves on to the next scheme.
                // With no match, the wait is up to 6 s per scheme.
                if (CamRtsp.probe(url, 6000) == 200) { found = brand; break; }
            }
            final String ok = found;
            UI.post(() -> {
                if (ok.isEmpty()) { noPlayback(a, dev); return; }
                // The scheme is set on dev for this session and on the stored record that has the
                // same id. dev may be the away copy from reach, so writing through the loaded
                // record keeps the stored home address unchanged.
                dev.playbackBrand = ok;
                for (CamDev d : load()) {
                    if (d.id.equals(dev.id)) { d.playbackBrand = ok; put(d); break; }
                }
                playbackGo(a, dev, ch, from);
            });
        }).start();
    }

    /**
     * Dialog shown when playback is unavailable. It names the brand and model, and offers to send
     * them in a prefilled message through a.wa.
     */
    public static void noPlayback(final MainActivity a, final CamDev dev) {
        a.dialog("i-clock", U.BRAND, "Recordings not found",
            "This recorder (" + CamDev.brandName(dev.brand)
            + (dev.model.isEmpty() ? "" : " " + dev.model) + ") did not answer any "
            + "recordings address the app knows. Check that the recorder has a hard disk "
            + "and records, then try again. Send us the model on WhatsApp and we will add it.",
            "Ask on WhatsApp", () -> a.wa("Hi Brightline Systems, recordings do not open in the app. "
                + "Brand: " + CamDev.brandName(dev.brand)
                + (dev.model.isEmpty() ? "" : ", model " + dev.model)),
            "Close");
    }

    /** Asks for the notification permission on Android 13+; proceeds either way. */
    public static void notifyPerm(MainActivity a, Runnable go) {
        if (Build.VERSION.SDK_INT >= 33) need(a, "android.permission.POST_NOTIFICATIONS", RQ_NOTE, go);
        else go.run();
    }

    /**
     * Opens the playback page. ch and from are shared by every control; each control changes them
     * and calls play again. The channel is clamped to 1..channels, so 9 on a 4-camera recorder
     * becomes 4 and 0 becomes 1. Without startAt, play opens 30 minutes ago on the minute, and
     * startAt replaces that time completely, seconds included.
     */
    public static void playbackGo(final MainActivity a, final CamDev dev, final int ch0, Calendar startAt) {
        final int[] ch = { Math.max(1, Math.min(dev.channels, ch0)) };
        final Calendar from = Calendar.getInstance();
        from.add(Calendar.MINUTE, -30);
        from.set(Calendar.SECOND, 0);
        if (startAt != null) from.setTimeInMillis(startAt.getTimeInMillis());

        LinearLayout p = Screens.body();
        final Tile screen = new Tile(a);
        // The player's height is 16:9 of the screen width minus 32 dp. For example, 1080 px minus
        // 96 px at 3x density gives 984 × 9 / 16 = 553.5, rounded to 554 px.
        p.addView(screen, new LinearLayout.LayoutParams(-1,
            Math.round((a.getResources().getDisplayMetrics().widthPixels - U.dp(32)) * 9f / 16f)));

        final TextView label = U.tv("", 15, U.TEXT, 800);
        label.setPadding(U.dp(2), U.dp(12), 0, 0);
        p.addView(label);

        // Locale.US keeps day and month names in English whatever the phone language.
        final SimpleDateFormat f = new SimpleDateFormat("EEE d MMM yyyy, h:mm a", Locale.US);
        final Runnable play = () -> {
            label.setText("Camera " + ch[0] + " · from "
                + f.format(from.getTime()) + (from.get(Calendar.SECOND) != 0 ? " +" + from.get(Calendar.SECOND) + "s" : ""));
            // Each play asks for a 120-minute window from from, and playUrl restarts the tile on
            // the new address.
            screen.playUrl(dev, dev.playback(ch[0], from, 120), "REC CH" + ch[0]);
        };

        ViewGroup step = U.row();
        // The ±10 minute steps move from and replay at once.
        step.addView(U.ghost("−10 min", null, v -> { from.add(Calendar.MINUTE, -10); play.run(); }), U.m(U.wt(1), 0, 0, 4, 0));
        step.addView(U.ghost("+10 min", null, v -> { from.add(Calendar.MINUTE, 10); play.run(); }), U.m(U.wt(1), 4, 0, 0, 0));
        Screens.add(p, step, 12);

        ViewGroup when = U.row();
        // The date picker changes only the year, month and day of from, keeping its time of day.
        // Calendar months are zero-based on both sides.
        when.addView(U.ghost("Date", "i-cal", v -> new DatePickerDialog(a,
            (picker, y, mo, dd) -> { from.set(y, mo, dd); play.run(); },
            from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH)).show()),
            U.m(U.wt(1), 0, 0, 4, 0));
        // The time picker runs in 12-hour mode and sets the hour and minute, leaving any seconds
        // in from as they were.
        when.addView(U.ghost("Time", "i-clock", v -> new TimePickerDialog(a,
            (tp, h, mi) -> { from.set(Calendar.HOUR_OF_DAY, h); from.set(Calendar.MINUTE, mi); play.run(); },
            from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), false).show()),
            U.m(U.wt(1), 4, 0, 0, 0));
        Screens.add(p, when, 8);

        // clip recorder goes right next to the player
        Screens.add(p, U.primary("Save a video clip", "i-rec", v -> clipSheet(a, dev, ch[0], from)), 10);

        TextView camLab = U.tv("Camera", 13, U.MUTED, 700);
        camLab.setPadding(U.dp(2), U.dp(16), 0, U.dp(6));
        p.addView(camLab);
        LinearLayout chips = U.row();
        // One chip per channel, in order. The highlight loop below relies on the chip row holding
        // only these chips, so child i is channel i + 1.
        for (int c = 1; c <= dev.channels; c++) {
            View chip = U.chip("CH " + c, c == ch[0]);
            final int cc = c;
            chip.setOnClickListener(v -> {
                ch[0] = cc;
                ViewGroup kids = (ViewGroup) v.getParent();
                for (int i = 0; i < kids.getChildCount(); i++) {
                    TextView t = (TextView) kids.getChildAt(i);
                    // Only the tapped chip turns brand-coloured, and every other chip is reset to
                    // the plain style.
                    boolean on = i == cc - 1;
                    t.setTextColor(on ? Color.WHITE : U.TEXT);
                    t.setBackground(on ? U.round(U.BRAND, 999) : U.round(U.SURF2, 999, U.LINE));
                }
                play.run();
            });
            chips.addView(chip, U.m(U.lp(-2, -2), 0, 0, 8, 0));
        }
        p.addView(U.hs(chips));

        TextView jump = U.tv("Quick jump", 13, U.MUTED, 700);
        jump.setPadding(U.dp(2), U.dp(16), 0, U.dp(6));
        p.addView(jump);
        LinearLayout quick = U.row();
        // Each pair is {minute offset, hour}. A positive hour sets that hour today at :00, and
        // otherwise the offset is added to now. For example {-24*60, 0} gives the same time
        // yesterday and {0, 8} gives 8:00 AM today.
        final int[][] offs = { { -15, 0 }, { -60, 0 }, { 0, 8 }, { -24 * 60, 0 } };
        final String[] offLab = { "15 min ago", "1 hour ago", "Today 8 AM", "Yesterday" };
        for (int i = 0; i < offs.length; i++) {
            View chip = U.chip(offLab[i], false);
            final int idx = i;
            chip.setOnClickListener(v -> {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.SECOND, 0);
                if (offs[idx][1] > 0) { c.set(Calendar.HOUR_OF_DAY, offs[idx][1]); c.set(Calendar.MINUTE, 0); }
                else c.add(Calendar.MINUTE, offs[idx][0]);
                from.setTimeInMillis(c.getTimeInMillis());
                play.run();
            });
            quick.addView(chip, U.m(U.lp(-2, -2), 0, 0, 8, 0));
        }
        p.addView(U.hs(quick));

        a.push("Playback · " + (dev.name.isEmpty() ? "recorder" : dev.name), p);
        // The page is pushed before the first play, so the tile is attached when the stream
        // starts.
        play.run();
    }

    /**
     * Add and edit form for one recorder. It writes into d directly, so callers pass a copy or a
     * new device. Connect runs CamAuto.run to find brand, ports and cameras. The advanced check
     * probes what was typed. Both paths finish in goFull, the only place that saves. connectFirst
     * selects the add flow: a tip card, automatic connect and no Remove button.
     */
    public static void form(final MainActivity a, final CamDev d, boolean connectFirst) {
        LinearLayout p = Screens.body();
        if (connectFirst) {
            LinearLayout tip = U.card();
            tip.setBackground(U.round(U.BRAND_SOFT, 18));
            tip.addView(Screens.iconRow("i-lock", "Just the recorder login",
                "Type the username and password of your DVR / NVR. Brand, ports and cameras are found automatically.", U.BRAND));
            Screens.add(p, tip, 4);
        }
        // An empty stored username shows "admin" in the field.
        EditText user = field(a, p, "Username", d.user.isEmpty() ? "admin" : d.user,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText pass = field(a, p, "Password", d.pass, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText ip = field(a, p, "IP address (optional)", d.host, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        final LinearLayout busy = U.row();
        busy.setGravity(Gravity.CENTER_VERTICAL);
        busy.setPadding(U.dp(2), U.dp(14), 0, 0);
        final ProgressBar pb = new ProgressBar(a);
        pb.setVisibility(View.GONE);
        busy.addView(pb, U.lp(U.dp(22), U.dp(22)));
        // The note line doubles as the status line. It starts with the serial and model when
        // known, and with the search hint when adding a recorder with no serial.
        final TextView note = U.tv(d.serial.isEmpty()
            ? (connectFirst ? "Leave the IP address empty to search this Wi-Fi." : "") :
            "Serial number " + d.serial + (d.model.isEmpty() ? "" : " · " + d.model),
            13.5f, U.MUTED, 600);
        note.setPadding(U.dp(8), 0, 0, 0);
        busy.addView(note, U.wt(1));
        p.addView(busy, U.lpw());

        // The listener is null here because the click handler needs collect and goFull, which are
        // built below. U.tap attaches it further down.
        final LinearLayout connect = U.primary(connectFirst ? "Connect" : "Check again", "i-search", null);
        Screens.add(p, connect, 16);

        final LinearLayout adv = U.col();
        adv.setVisibility(View.GONE);
        final TextView advToggle = U.tv("Advanced settings  ›", 13.5f, U.BRAND, 800);
        advToggle.setPadding(U.dp(2), U.dp(18), 0, U.dp(4));
        p.addView(advToggle);
        p.addView(adv, U.lpw());
        // Each tap flips the advanced section between shown and hidden and switches the arrow in
        // its title.
        advToggle.setOnClickListener(t -> {
            boolean open = adv.getVisibility() != View.VISIBLE;
            adv.setVisibility(open ? View.VISIBLE : View.GONE);
            advToggle.setText(open ? "Advanced settings  ⌄" : "Advanced settings  ›");
        });

        EditText name = field(a, adv, "Name (for example Shop or Home)", d.name,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        TextView bl = U.tv("Brand", 13, U.MUTED, 700);
        bl.setPadding(U.dp(2), U.dp(14), 0, U.dp(6));
        adv.addView(bl);
        final TextView brand = U.tv(CamDev.brandName(d.brand), 15, U.TEXT, 700);
        brand.setBackground(U.round(U.SURF2, 14, U.LINE));
        brand.setPadding(U.dp(14), U.dp(14), U.dp(14), U.dp(14));
        adv.addView(brand, U.lpw());
        LinearLayout ports = U.row();
        EditText rtspPort = small(a, ports, "Video port", d.rtsp);
        EditText httpPort = small(a, ports, "Web port", d.http);
        EditText chans = small(a, ports, "Cameras", d.channels);
        Screens.add(adv, ports, 10);
        EditText custom = field(a, adv, "rtsp://IP:554/path  ({ch} = camera number)", d.custom,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The custom RTSP field is shown only while the brand is "custom", both here and after the
        // brand dialog.
        custom.setVisibility(d.brand.equals("custom") ? View.VISIBLE : View.GONE);
        // transport choice: RTSP over TCP or UDP
        final TextView tr = U.tv("", 13.5f, U.TEXT, 600);
        tr.setPadding(U.dp(2), U.dp(14), 0, 0);
        // Kept in an array so the click lambda can flip it. The value reaches d only when collect
        // runs.
        final boolean[] tcp = { d.tcp };
        final Runnable show = new Runnable() { public void run() {
            tr.setText((tcp[0] ? "☑" : "☐") + "  Stable video over TCP (recommended)");
        } };
        show.run();
        tr.setOnClickListener(v -> { tcp[0] = !tcp[0]; show.run(); });
        adv.addView(tr);

        // away from home: DDNS/public address + router port forward (the app auto-switches)
        TextView rl = U.tv("Away from home (any network)", 13, U.MUTED, 700);
        rl.setPadding(U.dp(2), U.dp(18), 0, U.dp(2));
        adv.addView(rl);
        adv.addView(U.p("Your DDNS name or public IP, with the recorder ports forwarded "
            + "on the router. The app uses the home address on your Wi-Fi and switches to "
            + "this one by itself everywhere else."));
        EditText remote = field(a, adv, "DDNS / public address, e.g. myshop.ddns.net",
            d.remote, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout rPorts = U.row();
        // When no away port is stored, the field shows the home video port.
        EditText remoteRtsp = small(a, rPorts, "Away video port", d.remoteRtsp > 0 ? d.remoteRtsp : d.rtsp);
        Screens.add(adv, rPorts, 10);
        if (!d.cloud.isEmpty()) {
            TextView cl = U.tv("Cloud ID " + d.cloud + " (saved on this phone)", 12.5f, U.MUTED, 600);
            cl.setPadding(U.dp(2), U.dp(10), 0, 0);
            adv.addView(cl);
        }

        // Holds the brand picked in the dialog until collect copies it into d.
        final String[] chosen = { d.brand };
        brand.setOnClickListener(b -> new AlertDialog.Builder(a)
            .setTitle("Recorder brand")
            .setItems(CamDev.BRAND_NAMES, (dl, w) -> {
                chosen[0] = CamDev.BRANDS[w];
                brand.setText(CamDev.BRAND_NAMES[w]);
                custom.setVisibility(chosen[0].equals("custom") ? View.VISIBLE : View.GONE);
            }).show());

        final Runnable collect = new Runnable() { public void run() {
            // always start from what the user is typing, not from the earlier saved value
            d.name = name.getText().toString().trim();
            d.brand = chosen[0];
            String host = ip.getText().toString().trim().replaceFirst("(?i)^(https?|rtsp)://", "")
                .replaceFirst("^[^@/]*@", "").replaceFirst("/.*$", "");
            if (host.matches("[^:\\[\\]]+:\\d+")) {
                // fold a "host:port" paste into the host and the web port field
                String[] hp = host.split(":");
                d.host = hp[0];
                // CamQr.num is given 80 as the fallback for the web port here and below, 554 for
                // the video port, and 4 for cameras.
                d.http = CamQr.num(hp[1], 80);
                httpPort.setText(String.valueOf(d.http));
            } else {
                d.host = host;
                d.http = CamQr.num(httpPort.getText().toString(), 80);
            }
            d.rtsp = CamQr.num(rtspPort.getText().toString(), 554);
            // The camera count is clamped to 1..64. For example "0" becomes 1 and "100" becomes
            // 64.
            d.channels = Math.max(1, Math.min(64, CamQr.num(chans.getText().toString(), 4)));
            d.user = user.getText().toString().trim();
            // The password is not trimmed, so leading or trailing spaces stay part of it.
            d.pass = pass.getText().toString();
            d.custom = custom.getText().toString().trim();
            d.tcp = tcp[0];
            // a pasted full rtsp URL in the custom field fills in the host if it is empty
            if (d.brand.equals("custom") && d.host.isEmpty() && d.custom.startsWith("rtsp://"))
                d.host = CamQr.parse(d.custom).d.host;
            // the away video port is kept only when it differs from the home one
            d.remote = remote.getText().toString().trim()
                .replaceFirst("(?i)^(https?|rtsp)://", "").replaceFirst("/.*$", "");
            // An away port of 0 means "same as home". With home port 554, typing 554 stores 0 and
            // typing 10554 stores 10554. An empty away address always stores 0.
            int rp = CamQr.num(remoteRtsp.getText().toString(), 0);
            d.remoteRtsp = (d.remote.isEmpty() || rp == d.rtsp) ? 0 : rp;
        } };
        final Runnable goFull = new Runnable() { public void run() {
            // goFull saves, closes the form and redraws the home list before opening live view for
            // a new recorder. A user who already left the form gets the save alone.
            if (d.name.isEmpty()) d.name = "My recorder";
            put(d);
            // shown is true only while this form is still the top page, checked through the
            // connect button it contains.
            boolean shown = !a.stack.isEmpty() && a.onTop(connect);
            if (shown) a.pop();
            render(a);
            // a brand-new recorder opens straight to live view
            if (connectFirst && shown) live(a, d);
        } };
        // Set while a Connect thread runs. It drops repeated Connect taps and also blocks the
        // advanced check until the thread reports back.
        final boolean[] running = { false };
        final View.OnClickListener checkAndConnect = v -> {
            if (running[0]) return;
            collect.run();
            // Both credentials are required before any network work starts.
            if (d.user.isEmpty()) { a.toast("Enter the username (usually admin)"); return; }
            if (d.pass.isEmpty()) { a.toast("Enter the recorder password"); return; }
            a.hideKeyboard();
            final Runnable go = new Runnable() { public void run() {
                running[0] = true;
                pb.setVisibility(View.VISIBLE);
                note.setTextColor(U.MUTED);
                note.setText("Starting…");
                connect.setAlpha(0.5f);
                // Final copies for the thread, taken after collect, so later typing does not
                // change the attempt in progress.
                final String host = d.host, user = d.user, pass = d.pass;
                new Thread(() -> {
                    WifiManager.MulticastLock lock = null;
                    CamAuto.Result r;
                    // auto-find multicasts to discover the recorder on this Wi-Fi, which
                    // needs a MulticastLock
                    if (host.isEmpty()) {
                        try {
                            WifiManager wm = (WifiManager) a.getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                            if (wm != null) { lock = wm.createMulticastLock("brightline-cctv"); lock.setReferenceCounted(false); lock.acquire(); }
                        } catch (Throwable ignored) { }
                    }
                    try {
                        // Progress messages from CamAuto.run are posted to the note line.
                        r = CamAuto.run(host, user, pass,
                            msg -> UI.post(() -> note.setText(msg)));
                    } catch (Throwable anyError) {
                        // Any exception becomes a Result with code 2 and the exception's class
                        // name in msg, so the posted handler below always gets a result to show.
                        r = new CamAuto.Result();
                        r.code = 2;
                        r.msg = "Something went wrong: " + anyError.getClass().getSimpleName();
                    } finally {
                        if (lock != null) try { lock.release(); } catch (Throwable ignored) { }
                    }
                    final CamAuto.Result result = r;
                    UI.post(() -> {
                        running[0] = false;
                        pb.setVisibility(View.GONE);
                        connect.setAlpha(1f);
                        // On failure, the message shows in red, and the address auto-find reached
                        // goes into the IP field only when the user left it empty.
                        if (!result.ok()) {
                            note.setTextColor(U.c("#e5484d"));
                            note.setText(result.msg);
                            // show the address auto-find reached so it can be corrected
                            if (result.dev != null && !result.dev.host.isEmpty() && ip.getText().length() == 0)
                                ip.setText(result.dev.host);
                            return;
                        }
                        // merge everything discovered, keep the name the user typed
                        CamDev m = result.dev;
                        String typedName = name.getText().toString().trim();
                        d.host = m.host;
                        d.brand = m.brand;
                        d.http = m.http;
                        d.rtsp = m.rtsp;
                        d.channels = m.channels;
                        d.custom = m.custom;
                        d.onvif = m.onvif;
                        // After a successful auto connect, TCP is set on regardless of the
                        // checkbox. Model and serial change only when the result has them.
                        d.tcp = true;
                        if (!m.model.isEmpty()) d.model = m.model;
                        if (!m.serial.isEmpty()) d.serial = m.serial;
                        // The name comes from the Name field first, then any name d already had,
                        // then the name the result gives. A blank field on a new recorder
                        // therefore takes the result's name.
                        d.name = typedName.isEmpty() ? (!d.name.isEmpty() ? d.name : m.name)
                            : typedName;
                        ip.setText(d.host);
                        brand.setText(CamDev.brandName(d.brand));
                        chosen[0] = d.brand;
                        rtspPort.setText(String.valueOf(d.rtsp));
                        httpPort.setText(String.valueOf(d.http));
                        chans.setText(String.valueOf(d.channels));
                        note.setTextColor(U.c("#1f9d55"));
                        note.setText("✓ Video works · " + shortBrand(d)
                            + (d.model.isEmpty() ? "" : " " + d.model) + " · " + d.channels
                            + (d.channels == 1 ? " camera" : " cameras"));
                        a.toast("Connected: " + d.name);
                        // goFull runs 900 ms later, so the green success line stays visible before
                        // the form closes.
                        UI.postDelayed(goFull, 900);
                    });
                }).start();
            } };
            // connecting to a local address needs the local-network permission first
            if (d.host.isEmpty() || isLocal(d.host)) lan(a, go);
            else go.run();
        };
        U.tap(connect, checkAndConnect);

        final boolean[] checking = { false };
        // Advanced save: it checks that an address, a password and a brand other than "auto" are
        // present, in that order, then probes the typed settings without discovery. It does
        // nothing while a Connect or an earlier check is still running.
        Screens.add(adv, U.ghost("Check these settings and save", "i-check", v -> {
            if (checking[0] || running[0]) return;
            collect.run();
            String bad;
            if (!d.ready()) bad = "Type the IP address (or a custom RTSP address) first.";
            else if (d.pass.isEmpty()) bad = "Type the recorder password.";
            else if (d.brand.equals("auto")) bad = "Choose the brand, or press Connect to find it automatically.";
            else bad = null;
            if (bad != null) {
                note.setTextColor(U.c("#e5484d"));
                note.setText(bad);
                return;
            }
            a.hideKeyboard();
            checking[0] = true;
            pb.setVisibility(View.VISIBLE);
            note.setTextColor(U.MUTED);
            note.setText("Checking the username and password…");
            // The thread checks a copy, so edits made while it runs do not change what is tested.
            // goFull then saves d.
            final CamDev t = d.copy();
            new Thread(() -> {
                // The probe opens camera 1's main stream with a 7 s limit. 401 means wrong
                // credentials. 200 passes on to CamAuto.verify, where null means success. A
                // negative code means no answer, and any other code is reported with its number.
                int code = CamRtsp.probe(t.live(1, false), 7000);
                String err = null;
                if (code == 401) err = "The username or password is wrong. Nothing was saved.";
                else if (code == 200) {
                    String vErr = CamAuto.verify(t, false, false);
                    err = vErr == null ? null : vErr + " Nothing was saved.";
                }
                else if (code < 0) err = "The recorder did not answer at " + t.host + ". Nothing was saved.";
                else err = "The recorder answered, but this video address does not work (code "
                    + code + "). Nothing was saved.";
                final String failure = err;
                UI.post(() -> {
                    checking[0] = false;
                    pb.setVisibility(View.GONE);
                    if (failure != null) {
                        note.setTextColor(U.c("#e5484d"));
                        note.setText(failure);
                        return;
                    }
                    note.setTextColor(U.c("#1f9d55"));
                    note.setText("✓ Username and password are right · video works");
                    a.toast("Saved " + (d.name.isEmpty() ? "My recorder" : d.name));
                    UI.postDelayed(goFull, 700);
                });
            }).start();
        }), 14);

        // Only the edit form can remove a recorder. Removal deletes the stored record by id,
        // closes the form, redraws the list and tells the service to stop watching it.
        if (!connectFirst) {
            Screens.add(p, U.ghost("Remove this recorder", "i-trash", v ->
                a.dialog("i-trash", U.c("#e5484d"),
                    "Remove " + (d.name.isEmpty() ? "recorder" : d.name) + "?",
                    "Only removes it from this phone. Nothing changes on the recorder.",
                    "Remove", () -> { remove(d.id); a.pop(); render(a); CctvService.syncWatch(a); a.toast("Removed"); },
                    "Cancel")), 18);
        }

        a.push(connectFirst ? "Add DVR / NVR" : "Edit recorder", p);
        // with the password already filled in (for example from a setup QR), connect right away
        if (connectFirst && !d.pass.isEmpty()) connect.performClick();
    }

    public static boolean isLocal(String h) {
        return h.matches("^(10\\.|192\\.168\\.|172\\.(1[6-9]|2\\d|3[01])\\.|169\\.254\\.|100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.).*")
            || h.endsWith(".local");
    }

    /** Sheet to pick a time range (up to 60 minutes) and save it as a clip. */
    public static void clipSheet(final MainActivity a, final CamDev d, final int ch, Calendar from) {
        // Clones, so picking times here does not move the playback page's from. The end defaults
        // to five minutes after the start.
        final Calendar s = (Calendar) from.clone();
        final Calendar e = (Calendar) from.clone();
        e.add(Calendar.MINUTE, 5);
        final SimpleDateFormat fm = new SimpleDateFormat("d MMM, h:mm a", Locale.US);

        LinearLayout body = U.col();
        final TextView ft = U.tv("", 15, U.TEXT, 700), et = U.tv("", 15, U.TEXT, 700);
        final TextView hint = U.tv("", 13, U.MUTED, 600);
        final Runnable paint = new Runnable() { public void run() {
            ft.setText("From   " + fm.format(s.getTime()));
            et.setText("To       " + fm.format(e.getTime()));
            // The length is counted in whole minutes, truncated. 10:00:37 to 10:05:37 shows 5 min,
            // and zero or less shows the order warning.
            long len = (e.getTimeInMillis() - s.getTimeInMillis()) / 60000;
            hint.setText(len <= 0 ? "\"To\" must be after \"From\"."
                : len > 60 ? "Maximum 60 minutes per clip."
                : "Camera " + ch + " · " + len + " min · saved with sound in "
                    + "Gallery › Movies › Brightline CCTV");
        } };
        // Each pair links a label to the Calendar it edits, so a single loop builds both time
        // pickers.
        for (final Object[] box : new Object[][] { { ft, s }, { et, e } }) {
            TextView t = (TextView) box[0];
            t.setBackground(U.round(U.SURF2, 14, U.LINE));
            t.setPadding(U.dp(14), U.dp(14), U.dp(14), U.dp(14));
            U.tap(t, v -> {
                Calendar c = (Calendar) box[1];
                new TimePickerDialog(a, (tp, h, mi) -> {
                    c.set(Calendar.HOUR_OF_DAY, h);
                    c.set(Calendar.MINUTE, mi);
                    c.set(Calendar.SECOND, 0);
                    // Setting From at or past To pushes To to From plus five minutes, while
                    // setting To never moves From. With To at 10:20, picking From 10:30 makes To
                    // 10:35. Only the time of day changes, never the date.
                    if (c == s && !e.after(s)) e.setTimeInMillis(s.getTimeInMillis() + 5 * 60000L);
                    paint.run();
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show();
            });
            Screens.add(body, t, 8);
        }
        hint.setPadding(U.dp(2), U.dp(10), 0, 0);
        body.addView(hint);

        Screens.add(body, U.primary("Save clip", "i-rec", v -> {
            final long dur = e.getTimeInMillis() - s.getTimeInMillis();
            // The allowed range is more than 0 and at most 3,600,000 ms, so a clip of exactly 60
            // minutes is accepted.
            if (dur <= 0 || dur > 3600000L) { a.toast(dur <= 0 ? "\"To\" must be after \"From\"" : "Maximum 60 minutes per clip"); return; }
            a.closeSheet();
            storePerm(a, () -> {
                // Rounds the request up to whole minutes, so 90,000 ms asks the recorder for 2
                // minutes while the job still keeps dur exactly.
                int min = (int) ((dur + 59999) / 60000);
                // A non-live job with the exact duration. The clip's start time is used for the
                // file name.
                CamRec job = recorder(a, d, ch, d.playback(ch, s, min), false, dur, s.getTime());
                CctvService.record(a, job);
                a.toast("Saving the clip… you can keep using the app.");
            });
        }), 14);
        paint.run();
        a.sheet("Save video clip", body);
    }

    /**
     * Builds a recording job. The file name comes from CctvService.fileName with the device name,
     * channel and time. The title is "name · Camera n", or "CCTV · Camera n" when unnamed. The
     * output goes to CctvService.tmpFile, and the service's cb is bound to the application context
     * so the job does not hold the activity. Live jobs pass a duration of 0.
     */
    public static CamRec recorder(MainActivity ctx, CamDev d, int ch, String url, boolean live, long durMs, Date at) {
        String n = CctvService.fileName(d.name, ch, at);
        return new CamRec(url, (d.name.isEmpty() ? "CCTV" : d.name) + " · Camera " + ch,
            d.name, ch, live, durMs, CctvService.tmpFile(ctx, n), CctvService.cb(ctx.getApplicationContext()));
    }

    public static void storePerm(MainActivity a, Runnable go) {
        // Below SDK 29, writing to shared storage needs WRITE_EXTERNAL_STORAGE, and onPermission
        // drops go with a toast when it is refused.
        if (Build.VERSION.SDK_INT < 29) {
            need(a, "android.permission.WRITE_EXTERNAL_STORAGE", RQ_STORE, go);
        } else {
            // no storage permission needed; ask for notifications instead
            notifyPerm(a, go);
        }
    }

    /** Full-screen view of one camera with sound, snapshot, recording and channel controls. */
    public static void full(final MainActivity a, final CamDev d, int ch0) {
        // Single-element arrays hold the page state that the lambdas change. ch0 is not clamped
        // here, so callers pass a valid channel.
        final int[] ch = { ch0 };
        final boolean[] hd = { true };
        final boolean[] landscape = { false };

        // Resetting the orientation when the page leaves the window means the landscape toggle
        // never outlives this page.
        final FrameLayout root = new FrameLayout(a) {
            @Override
            public void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        };
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true);

        Tile v = new Tile(a);
        v.big = true;
        // Moves the tile's label and motion flag below the 66 dp top bar.
        v.labelsTop(U.dp(66));
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));

        final LinearLayout top = U.row();
        top.setPadding(U.dp(8), U.dp(8), U.dp(8), U.dp(8));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xCC000000, 0x00000000 }));
        top.addView(round(a, "i-back", x -> a.goBack()));
        TextView title = U.one(U.tv("", 15, Color.WHITE, 800));
        title.setPadding(U.dp(10), 0, U.dp(6), 0);
        top.addView(title, U.wt(1));
        final View soundBtn = round(a, "i-mute", null);
        // Toggles sound and reports the reason when nothing is heard. This is the big tile, so its
        // audio track stays enabled while muted and hasAudio can tell "no sound sent" from
        // "muted".
        U.tap(soundBtn, x -> {
            v.setMuted(!v.muted);
            ((ImageView) ((FrameLayout) soundBtn).getChildAt(0)).setImageDrawable(U.icon(
                v.muted ? "i-mute" : "i-vol", Color.WHITE));
            a.toast(v.muted ? "Sound off"
                : v.noAudio ? "This camera's sound can't play on this phone"
                : v.ready && !v.hasAudio() ? "This camera sends no sound" : "Sound on");
        });
        top.addView(soundBtn);
        final TextView q = U.tv("HD", 12, Color.WHITE, 800);
        q.setGravity(Gravity.CENTER);
        q.setBackground(U.round(0x55FFFFFF, 99));
        top.addView(q, U.m(U.lp(U.dp(46), U.dp(40)), 6, 0, 0, 0));
        // The snapshot uses the camera showing at the time of the tap.
        top.addView(round(a, "i-snap", x -> snapshot(a, v, d, ch[0])), U.m(U.lp(-2, -2), 6, 0, 0, 0));
        // the record button shows the running recording's time, in red
        final TextView recordBtn = U.tv("● REC", 12, Color.WHITE, 800);
        recordBtn.setGravity(Gravity.CENTER);
        recordBtn.setBackground(U.round(0x55FFFFFF, 99));
        recordBtn.setPadding(U.dp(12), 0, U.dp(12), 0);
        recordBtn.setContentDescription("Record video");
        // Id of the recording this page started, or 0 when none is running.
        final int[] running = { 0 };
        final Runnable tick = new Runnable() { public void run() {
            CamRec job = null;
            // The job is looked up by id in the service's queue and list. Once it is gone, the
            // button resets and the 500 ms tick stops reposting.
            synchronized (CctvService.pending) { for (CamRec s : CctvService.pending) if (s.id == running[0]) job = s; }
            // The active list is checked after the queue, so a job found in both is taken from the
            // active list.
            for (CamRec s : CctvService.jobs()) if (s.id == running[0]) job = s;
            if (job == null) {
                running[0] = 0;
                recordBtn.setText("● REC");
                recordBtn.setBackground(U.round(0x55FFFFFF, 99));
                recordBtn.clearAnimation();
                return;
            }
            recordBtn.setText("■ " + CctvService.clock(job.durMs));
            recordBtn.setBackground(U.round(0xFFE5484D, 99));
            // Reposts itself every 500 ms on the button and updates the elapsed time until the job
            // is gone.
            recordBtn.postDelayed(this, 500);
        } };
        final View.OnClickListener saveVideo = x -> {
            // A second tap asks the service to stop. tick then finds the job gone and resets the
            // button.
            if (running[0] != 0) {
                CctvService.stopJob(running[0]);
                a.toast("Saving the video to your gallery…");
                return;
            }

            storePerm(a, () -> {
                // Records the main stream of the current camera as a live job, with duration 0 and
                // the current time for the file name.
                CamRec job = recorder(a, d, ch[0], d.live(ch[0], false),
                    true, 0, new Date());
                running[0] = job.id;
                CctvService.record(a, job);
                a.toast("Recording camera " + ch[0] + " with sound. Tap ■ to stop and save.");
                // tick starts only after the job is queued, so its first lookup finds it.
                recordBtn.post(tick);
            });
        };
        U.tap(recordBtn, saveVideo);
        top.addView(recordBtn, U.m(U.lp(-2, U.dp(40)), 6, 0, 0, 0));
        // Switches between sensor landscape and the default orientation, and the root's detach
        // resets it.
        top.addView(round(a, "i-full", x -> {
            landscape[0] = !landscape[0];
            a.setRequestedOrientation(landscape[0] ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }), U.m(U.lp(-2, -2), 6, 0, 0, 0));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // bottom: labelled channel navigation
        final LinearLayout nav = U.row();
        nav.setPadding(U.dp(10), U.dp(10), U.dp(10), U.dp(14));
        nav.setGravity(Gravity.CENTER);
        nav.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[] { 0xCC000000, 0x00000000 }));
        // Updates the title and rebinds the tile. HD off means the sub stream, because bind's
        // third argument is !hd.
        final Runnable show = new Runnable() { public void run() {
            title.setText((d.name.isEmpty() ? "" : d.name + " · ") + "Camera " + ch[0]);
            v.bind(d, ch[0], !hd[0], false);
        } };
        // The camera buttons wrap around. On 4 cameras, previous from 1 goes to 4 and next from 4
        // goes to 1.
        nav.addView(pillBtn(a, "‹ Camera", b -> { ch[0] = ch[0] <= 1 ? d.channels : ch[0] - 1; show.run(); }));
        nav.addView(pillBtn(a, "Recordings", b -> playback(a, d, ch[0])), U.m(U.lp(-2, -2), 8, 0, 8, 0));
        nav.addView(pillBtn(a, "Camera ›", b -> { ch[0] = ch[0] < d.channels ? ch[0] + 1 : 1; show.run(); }));
        root.addView(nav, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        U.tap(q, x -> { hd[0] = !hd[0]; q.setText(hd[0] ? "HD" : "SD"); show.run(); });
        // Tapping the video hides or shows both bars together.
        v.setOnClickListener(x -> {
            int vis = top.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            top.setVisibility(vis);
            nav.setVisibility(vis);
        });
        show.run();
        a.push(root);
    }

    /** Live page: a grid of 1, 4 or 9 cameras per page. */
    public static void live(final MainActivity a, final CamDev d) {
        LinearLayout p = U.col();
        p.setTag("fill");
        p.setBackgroundColor(U.BG);
        // Starts at one camera for single-channel recorders and four otherwise.
        final int[] per = { Math.min(4, d.channels <= 1 ? 1 : 4) };
        final int[] page = { 0 };

        final FrameLayout grid = new FrameLayout(a);
        final TextView status = U.tv("", 13, U.TEXT, 700);
        status.setGravity(Gravity.CENTER);
        final Runnable[] paint = { null };
        // Rebuilds the grid for the current page size and page number, replacing every tile.
        // Replaced tiles leave the window, which stops their streams.
        paint[0] = new Runnable() { public void run() {
            grid.removeAllViews();
            // 1, 4 and 9 cameras per page map to 1, 2 and 3 columns.
            int cols = per[0] == 1 ? 1 : (per[0] == 4 ? 2 : 3);
            // Pages round up: 6 cameras at 4 per page make 2 pages.
            int pages = (d.channels + per[0] - 1) / per[0];
            // After switching to a larger page size, an out-of-range page falls back to the first.
            if (page[0] >= pages) page[0] = 0;
            // Cameras on this page: with 6 cameras at 4 per page, page 1 shows 2.
            int shown = Math.min(per[0], d.channels - page[0] * per[0]);
            // Rows needed for the cameras shown, capped at the column count. Two cameras in 2
            // columns need 1 row, and at least 1 row is always drawn.
            int rowCount = Math.max(1, Math.min(cols, (shown + cols - 1) / cols));
            LinearLayout col = U.col();
            for (int r = 0; r < rowCount; r++) {
                LinearLayout rowView = U.row();
                for (int c = 0; c < cols; c++) {
                    // Channels are numbered row by row from the page's first camera, starting at
                    // 1.
                    int ch = page[0] * per[0] + r * cols + c + 1;
                    View cell;
                    // Slots past the last channel get a dark filler, so real tiles keep the same
                    // width as on full pages.
                    if (ch <= d.channels) {
                        Tile t = new Tile(a);
                        cell = t;
                        t.soundButton();
                        // Multi-camera pages use the sub stream, and the single-camera page uses
                        // the main stream.
                        t.bind(d, ch, per[0] > 1, false);
                        U.tap(cell, x -> full(a, d, ch));
                    } else {
                        cell = new View(a);
                        cell.setBackgroundColor(0xFF0B0F17);
                    }
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
                    lp.setMargins(U.dp(2), U.dp(2), U.dp(2), U.dp(2));
                    rowView.addView(cell, lp);
                }
                col.addView(rowView, new LinearLayout.LayoutParams(-1, 0, 1));
            }
            int width = a.getResources().getDisplayMetrics().widthPixels - U.dp(16);
            // The height keeps each cell at 16:9. For 2 rows of 2 columns, width × 9/16 × 2/2
            // gives two rows of half-width 16:9 tiles.
            grid.addView(col, new FrameLayout.LayoutParams(-1,
                Math.round(width * 9f / 16f * rowCount / cols), Gravity.TOP));
            int first = page[0] * per[0] + 1;
            int last = Math.min(d.channels, first + per[0] - 1);
            // Status reads "Camera 5 of 6" for one tile, or a range such as "Cameras 1–4 of 6".
            status.setText(first == last ? "Camera " + first + " of " + d.channels
                : "Cameras " + first + "–" + last + " of " + d.channels);
        } };

        LinearLayout top = U.row();
        top.setPadding(U.dp(8), 0, U.dp(8), U.dp(8));
        // Page-size choices are limited by the channel count, so a 4-camera recorder never offers
        // 9.
        final String[] names = d.channels <= 1 ? new String[] { "1" }
            : d.channels <= 4 ? new String[] { "1", "4" } : new String[] { "1", "4", "9" };
        int idx = per[0] == 1 ? 0 : 1;
        // Maps the segment index to 1, 4 or 9 per page and returns to the first page.
        top.addView(Screens.segment(names, idx, i -> { per[0] = new int[] { 1, 4, 9 }[i]; page[0] = 0; paint[0].run(); }), U.wt(1));
        p.addView(top, U.lpw());
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
        gp.setMargins(U.dp(6), 0, U.dp(6), 0);
        p.addView(grid, gp);

        LinearLayout nav = U.row();
        nav.setPadding(U.dp(8), U.dp(12), U.dp(8), 0);
        nav.addView(U.ghost("‹", null, b -> {
            int pages = (d.channels + per[0] - 1) / per[0];
            // Adding pages before the modulo keeps the result non-negative, so previous from page
            // 0 of 2 goes to page 1.
            page[0] = (page[0] - 1 + pages) % pages;
            paint[0].run();
        }), U.lp(U.dp(60), -2));
        nav.addView(status, U.wt(1));
        nav.addView(U.ghost("›", null, b -> {
            int pages = (d.channels + per[0] - 1) / per[0];
            // Next wraps from the last page to the first.
            page[0] = (page[0] + 1) % pages;
            paint[0].run();
        }), U.lp(U.dp(60), -2));
        p.addView(nav, U.lpw());

        LinearLayout act = U.row();
        act.setPadding(U.dp(8), U.dp(12), U.dp(8), 0);
        // Recordings open on the first camera of the page being shown.
        act.addView(U.ghost("Recordings", "i-clock",
            b -> playback(a, d, page[0] * per[0] + 1)), U.m(U.wt(1), 0, 0, 4, 0));
        // Live view is popped first, so leaving settings does not land back on a stale grid. The
        // saved recorder is edited, as d may be the copy aimed at the away address.
        act.addView(U.ghost("Settings", "i-gear",
            b -> { a.pop(); for (CamDev s : load()) if (s.id.equals(d.id)) form(a, s, false); }), U.m(U.wt(1), 4, 0, 0, 0));
        p.addView(act, U.lpw());

        a.push(a.page(d.name.isEmpty() ? "Live view" : d.name, p, null));
        paint[0].run();
    }

    /**
     * White-text pill button on a translucent background, used on the dark video pages.
     */
    public static TextView pillBtn(Context c, String text, View.OnClickListener go) {
        TextView b = U.tv(text, 13, Color.WHITE, 800);
        b.setGravity(Gravity.CENTER);
        b.setBackground(U.round(0x55FFFFFF, 99));
        b.setPadding(U.dp(14), U.dp(9), U.dp(14), U.dp(9));
        U.tap(b, go);
        return b;
    }

    /**
     * 40 dp round icon button. With go null it gets no tap handler, so the caller can attach one
     * later, as the sound button does.
     */
    public static View round(Context c, String icon, View.OnClickListener go) {
        FrameLayout b = new FrameLayout(c);
        b.setBackground(U.ripple(U.round(0x55FFFFFF, 99), 99));
        b.addView(U.ico(icon, 20, Color.WHITE), new FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
        b.setLayoutParams(U.lp(U.dp(40), U.dp(40)));
        if (go != null) U.tap(b, go);
        return b;
    }

    // ------------------------------------------------------------ QR setup

    public static void pickQrPhoto(final MainActivity a) {
        // Opens a chooser for any image. The answer comes back through onResult under RQ_IMG.
        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            a.startActivityForResult(Intent.createChooser(pick, "QR photo"), RQ_IMG);
        } catch (Exception e) {
            a.toast("No photo picker found on this phone");
        }
    }

    /** Decodes the QR in a screenshot or photo of one, off the UI thread. */
    public static boolean onResult(final MainActivity a, int reqCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can route them elsewhere, and true
        // for RQ_IMG even when the user cancelled.
        if (reqCode != RQ_IMG) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            new Thread(() -> {
                String code = null;
                try {
                    Bitmap bmp = null;
                    // downscale large screenshots before decoding to avoid running out of memory
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // The first pass reads only the image size, so no pixels are allocated.
                    opt.inJustDecodeBounds = true;
                    InputStream in = a.getContentResolver().openInputStream(uri);
                    BitmapFactory.decodeStream(in, null, opt);
                    if (in != null) in.close();
                    int w = opt.outWidth, h = opt.outHeight, sample = 1;
                    while (Math.max(w, h) / sample > 2400) sample *= 2;
                    BitmapFactory.Options real = new BitmapFactory.Options();
                    real.inSampleSize = sample;
                    in = a.getContentResolver().openInputStream(uri);
                    bmp = BitmapFactory.decodeStream(in, null, real);
                    if (in != null) in.close();
                    // A null code, whether nothing was decoded or any step threw, ends in the "No
                    // QR code found" toast.
                    code = CamScan.decodeBitmap(bmp);
                } catch (Throwable ignored) { }
                final String decoded = code;
                UI.post(() -> {
                    if (decoded == null) { a.toast("No QR code found in that photo. Try a clearer, closer photo."); return; }
                    onQr(a, decoded);
                });
            }).start();
        }
        return true;
    }

    /** Parses a CCTV QR and opens the recorder setup pre-filled. */
    public static void onQr(final MainActivity a, String raw) {
        final CamQr.Result q = CamQr.parse(raw);
        // A code with neither address nor serial gets a dialog that quotes up to 160 characters of
        // it. Type details still opens the form with whatever the parser filled in.
        if (!q.hasHost && !q.hasSerial) {
            a.dialog("i-qr", U.BRAND, "Not a CCTV QR code",
                "This code says:\n" + (raw.length() > 160 ? raw.substring(0, 160) + "…" : raw)
                + "\n\nOn the recorder open Menu > Network > Platform access / P2P and scan that QR, or type the details.",
                "Type details", () -> form(a, q.d, true), "Close");
            return;
        }
        // recorders with a direct address go straight to the setup form
        if (q.hasHost) {
            a.toast(q.note + " read");
            form(a, q.d, true);
            return;
        }
        // cloud ID only: explain, then search this Wi-Fi for the recorder
        a.dialog("i-qr", U.BRAND,
            q.note.equals("TVT Cloud ID") ? "TVT Cloud ID " + q.d.cloud
                : "Cloud ID " + q.d.serial,
            "Saved with this recorder. The app now finds the recorder on this Wi-Fi "
            + "and checks your username and password.\n\n"
            + "To watch from anywhere (mobile data, another Wi-Fi): after adding, open "
            + "Settings > Advanced > Away from home and type your DDNS name or public IP "
            + "(router port forwarding of the video port, usually 554). The app then "
            + "switches between home and away by itself.",
            "Continue", () -> find(a, q.d), "Close");
    }

    public static void scanQr(final MainActivity a) {
        // Refusing the camera leaves the user with a toast pointing to the photo option, from
        // onPermission.
        need(a, "android.permission.CAMERA", RQ_CAM, () -> scanPage(a));
    }

    /** Full-screen live scanner: decodes immediately, no shutter, with torch and gallery fallback. */
    public static void scanPage(final MainActivity a) {
        FrameLayout p = new FrameLayout(a);
        p.setTag("fill");
        p.setBackgroundColor(Color.BLACK);

        // The scanner page is popped before onQr, so Back from the form does not return to the
        // camera.
        final CamScan cam = new CamScan(a, raw -> { a.pop(); onQr(a, raw); });
        cam.onError = () -> a.toast("Camera could not start. Pick a photo of the QR instead.");
        p.addView(cam, new FrameLayout.LayoutParams(-1, -1));

        // framing reticle: makes "aim at the QR" unmistakable instead of a black box
        View ret = new View(a);
        // The 250 dp reticle frames the centre. The 220 dp laser line sweeps 110 dp up and down
        // inside it.
        ret.setBackground(U.round(0x00000000, 24, U.BRAND));
        p.addView(ret, new FrameLayout.LayoutParams(U.dp(250), U.dp(250), Gravity.CENTER));
        View laser = new View(a);
        laser.setBackgroundColor(U.alpha(U.BRAND, 0.85f));
        p.addView(laser, new FrameLayout.LayoutParams(U.dp(220), U.dp(2), Gravity.CENTER));
        ObjectAnimator an = ObjectAnimator.ofFloat(laser, "translationY",
            -U.dp(110), U.dp(110));
        // Each sweep takes 1.6 s and reverses, repeating without end.
        an.setDuration(1600);
        an.setRepeatMode(ObjectAnimator.REVERSE);
        an.setRepeatCount(ObjectAnimator.INFINITE);
        an.start();

        TextView hint = U.tv("Point at the QR code on the DVR / NVR screen or sticker", 14,
            Color.WHITE, 700);
        hint.setGravity(Gravity.CENTER);
        hint.setBackground(U.round(0xAA000000, 14));
        hint.setPadding(U.dp(14), U.dp(10), U.dp(14), U.dp(10));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hp.setMargins(U.dp(20), U.dp(24), U.dp(20), 0);
        p.addView(hint, hp);

        LinearLayout bottom = U.row();
        bottom.setGravity(Gravity.CENTER);
        bottom.addView(U.ghost("Torch", "i-spark",
            b -> cam.torch()), U.m(U.wt(1), 0, 0, 6, 0));
        bottom.addView(U.ghost("From photo", "i-img",
            b -> { a.pop(); pickQrPhoto(a); }), U.m(U.wt(1), 6, 0, 0, 0));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        bp.setMargins(U.dp(16), 0, U.dp(16), U.dp(20));
        p.addView(bottom, bp);

        a.push(a.page("Scan CCTV QR code", p, null));
    }

    /** Shows this recorder's setup QR for another phone to scan. The password is only
     *  included when the owner ticks the box. */
    public static void shareQr(final MainActivity a, final CamDev d) {
        LinearLayout c = U.col();
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        final ImageView img = new ImageView(a);
        final boolean[] withPassword = { false };
        // Redraws the QR at 720 px from CamQr.make each time the password box changes. It starts
        // without the password.
        final Runnable paint = new Runnable() { public void run() {
            img.setImageBitmap(CamScan.qr(CamQr.make(d, withPassword[0]), 720)); } };
        paint.run();
        c.addView(img, U.lp(U.dp(240), U.dp(240)));
        c.addView(U.p("Scan this with the Brightline Systems app on another phone to add "
            + (d.name.isEmpty() ? "this recorder" : d.name) + " in one step."), U.m(U.lpw(), 0, 10, 0, 0));
        TextView tick = U.tv("☐  Include the password (only for family)", 13.5f, U.TEXT, 600);
        tick.setPadding(0, U.dp(12), 0, 0);
        tick.setOnClickListener(v -> { withPassword[0] = !withPassword[0];
            tick.setText((withPassword[0] ? "☑" : "☐") + "  Include the password (only for family)");
            paint.run(); });
        c.addView(tick, U.lpw());
        a.sheet("Setup QR", c);
    }

    /**
     * When the permission is already granted, go runs at once on the calling thread. Otherwise it
     * waits in pending for onPermission.
     */
    public static void need(MainActivity a, String perm, int code, Runnable go) {
        if (a.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
            go.run();
            return;
        }
        pending = go;
        a.requestPermissions(new String[] { perm }, code);
    }

    public static boolean onPermission(final MainActivity a, int code, int[] granted) {
        // Claims only this class's permission codes and returns false for any other, so other
        // permission answers go elsewhere.
        if (code != RQ_CAM && code != RQ_LAN && code != RQ_NOTE && code != RQ_STORE) return false;

        // pending is taken and cleared before anything else, so a continuation never runs twice.
        Runnable go = pending;
        pending = null;
        // An empty result array, which the system gives when the request is interrupted, counts as
        // a refusal.
        if (granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
            if (go != null) go.run();
            return true;
        }
        // Refusing notifications still runs the continuation, since the action only loses its
        // notification.
        if (code == RQ_NOTE) {
            if (go != null) go.run();
            a.toast("Notifications are off: alerts will only show inside the app.");
            return true;
        }
        // Refusing storage drops the continuation, so the clip or recording does not start.
        if (code == RQ_STORE) {
            a.toast("Allow storage so the video can be saved in your gallery.");
            return true;
        }
        // Camera and local-network refusals also drop the continuation and only explain why the
        // permission matters.
        a.toast(code == RQ_CAM
            ? "Camera is needed only to read the QR code. You can pick a photo of the QR instead."
            : "Allow \"Nearby devices\" so the app can reach your recorder on this Wi-Fi.");
        return true;
    }

    /** One camera view: RTSP video through ExoPlayer, or a refreshing JPEG in photo mode,
     *  with an on-device motion flag. */
    public static final class Tile extends FrameLayout {
        /**
         * The one tile whose sound is on, across all tiles. It is cleared when that tile mutes or
         * leaves the window.
         */
        static Tile heard;
        final TextureView texture;
        final ImageView photo;
        ImageView snd;
        final TextView lab, msg, mot;
        final LinearLayout acts;

        boolean big;
        ExoPlayer player;
        CamDev device;
        int ch;
        /**
         * want means the page wants a stream. resume means the stream was parked and should
         * restart. ready is set on the first READY after start. noAudio stays set once audio
         * failed on this tile.
         */
        boolean sub, photoMode, muted = true, ready, noAudio, want, resume;
        /**
         * url and tag are the address and label playUrl last set. retries counts reconnects since
         * the last READY.
         */
        String url = "", tag = ""; int retries;

        /**
         * Video width over height, including the pixel aspect. onLayout uses it to letterbox the
         * texture.
         */
        float ratio = 16f / 9f;
        /**
         * photoRun is volatile because the polling thread reads it. prev is the last greyscale
         * sample for motion detection. motUntil is the time at which the MOTION flag hides.
         */
        volatile boolean photoRun; int[] prev; long motUntil;
        /** Counts startPhoto calls, so a polling thread from an earlier start ends even when photoRun is set again. */
        volatile int photoStarts;

        /**
         * Children are added bottom to top: video texture, photo, top-left label, centred message
         * with actions, then the motion flag, so the overlays draw above the video.
         */
        public Tile(Context c) {
            super(c);
            setBackgroundColor(0xFF05070C);
            texture = new TextureView(c);
            addView(texture, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

            photo = new ImageView(c);
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setVisibility(View.GONE);
            addView(photo, new FrameLayout.LayoutParams(-1, -1));

            lab = U.tv("", 10.5f, Color.WHITE, 800);
            lab.setBackground(U.round(0x99000000, 6));
            lab.setPadding(U.dp(6), U.dp(2), U.dp(6), U.dp(2));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
            lp.setMargins(U.dp(6), U.dp(6), 0, 0);
            addView(lab, lp);

            msg = U.tv("", 12, Color.WHITE, 600);
            msg.setGravity(Gravity.CENTER);
            msg.setPadding(U.dp(10), 0, U.dp(10), 0);
            acts = U.row();
            acts.setGravity(Gravity.CENTER);
            acts.setVisibility(View.GONE);
            LinearLayout box = U.col();
            box.setGravity(Gravity.CENTER);
            box.addView(msg);
            box.addView(acts, U.m(U.lp(-2, -2), 0, 8, 0, 0));
            box.setPadding(0, U.dp(22), 0, 0);
            addView(box, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));

            mot = U.tv("● MOTION", 10.5f, Color.WHITE, 800);
            mot.setBackground(U.round(0xE6E5484D, 6));
            mot.setPadding(U.dp(6), U.dp(2), U.dp(6), U.dp(2));
            mot.setVisibility(View.GONE);
            FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            mp.setMargins(0, U.dp(6), U.dp(6), 0);
            addView(mot, mp);
        }

        /** Tiles currently attached, for motion events from the recorder. */
        static final Set<Tile> LIVE = new HashSet<>();

        /**
         * Runs every 700 ms while attached. It parks or resumes the stream depending on whether
         * this tile's page is on top, compares a small frame sample for motion, and hides an
         * expired MOTION flag. Once detached it returns without reposting.
         */
        final Runnable motionTick = new Runnable() { public void run() {
            if (!isAttachedToWindow()) return;
            // park any stream while another page covers this one, resume when back on top
            boolean seen = !(getContext() instanceof MainActivity)
                || ((MainActivity) getContext()).onTop(Tile.this);
            if (!seen && (player != null || photoRun)) { stopPlayer(); stopPhoto(); resume = true; }
            else if (seen && resume && want && getWindowVisibility() == VISIBLE) {
                resume = false; if (photoMode) startPhoto(); else start();
            }
            // on-device change detector: samples the live frame and lights the MOTION
            // flag when a stretch of the scene changes between checks
            if (ready && player != null && texture.isAvailable()) {
                try {
                    // A 32×18 sample keeps each check to 576 pixels.
                    Bitmap b = texture.getBitmap(32, 18);
                    if (b != null) {
                        int[] px = new int[32 * 18];
                        b.getPixels(px, 0, 32, 0, 0, 32, 18);
                        b.recycle();
                        int[] g = new int[px.length];
                        // Greyscale weighted 0.3 red, 0.6 green and 0.1 blue, in integer
                        // arithmetic.
                        for (int i = 0; i < px.length; i++) g[i] = ((px[i] >> 16 & 0xFF) * 3
                            + (px[i] >> 8 & 0xFF) * 6 + (px[i] & 0xFF)) / 10;
                        if (prev != null) {
                            int diff = 0;
                            // Counts pixels whose grey level moved by more than 24 out of 255.
                            for (int i = 0; i < g.length; i++) if (Math.abs(g[i] - prev[i]) > 24) diff++;
                            // a handful of pixels is sensor noise; most of the frame is a
                            // lighting change; only a partial change flags motion (3%–85%)
                            int share = diff * 100;
                            // With 576 pixels, the flag lights for 3 s when between 18 and 489
                            // pixels changed. 17 or fewer is noise, and 490 or more counts as a
                            // lighting change.
                            if (share > 3 * g.length && share < 85 * g.length) flag(3000);
                        }
                        // Every sample becomes the next reference. start clears prev, so frames
                        // from an earlier stream are never compared.
                        prev = g;
                    }
                } catch (Throwable ignored) {
                }
            }
            if (mot.getVisibility() == View.VISIBLE
                && System.currentTimeMillis() > motUntil) mot.setVisibility(View.GONE);
            postDelayed(this, 700);
        } };

        /** Parks the stream while the window is hidden and resumes it when shown again. */
        @Override
        public void onWindowVisibilityChanged(int visibility) {
            // A hidden window releases the player or stops polling and marks the stream for
            // resume. When the window shows again, the same mode restarts only if the page still
            // wants it.
            super.onWindowVisibilityChanged(visibility);
            if (visibility != VISIBLE) {
                if (player != null || photoRun) { stopPlayer(); stopPhoto(); resume = true; }
            } else if (resume && want) {
                resume = false;
                if (photoMode) startPhoto(); else start();
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Existing ticks are removed before posting, so re-attaching never runs two loops. The
            // first check comes 1.5 s after attach.
            LIVE.add(this);
            removeCallbacks(motionTick);
            postDelayed(motionTick, 1500);
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Clearing want makes pending retries and resumes do nothing once the tile is gone.
            want = false;
            LIVE.remove(this);
            if (heard == this) heard = null;
            removeCallbacks(motionTick);
            stopPlayer();
            stopPhoto();
        }

        /**
         * A new binding resets the retry count. The label is "CH3" on the sub stream and "CH3 HD"
         * on the main stream.
         */
        public void bind(CamDev d, int ch, boolean sub, boolean photo) {
            this.device = d; this.ch = ch; this.sub = sub; this.photoMode = photo;
            retries = 0;
            playUrl(d, d.live(ch, sub), "CH" + ch + (sub ? "" : " HD"));
        }

        /**
         * Sets want and starts either photo polling or the player, depending on photoMode.
         */
        public void playUrl(CamDev d, String u, String label) {
            device = d; url = u; tag = label; want = true;
            lab.setText("● " + label);
            if (photoMode) {
                startPhoto();
            } else {
                start();
            }
        }

        // ---- ExoPlayer: RTSP live view ----

        /** Plays the RTSP url with a short buffer for low delay. */
        public void start() {
            stopPlayer();
            stopPhoto();
            ready = false;
            prev = null;
            photo.setVisibility(View.GONE);
            acts.setVisibility(View.GONE);
            if (url == null || url.isEmpty()) {
                msg.setText("No address for this camera. Check the recorder settings.");
                return;
            }
            msg.setText("Connecting…");

            try {
                // starts after 0.3 s, keeps 0.6–2.5 s buffered
                DefaultLoadControl lc = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(600, 2500, 300, 300)
                    .build();
                player = new ExoPlayer.Builder(getContext()).setLoadControl(lc).build();
                player.setVideoTextureView(texture);
                player.setVolume(muted ? 0f : 1f);
                // small muted tiles skip audio; the full-screen tile keeps it
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, (!big && muted) || noAudio).build());
                msg.setTextSize(big ? 13 : 10.5f);
                // forceUseRtpTcp follows the recorder's TCP setting, and the RTSP session times
                // out after 10 s.
                RtspMediaSource.Factory rtsp = new RtspMediaSource.Factory().setForceUseRtpTcp(device.tcp).setTimeoutMs(10000);
                player.setMediaSource(rtsp.createMediaSource(MediaItem.fromUri(url)));
                player.addListener(new Player.Listener() {
                    public void onPlaybackStateChanged(int state) {
                        // READY clears the message and the retry count, and enables motion
                        // sampling.
                        if (state == Player.STATE_READY) {
                            msg.setText("");
                            retries = 0;
                            ready = true;
                        } else if (state == Player.STATE_BUFFERING && msg.getText().length() == 0) {
                            msg.setText("");
                        } else if (state == Player.STATE_ENDED) {
                            // An ended live stream is treated as a drop and goes through retry.
                            retry("Stream ended. Reconnecting…");
                        }
                    }
                    public void onPlayerError(PlaybackException e) {
                        fail(e);
                    }
                    public void onVideoSizeChanged(VideoSize vs) {
                        if (vs.width > 0 && vs.height > 0) {
                            // Uses the real picture shape. For example 704×576 with square pixels
                            // gives about 1.22, and the texture is letterboxed to that.
                            ratio = vs.width * vs.pixelWidthHeightRatio
                                / vs.height;
                            requestLayout();
                        }
                    }
                });
                player.prepare();
                player.play();
            } catch (Throwable t) {
                msg.setText("Video player could not start on this phone.");
                offerPhoto();
            }
        }

        /**
         * Turns a player error into a short message. Checks run in order: 401 or "unauthorized" in
         * the error text, then 404 or 454, then decoder codes, then network codes, then the raw
         * code name. Small tiles get shorter wording than the full-screen tile.
         */
        public void fail(PlaybackException e) {
            String dump = String.valueOf(e.getMessage()) + " "
                + (e.getCause() == null ? "" : e.getCause().toString());
            // turn the player error into a message the user can act on
            String s;
            if (dump.contains("401") || dump.toLowerCase(Locale.US).contains("unauthorized")) {
                s = "Wrong username or password for the video.";
            } else if (dump.contains("404") || dump.contains("454")) {
                s = "Camera " + ch + " has no video (not connected or wrong number).";
            } else if (e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                    || e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                    || e.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                    || e.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                    || e.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED) {
                // the full-screen tile first tries again without sound
                if (big && !noAudio) {
                    noAudio = true;
                    // noAudio stays set on this tile, so later restarts also leave audio off.
                    stopPlayer();
                    msg.setText("Playing without sound…");
                    start();
                    return;
                }
                s = big ? "This phone cannot play this video format (often H.265+). Use Photo mode, or set the recorder's sub stream to H.264."
                    : "Video format not supported here. Try Photo mode.";
            } else if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    || e.errorCode == PlaybackException.ERROR_CODE_TIMEOUT) {
                // The hint depends on whether the host in use is local. The away copy from reach
                // carries the away address, so it gets the port-forwarding hint.
                s = isLocal(device.host)
                    ? (big ? "Can't reach the recorder. Is this phone on the same Wi-Fi?" : "Can't reach the recorder. Same Wi-Fi?")
                    : (big ? "Can't reach the recorder. Check the DDNS / port 554 forwarding." : "Can't reach the recorder (DDNS / port).");
            } else {
                // show the player's own reason
                s = "Video stopped (" + e.getErrorCodeName().replace("ERROR_CODE_", "")
                        .toLowerCase(Locale.US).replace('_', ' ') + ").";
            }
            stopPlayer();
            // Only a failed connection reconnects on its own, and only once per run since the last
            // READY. Other errors stop with Retry and Photo buttons.
            if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                && retries < 1) { retry("Reconnecting…"); return; }
            msg.setText(s);
            offerPhoto();
        }

        public void retry(String note) {
            if (!want) return;
            // at most three retries, so a dead tile never floods the recorder
            if (retries++ < 3) {
                msg.setText(note);
                // The restart waits 2.5 s and is skipped if the tile was detached or no longer
                // wanted meanwhile.
                postDelayed(new Runnable() { public void run() {
                    if (want && isAttachedToWindow()) start();
                } }, 2500);
            } else {
                msg.setText("Connection lost.");
                offerPhoto();
            }
        }

        /**
         * Retry is always offered and returns to video. Photo mode is added only when the brand
         * has a snapshot path and the tile is playing its own live address, so playback tiles
         * never get it.
         */
        public void offerPhoto() {
            acts.removeAllViews();
            acts.setVisibility(View.VISIBLE);
            acts.addView(Cctv.pillBtn(getContext(), "Retry", v -> {
                retries = 0;
                photoMode = false;
                start();
            }));
            if (!device.snapshotPath(ch).isEmpty() && url.equals(device.live(ch, sub)))
                acts.addView(Cctv.pillBtn(getContext(), "Photo mode", v -> {
                    photoMode = true;
                    startPhoto();
                }), U.m(U.lp(-2, -2), 8, 0, 0, 0));
        }

        // ---- photo mode: polls the recorder's JPEG snapshot once a second ----

        public void startPhoto() {
            stopPlayer();
            acts.setVisibility(View.GONE);
            final CamDev d = device;
            final String path = d.snapshotPath(ch);
            if (path.isEmpty()) {
                msg.setText("Photo mode is not available for this brand.");
                return;
            }
            msg.setText("Loading photo…");
            photo.setVisibility(View.VISIBLE);
            photoRun = true;
            lab.setText("◉ CH" + ch + " PHOTO");
            // Each start takes a new number, and the loop below exits once a later start has taken
            // another.
            final int mine = ++photoStarts;
            new Thread(new Runnable() { public void run() {
                int fails = 0;
                // Polls once a second until stopPhoto clears photoRun, a later startPhoto takes over,
                // six requests in a row bring no picture, or the thread is interrupted.
                while (photoRun && mine == photoStarts) {
                    Bitmap bmp = null;
                    int code = 0;
                    try {
                        CamHttp.Res r = CamHttp.get(d.host, d.http, path,
                            d.user, d.pass, 6000);
                        code = r.code;
                        // Only a 200 is decoded, and any other code leaves bmp null and counts as
                        // a failure.
                        if (r.code == 200) bmp = BitmapFactory.decodeByteArray(r.body, 0, r.body.length);
                        final Bitmap fb = bmp; final int fc = code;
                        post(new Runnable() { public void run() {
                            // Updates posted after stopPhoto are dropped, so a late answer cannot
                            // cover the video.
                            if (!photoRun) return;
                            if (fb != null) { photo.setImageBitmap(fb); msg.setText(""); }
                            else msg.setText(fc == 401 ? "Wrong username or password." : "No photo (" + fc + ").");
                        } });
                        // One picture resets the failure count to zero.
                        fails = bmp == null ? fails + 1 : 0;
                    } catch (Exception e) {
                        fails++;
                        post(new Runnable() { public void run() {
                            if (photoRun) msg.setText("Can't reach the recorder web port " + d.http + ".");
                        } });
                    }
                    if (fails > 5) break;
                    try { Thread.sleep(1000); } catch (InterruptedException ie) { break; }
                }
            } }).start();
        }

        /**
         * Only clears the flag. The polling thread notices after its current request and sleep,
         * which can take up to about 7 s.
         */
        public void stopPhoto() {
            photoRun = false;
        }

        // ---- sound per camera: tap to listen, one camera at a time ----

        public void soundButton() {
            snd = new ImageView(getContext());
            snd.setImageDrawable(U.icon("i-mute", Color.WHITE));
            snd.setBackground(U.round(0x99000000, 99));
            int p = U.dp(6);
            snd.setPadding(p, p, p, p);
            snd.setContentDescription("Sound on or off");
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(U.dp(32), U.dp(32),
                Gravity.BOTTOM | Gravity.END);
            lp.setMargins(0, 0, U.dp(6), U.dp(6));
            addView(snd, lp);
            snd.setOnClickListener(v -> {
                boolean unmute = muted;
                if (unmute && heard != null && heard != this) heard.setMuted(true); // one at a time
                setMuted(!unmute);
                // heard is cleared when this tile mutes, so the next unmute has nothing to
                // silence.
                heard = unmute ? this : null;
                if (getContext() instanceof MainActivity)
                    ((MainActivity) getContext()).toast(!unmute ? "Sound off"
                        : noAudio ? "This camera's sound can't play on this phone"
                        : "Sound on · camera " + ch);
                // a camera that sends no audio looks exactly like a broken button: say so
                if (unmute) postDelayed(new Runnable() { public void run() {
                    if (!muted && ready && !hasAudio()
                        && getContext() instanceof MainActivity)
                        ((MainActivity) getContext()).toast("Camera " + ch
                            + " sends no sound (turn on Audio in the recorder for this camera)");
                } }, 3500);
            });
        }

        /**
         * Small tiles disable the audio track while muted, so it is not decoded. The big tile
         * keeps the track and only changes the volume. noAudio keeps audio disabled in both cases.
         */
        public void setMuted(boolean m) {
            muted = m;
            if (player != null) {
                try {
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, (!big && m) || noAudio).build());
                    player.setVolume(m ? 0f : 1f);
                } catch (Throwable ignored) { }
            }
            if (snd != null) snd.setImageDrawable(U.icon(m ? "i-mute" : "i-vol", Color.WHITE));
        }

        /** True only if the stream really carries an audio track. */
        public boolean hasAudio() {
            try {
                if (player == null) return false;
                com.google.common.collect.ImmutableList<androidx.media3.common.Tracks.Group> groups =
                    player.getCurrentTracks().getGroups();
                UnmodifiableIterator<androidx.media3.common.Tracks.Group> it = groups.iterator();
                // Returns true on the first audio group among the current tracks.
                while (it.hasNext())
                    if (it.next().getType() == C.TRACK_TYPE_AUDIO) return true;
                return false;
            } catch (Throwable t) { return false; }
        }

        /**
         * Returns the polled photo while photo mode is showing, otherwise a full-size grab of the
         * video texture, and null when neither is ready.
         */
        public Bitmap frame() {
            if (photo.getVisibility() == View.VISIBLE && photo.getDrawable() instanceof BitmapDrawable)
                return ((BitmapDrawable) photo.getDrawable()).getBitmap();
            if (texture.isAvailable()) return texture.getBitmap();
            return null;
        }

        public void stopPlayer() {
            // The field is cleared before release, so checks such as motionTick see no player at
            // once.
            ExoPlayer p = player; player = null;
            if (p != null) { try { p.release(); } catch (Throwable ignored) { } }
        }

        /** Letterbox the video inside the frame by its real aspect ratio. */
        @Override
        public void onLayout(boolean chg, int l, int t, int r, int b) {
            super.onLayout(chg, l, t, r, b);
            int w = r - l, h = b - t;
            if (w <= 0 || h <= 0) return;
            int vw = w, vh = Math.round(w / ratio);
            if (vh > h) { vh = h; vw = Math.round(h * ratio); }
            int x = (w - vw) / 2, y = (h - vh) / 2;
            texture.layout(x, y, x + vw, y + vh);
        }

        /** A motion start from the recorder flags every live tile of that camera;
         *  a motion end lets the flag fade within two seconds. */
        public static void motionEvent(final String devId, final int ch, final boolean start) {
            // Iterates over a copy, so tiles attaching or detaching during the loop do not disturb
            // it.
            for (final Tile tile : new ArrayList<>(LIVE)) {
                if (tile.device != null && tile.device.id.equals(devId) && tile.ch == ch) {
                    if (start) tile.flag(8000);
                    else tile.motUntil = Math.min(tile.motUntil, System.currentTimeMillis() + 2000);
                }
            }
        }

        public void flag(long ms) {
            // Math.max means a short flag never cuts a longer one already showing.
            motUntil = Math.max(motUntil, System.currentTimeMillis() + ms);
            mot.setVisibility(View.VISIBLE);
        }

        /** Moves the label and the motion flag below a toolbar. */
        public void labelsTop(int margin) {
            ((FrameLayout.LayoutParams) lab.getLayoutParams()).topMargin = margin;
            ((FrameLayout.LayoutParams) mot.getLayoutParams()).topMargin = margin;
            // Relayout so the changed top margins take effect.
            requestLayout();
        }
    }

    // ---------- local recordings ----------

    public static void savedPage(final MainActivity a) {
        final LinearLayout p = Screens.body();
        final LinearLayout list = U.col();
        p.addView(list, U.lpw());

        final Runnable[] draw = new Runnable[1];
        draw[0] = new Runnable() { public void run() {
            list.removeAllViews();
            if (CctvService.saved(a).isEmpty()) {
                LinearLayout e = U.card();
                e.addView(Screens.iconRow("i-play", "No saved videos yet",
                    "Open a camera and tap ● REC, or open Recordings and tap Save a video clip.",
                    U.BRAND));
                list.addView(e, U.lpw());
                return;
            }
            SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US);
            for (Object[] row : CctvService.saved(a)) {
                final String name = (String) row[0];
                final Uri uri = (Uri) row[1];
                LinearLayout c = U.card();
                LinearLayout r = U.row();
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.addView(U.solidBadge("i-play", U.BRAND, 40));
                LinearLayout col = U.col();
                col.setPadding(U.dp(12), 0, 0, 0);
                col.addView(U.one(U.tv(name.replace(".mp4", ""), 14, U.TEXT, 800)));
                long dur = (long) row[4];
                // Sizes under 1 MB show in KB, at least 1. For example 300 bytes shows 1 KB and
                // 5,500,000 bytes shows 5 MB. A duration of 0 is left out.
                col.addView(U.one(U.tv(f.format(new Date((long) row[3])) + " · "
                    + (((long) row[2]) / (1024 * 1024) < 1 ? Math.max(1, ((long) row[2]) / 1024) + " KB" : (((long) row[2]) / (1024 * 1024)) + " MB")
                    + (dur > 0 ? " · " + CctvService.clock(dur) : ""), 12, U.MUTED, 600)));
                r.addView(col, U.wt(1));
                c.addView(r);

                LinearLayout btns = U.row();
                btns.addView(U.primary("Play", "i-play", v -> {
                    try {
                        // The viewer gets a read grant for this one Uri, and a phone without a
                        // video player gets a toast.
                        a.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "video/mp4")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (Exception e) {
                        a.toast("No video player found on this phone");
                    }
                }), U.m(U.wt(1), 0, 0, 4, 0));
                btns.addView(U.ghost("Share", "i-share", v -> {
                    try {
                        a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType("video/mp4")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share video"));
                    } catch (Exception e) {
                        a.toast("Could not share");
                    }
                }), U.m(U.wt(1), 4, 0, 4, 0));
                View del = U.ghost("", "i-trash",
                    v -> a.dialog("i-trash", U.c("#e5484d"), "Delete this video?", name, "Delete",
                        () -> {
                            // A failed delete leaves the list unchanged and points to the Gallery
                            // app.
                            if (!CctvService.delete(a, uri, name)) { a.toast("Could not delete. Use the Gallery app."); return; }
                            a.toast("Deleted");
                            draw[0].run();
                        }, "Cancel"));
                del.setContentDescription("Delete");
                btns.addView(del, U.m(U.lp(U.dp(54), -2), 4, 0, 0, 0));
                c.addView(btns, U.m(U.lpw(), 0, 12, 0, 0));
                Screens.add(list, c, 10);
            }
        } };
        draw[0].run();
        a.push("Saved videos", p);
    }

    // ---------- motion alerts ----------

    public static void motionPage(final MainActivity a) {
        LinearLayout p = Screens.body();
        boolean any = false;
        List<CamDev> devs = load();
        for (final CamDev d : devs) {
            if (!CamEvents.supported(d)) continue;
            any = true;
            final TextView line = U.tv("", 14.5f, U.TEXT, 700);
            line.setBackground(U.round(U.SURF2, 14, U.LINE));
            line.setPadding(U.dp(14), U.dp(14), U.dp(14), U.dp(14));
            final Runnable show = new Runnable() { public void run() {
                String s = CctvService.watchState.get(d.id);
                // The connection note shows only while alerts are on, for the states "login",
                // "offline" and "on". Any other state adds nothing.
                line.setText((d.alerts ? "☑  " : "☐  ")
                    + (d.name.isEmpty() ? "My recorder" : d.name)
                    + (d.alerts && "login".equals(s) ? "   · wrong password"
                        : d.alerts && "offline".equals(s) ? "   · not reachable"
                        : d.alerts && "on".equals(s) ? "   · connected" : ""));
            } };
            show.run();
            U.tap(line, v -> {
                Runnable flip = () -> {
                    d.alerts = !d.alerts;
                    put(d);
                    show.run();
                    CctvService.syncWatch(a);
                    // render keeps the checkbox on the tab's recorder card in step with this page.
                    render(a);
                };
                // the alert needs a permission, asked only when the switch is turned on
                if (d.alerts) flip.run();
                else notifyPerm(a, flip);
            });
            Screens.add(p, line, 8);
        }
        if (!any) {
            LinearLayout e = U.card();
            e.addView(Screens.iconRow("i-shield", "Motion alerts",
                devs.isEmpty() ? "Add your DVR / NVR first."
                    : "Phone alerts from the recorder work with Hikvision / Prama and CP Plus / Dahua. "
                    + "For other brands the live view still marks MOTION on the picture.", U.BRAND));
            Screens.add(p, e, 4);
        }
        TextView hist = U.tv("Recent motion", 13, U.MUTED, 700);
        hist.setPadding(U.dp(2), U.dp(20), 0, U.dp(6));
        p.addView(hist);
        JSONArray events = CctvService.events();
        if (events.length() == 0)
            p.addView(U.p("No motion yet. Turn alerts on above; the recorder's motion detection must be enabled for the camera."));
        SimpleDateFormat f = new SimpleDateFormat("d MMM, h:mm:ss a", Locale.US);
        // Shows at most the first 60 entries of the events array and skips any that are not
        // objects.
        for (int i = 0; i < Math.min(events.length(), 60); i++) {
            final JSONObject e = events.optJSONObject(i);
            if (e == null) continue;
            // A missing channel opens camera 1, and a missing time opens the live view.
            ViewGroup c = U.tapCard(v -> openMotion(a, e.optString("id"), e.optInt("ch", 1), e.optLong("t")));
            c.addView(Screens.iconRow("i-shield",
                (e.optString("name").isEmpty() ? "CCTV" : e.optString("name"))
                    + " · Camera " + e.optInt("ch", 1),
                f.format(new Date(e.optLong("t"))) + " · tap to watch",
                U.c("#e5484d")));
            Screens.add(p, c, 8);
        }
        a.push("Motion alerts", p);
    }

    /** Opens the CCTV tab, and for a "motion:id:ch:time" action the matching motion event. */
    public static void openIntent(MainActivity a, String action) {
        // Returns the app to the CCTV tab before handling the action, so even a malformed motion
        // action leaves the user on the tab.
        if (action == null) return;
        a.closeAllPages();
        a.showTab(MainActivity.TAB_CCTV);
        if (action.startsWith("motion:")) {
            // "motion:id:ch:time" splits into four parts. A non-numeric channel or time is ignored
            // after the tab is shown.
            String[] parts = action.split(":");
            if (parts.length >= 4) {
                try {
                    openMotion(a, parts[1], Integer.parseInt(parts[2]), Long.parseLong(parts[3]));
                } catch (Exception ignored) { }
            }
        }
    }

    /** Opens playback at a motion event's time, or the live view when the recorder has no playback. */
    public static void openMotion(final MainActivity a, String id, int ch, long at) {
        // An id with no saved recorder opens nothing.
        for (CamDev d : load()) {
            if (!d.id.equals(id)) continue;
            // start about 10 s before the event
            if (d.canPlayback() && at > 0) {
                Calendar t = Calendar.getInstance();
                t.setTimeInMillis(at - 10_000);
                playbackAt(a, d, ch, t);
            } else
                full(a, d, ch); // no recordings: show the live picture
            return;
        }
    }

    /**
     * Rebuilds the running-recordings box from CctvService.jobs. Each card has a pulsing dot, the
     * elapsed time (against the limit for clips) and a Stop button. Before render has created
     * jobsBox it does nothing.
     */
    public static void renderJobs(final MainActivity a) {
        if (jobsBox == null) return;
        jobsBox.removeAllViews();
        for (final CamRec s : CctvService.jobs()) {
            LinearLayout c = U.card();
            LinearLayout r = U.row();
            r.setGravity(Gravity.CENTER_VERTICAL);
            View dot = U.tv("●", 16, U.c("#e5484d"), 800);
            r.addView(dot);
            android.view.animation.AlphaAnimation pulse = new android.view.animation.AlphaAnimation(1, 0.2f);
            pulse.setDuration(600);
            pulse.setRepeatMode(android.view.animation.Animation.REVERSE);
            pulse.setRepeatCount(android.view.animation.Animation.INFINITE);
            dot.startAnimation(pulse);
            LinearLayout col = U.col();
            col.setPadding(U.dp(10), 0, U.dp(6), 0);
            col.addView(U.one(U.tv("Saving · " + s.title, 14, U.TEXT, 800)));
            // A job that has not started shows "Connecting…". A started clip reads like "2:10 of
            // 5:00", with "· with sound" when it carries audio.
            col.addView(U.one(U.tv(s.started ? CctvService.clock(s.durMs)
                + (s.maxMs > 0 ? " of " + CctvService.clock(s.maxMs) : "")
                + (s.hasAudio ? " · with sound" : "") : "Connecting…", 12.5f, U.MUTED, 600)));
            r.addView(col, U.wt(1));
            r.addView(U.ghost("Stop", "i-stop",
                x -> { CctvService.stopJob(s.id); a.toast("Saving the video…"); }), U.lp(-2, -2));
            c.addView(r);
            Screens.add(jobsBox, c, 10);
        }
    }

    public static void remove(String id) {
        List<CamDev> all = load();
        // Walking backwards lets removal not skip the next entry, and every record with that id is
        // dropped.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id.equals(id)) all.remove(i);
        save(all);
    }

    /**
     * Maps the stored brand key to the short label on the recorder card. Unknown keys, including
     * "auto", read "Recorder".
     */
    public static String shortBrand(CamDev d) {
        switch (d.brand) {
            case "dahua": return "CP Plus / Dahua";
            case "xm": return "XMEye";
            case "hik": return "Hikvision";
            case "uniview": return "Uniview";
            case "tvt": return "TVT";
            case "onvif": return "ONVIF";
            case "custom": return "Custom";
            default: return "Recorder";
        }
    }

    /**
     * Bottom sheet with the three ways to add a recorder. Each closes the sheet before opening its
     * own page.
     */
    public static void addMenu(final MainActivity a) {
        ViewGroup c = U.col();
        c.addView(Screens.listItem("i-lock", "Username and password (automatic)", v -> {
            a.closeSheet();
            form(a, new CamDev(), true);
        }));
        c.addView(Screens.listItem("i-qr", "Scan the QR code", v -> {
            a.closeSheet();
            scanQr(a);
        }));
        c.addView(Screens.listItem("i-img", "QR from a photo or screenshot", v -> {
            a.closeSheet();
            pickQrPhoto(a);
        }));
        a.sheet("Add a DVR / NVR", c);
    }

    // ---------- saved devices ----------

    public static List<CamDev> load() {
        ArrayList<CamDev> out = new ArrayList<>();
        try {
            String s = Sec.dec(D.P.getString(KEY, ""));
            if (s == null || s.isEmpty()) return out;
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                CamDev d = new CamDev();
                d.id = o.optString("id");
                d.name = o.optString("name");
                d.brand = o.optString("brand", "auto");
                d.host = o.optString("host");
                d.user = o.optString("user", "admin");
                d.pass = o.optString("pass");
                d.serial = o.optString("serial");
                d.model = o.optString("model");
                d.custom = o.optString("custom");
                d.rtsp = o.optInt("rtsp", 554);
                d.http = o.optInt("http", 80);
                d.channels = o.optInt("ch", 4);
                d.tcp = o.optBoolean("tcp", true);
                d.alerts = o.optBoolean("alerts", false);
                d.playbackBrand = o.optString("pb");
                d.remote = o.optString("remote");
                d.remoteRtsp = o.optInt("rrtsp", 0);
                d.cloud = o.optString("cloud");
                JSONArray u = o.optJSONArray("onvif");
                if (u != null) for (int j = 0; j < u.length(); j++) {
                    JSONArray p = u.optJSONArray(j);
                    // Each onvif entry is a two-element array, and entries that are not arrays are
                    // skipped.
                    if (p != null) d.onvif.add(new String[] { p.optString(0), p.optString(1) });
                }
                out.add(d);
            }
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * Writes the whole list under the same short keys load reads ("ch", "pb", "rrtsp" among them).
     * Any exception drops the write silently.
     */
    public static void save(List<CamDev> all) {
        try {
            JSONArray a = new JSONArray();
            for (CamDev d : all) {
                JSONObject o = new JSONObject()
                    .put("id", d.id).put("name", d.name).put("brand", d.brand)
                    .put("host", d.host).put("user", d.user).put("pass", d.pass)
                    .put("serial", d.serial).put("model", d.model).put("custom", d.custom)
                    .put("rtsp", d.rtsp).put("http", d.http).put("ch", d.channels)
                    .put("tcp", d.tcp).put("alerts", d.alerts).put("pb", d.playbackBrand)
                    .put("remote", d.remote).put("rrtsp", d.remoteRtsp).put("cloud", d.cloud);
                JSONArray u = new JSONArray();
                // A missing or null second element is stored as an empty string, so load always
                // reads two-element pairs.
                for (String[] p : d.onvif) u.put(new JSONArray().put(p[0]).put(p.length > 1 && p[1] != null ? p[1] : ""));
                o.put("onvif", u);
                a.put(o);
            }
            // The JSON is passed through Sec.enc before storage, and apply writes it in the
            // background.
            D.P.edit().putString(KEY, Sec.enc(a.toString())).apply();
        } catch (Exception ignored) { }
    }

    /**
     * Inserts or replaces one recorder by id and rewrites the whole list. A device with an empty
     * id gets a random UUID first, and that id stays on d.
     */
    public static void put(CamDev d) {
        List<CamDev> all = load();
        if (d.id.isEmpty()) d.id = UUID.randomUUID().toString();
        boolean found = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(d.id)) { all.set(i, d); found = true; }
        }
        // A device whose id is not stored, including one just given a UUID, goes to the end of the
        // list.
        if (!found) all.add(d);
        save(all);
    }

    // ---------- layout helpers ----------

    public static EditText field(MainActivity c, LinearLayout p, String hint, String value, int type) {
        EditText e = Screens.input(c, hint, type);
        e.setText(value);
        e.setSingleLine(true);
        // Masks the text whenever the input type carries the password variation bit.
        if ((type & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0)
            e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        Screens.add(p, e, 10);
        return e;
    }

    public static EditText small(MainActivity c, LinearLayout p, String hint, int value) {
        EditText e = Screens.input(c, hint, InputType.TYPE_CLASS_NUMBER);
        e.setText(String.valueOf(value));
        e.setSingleLine(true);
        ViewGroup box = U.col();
        TextView l = U.tv(hint, 11.5f, U.MUTED, 700);
        l.setPadding(U.dp(2), 0, 0, U.dp(4));
        box.addView(l);
        box.addView(e, U.lpw());
        // The first box in the row has no left margin, and later boxes get 4 dp on each side.
        p.addView(box, U.m(U.wt(1), p.getChildCount() == 0 ? 0 : 4, 0, 4, 0));
        return e;
    }

    /**
     * Saves the current frame as a JPEG at quality 92 in the app's cache folder "cctv", then hands
     * the file to a.saveAs. The name is CCTV-, the device name with each run of other characters
     * turned into "-", the channel and a timestamp. With no frame yet, it only asks the user to
     * wait.
     */
    public static void snapshot(final MainActivity a, final Tile v, final CamDev d, final int ch) {
        Bitmap b = v.frame();
        if (b == null) { a.toast("Wait for the picture to load"); return; }
        try {
            File dir = new File(a.getCacheDir(), "cctv");
            dir.mkdirs();
            File f = new File(dir, "CCTV-" + (d.name.isEmpty() ? "cam" : d.name.replaceAll("[^A-Za-z0-9]+", "-"))
                + "-CH" + ch + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".jpg");
            FileOutputStream fos = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 92, fos);
            fos.close();
            a.saveAs(f, "image/jpeg");
        } catch (Exception e) {
            a.toast("Could not save the snapshot");
        }
    }
}
