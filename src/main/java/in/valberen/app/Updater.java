/*
 * Drives the in-app update sheet for installs made outside the Play Store. offer() takes parsed
 * server JSON, stores the version, size, hash and a download URL that Sec.ownUrl must accept, then
 * opens or refreshes an overlay whose text and buttons render() rebuilds from the state field.
 * start() resets the fields and runs download() on a new thread. That thread connects through
 * Gate, streams into cacheDir/update, checks the file's size and SHA-256, and posts back to
 * activity.ui to install, or reports through fail(). The stop and worker fields let a running
 * thread notice Cancel or a newer start(). Installs from Play are sent to the store, and static
 * helpers clear old installers and release update ownership.
 */
package in.valberen.app;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class Updater {

    /**
     * render() handles IDLE in the same branch as OFFER. DOWN covers an active download, ASK waits
     * for the install-unknown-apps permission, and READY means the file passed its checks.
     */
    static final int IDLE = 0, OFFER = 1, DOWN = 2, ASK = 3, READY = 4, FAIL = 5;
    static final String ACTION = "in.valberen.shop.UPDATE_STATUS";

    final MainActivity activity;
    int state = IDLE;
    /**
     * ver, url and sha come from offer(). err is set by fail() and cleared by start().
     */
    String ver = "", url = "", sha = "", err = "";
    /**
     * size is the byte count from the offer, where 0 means unknown. done is the progress count,
     * updated through posts to the UI thread.
     */
    long size, done;
    /**
     * Set by Cancel on the UI thread and read by the download loop; volatile so the worker sees
     * the change without locking.
     */
    volatile boolean stop;
    /**
     * The thread of the latest start(). An older one, still blocked in a read when Cancel and then
     * Update now are tapped, would see stop cleared; it checks this instead, and stops without
     * touching the file or the sheet.
     */
    volatile Thread worker;

    /**
     * A null overlay means the sheet is closed; open(), render(), close() and isOpen() all test
     * it.
     */
    FrameLayout overlay;
    LinearLayout card, steps, btnBox;
    TextView title, sub;
    ProgressBar bar;

    public Updater(MainActivity a) { activity = a; }

    // On Android 14+, if this app is recorded as its own update owner, give that claim up.
    public static void releaseOwnership(Context c) {
        // getUpdateOwnerPackageName and relinquishUpdateOwnership exist only from API 34, hence
        // the version gate.
        if (Build.VERSION.SDK_INT >= 34) try {
            // If the lookup throws, owner stays null, equals() is false and nothing is
            // relinquished.
            String owner = null; try { owner = c.getPackageManager().getInstallSourceInfo(c.getPackageName()).getUpdateOwnerPackageName(); } catch (Throwable ignored) { }
            if (c.getPackageName().equals(owner)) c.getPackageManager().relinquishUpdateOwnership(c.getPackageName());
        } catch (Throwable ignored) { /* best effort */ }
    }

    // Wipe downloaded installers: ours in cacheDir/update and any of our installer files
    // left in the shared Downloads folder.
    public static void cleanup(Context c) {
        try {
            File dir = new File(c.getCacheDir(), "update");
            // listFiles() returns null when the folder is missing. The files are removed first
            // because File.delete() only removes an empty folder.
            File[] fs = dir.listFiles(); if (fs != null) for (File f : fs) f.delete();
            dir.delete();
        } catch (Exception ignored) { }
        if (Build.VERSION.SDK_INT >= 29) try {
            Uri coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            // The LIKE pattern with % matches every display name that begins with "ValbeRen-".
            Cursor cu = c.getContentResolver().query(coll, new String[]{ MediaStore.MediaColumns._ID },
                "_display_name LIKE ?", new String[]{ "ValbeRen-%" }, null);
            if (cu != null) {
                try { while (cu.moveToNext()) {
                    // Each row is deleted on its own, so one failing delete does not stop the
                    // rest.
                    try { c.getContentResolver().delete(ContentUris.withAppendedId(coll, cu.getLong(0)), null, null); }
                    catch (Exception ignored) { }
                } } finally { cu.close(); }
            }
        } catch (Exception ignored) { }
    }

    // True when the Play Store installed this app.
    public static boolean fromPlay(Context c) {
        try {
            // getInstallSourceInfo exists from API 30; older releases use getInstallerPackageName
            // instead.
            String src = Build.VERSION.SDK_INT >= 30
                ? c.getPackageManager().getInstallSourceInfo(c.getPackageName()).getInstallingPackageName()
                : c.getPackageManager().getInstallerPackageName(c.getPackageName());
            // com.android.vending is the Play Store package. A null installer gives false.
            return "com.android.vending".equals(src);
        } catch (Exception e) { return false; }
    }

    // ===== data in (server parsed) =====
    public void offer(JSONObject s, boolean manual) {
        // Without an "android" object nothing changes and no sheet opens.
        JSONObject and = s.optJSONObject("android");
        if (and == null) return;                        // no apk for this platform
        // The version falls back to the top-level "latest" field, then to "".
        ver = and.optString("ver", s.optString("latest", ""));
        size = and.optLong("size", 0);
        sha = and.optString("sha256", "");
        // optString("file") gives "" when the key is absent. The filter keeps only letters,
        // digits, dot, underscore and dash, so "a b/c.apk" becomes "abc.apk".
        String nu = and.optString("url", ""), local = and.optString("file").replaceAll("[^0-9A-Za-z._-]", "");
        // So the app always has a working link, even from an oddly-shaped API reply.
        // Our own host only - a tampered reply must not set where the app downloads from.
        if (nu.isEmpty() || !Sec.ownUrl(nu)) nu = local.isEmpty() ? "https://acme.example/api/dl.php?os=android"
            : "https://acme.example/downloads/".concat(local);
        url = nu;
        // A new offer never interrupts a download, a verified file or a pending permission step.
        // IDLE and FAIL become OFFER.
        if (state != DOWN && state != READY && state != ASK) state = OFFER;
        // open() calls render() itself, so only an existing sheet needs a separate render().
        if (overlay == null) open(); else render();
    }

    // ===== ui =====
    public void open() {
        // Calling open() again while the sheet is showing does nothing.
        if (overlay != null) return;
        overlay = new FrameLayout(activity);
        overlay.setElevation(U.dp(60));
        // A clickable overlay takes every touch, so the screen beneath does not react while the
        // sheet is up.
        overlay.setClickable(true);

        // dim backdrop — tap outside to dismiss
        View dim = new View(activity);
        dim.setBackgroundColor(0xa6000000);
        dim.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close(); } });
        // -1 is MATCH_PARENT in both directions.
        overlay.addView(dim, new FrameLayout.LayoutParams(-1, -1));

        // card (clickable so taps on it do not reach the dismiss layer beneath it)
        card = U.col();
        card.setBackground(U.round(U.SURF, 28));
        card.setClipToOutline(true);
        card.setClickable(true);
        card.setElevation(U.dp(12));

        // hero
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(U.grad(U.BRAND, U.c("#ffad42"), 0));
        FrameLayout logoBox = new FrameLayout(activity);
        logoBox.setBackground(U.round(0xffffffff, 22));
        logoBox.setElevation(U.dp(8));
        ImageView mark = U.img("shree-mark", 0);
        mark.setBackgroundColor(0);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoBox.addView(mark, new FrameLayout.LayoutParams(U.dp(46), U.dp(46), Gravity.CENTER));
        FrameLayout.LayoutParams lb = new FrameLayout.LayoutParams(U.dp(72), U.dp(72), Gravity.CENTER);
        lb.bottomMargin = U.dp(18);
        hero.addView(logoBox, lb);
        // The tag is built only here; render() does not refresh it, so a later offer with a new
        // ver shows only after the sheet is reopened.
        TextView verTag = U.tv("v" + D.VERSION + "  →  v" + ver, 12, 0xffffffff, 800);
        verTag.setBackground(U.round(0x33ffffff, 99));
        verTag.setPadding(U.dp(12), U.dp(5), U.dp(12), U.dp(5));
        FrameLayout.LayoutParams vb = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        vb.bottomMargin = U.dp(12);
        hero.addView(verTag, vb);
        card.addView(hero, new LinearLayout.LayoutParams(-1, U.dp(140)));

        // body
        LinearLayout body = U.col();
        body.setPadding(U.dp(22), U.dp(16), U.dp(22), U.dp(16));
        title = U.h("", 20); title.setGravity(Gravity.CENTER);
        sub = U.p(""); sub.setGravity(Gravity.CENTER); sub.setPadding(0, U.dp(4), 0, U.dp(12));
        body.addView(title, U.lpw());
        body.addView(sub, U.lpw());
        steps = U.col();
        body.addView(steps, U.lpw());
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(0);
        LinearLayout.LayoutParams pb = U.lpw(); pb.topMargin = U.dp(4);
        body.addView(bar, pb);
        btnBox = U.col();
        LinearLayout.LayoutParams bb = U.lpw(); bb.topMargin = U.dp(12);
        body.addView(btnBox, bb);
        // reassurance line
        LinearLayout trust = U.row(); trust.setGravity(Gravity.CENTER);
        trust.addView(U.ico("i-safe", 14, U.FAINT));
        TextView tv = U.tv("Official file from acme.example · your chats and saved items stay", 11, U.FAINT, 600);
        tv.setPadding(U.dp(6), 0, 0, 0); tv.setGravity(Gravity.CENTER);
        trust.addView(tv);
        LinearLayout.LayoutParams tb = U.lpw(); tb.topMargin = U.dp(10);
        body.addView(trust, tb);
        card.addView(body, U.lpw());

        // The card is at most dp(380) wide, and on narrow screens it keeps dp(18) free on each
        // side once centred.
        int maxW = Math.min(U.dp(380), activity.getResources().getDisplayMetrics().widthPixels - U.dp(36));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(maxW, -2, Gravity.CENTER);
        overlay.addView(card, cp);
        activity.root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        // intro: fade + rise
        dim.setAlpha(0); dim.animate().alpha(1).setDuration(220).start();
        card.setAlpha(0); card.setTranslationY(U.dp(50));
        card.animate().alpha(1).translationY(0).setDuration(380)
            .setInterpolator(new android.view.animation.DecelerateInterpolator(2)).start();

        render();
    }

    public void render() {
        // With the sheet closed this does nothing, so posted progress and state changes create no
        // views.
        if (overlay == null) return;
        // Steps and buttons are rebuilt from scratch on each call, so repeated renders never stack
        // duplicates.
        steps.removeAllViews(); btnBox.removeAllViews();
        boolean store = fromPlay(activity);
        // The size suffix appears only when the offer gave a size.
        String info = (size > 0 ? " · " + fmt(size) : "");
        bar.setVisibility(state == DOWN ? View.VISIBLE : View.GONE);

        if (state == DOWN) {
            title.setText("Downloading update…");
            // Example: 3,145,728 of 10,485,760 bytes gives 30 and the text "3.0 MB of 10.0 MB ·
            // 30%". The min caps pct at 100 if more bytes arrive than announced.
            int pct = size > 0 ? (int) Math.min(100, done * 100 / size) : 0;
            sub.setText(size > 0 ? fmt(done) + " of " + fmt(size) + (pct > 0 ? " · " + pct + "%" : "") : fmt(done) + " downloaded");
            // With no known size the bar spins instead of filling.
            bar.setIndeterminate(size <= 0);
            if (size > 0) bar.setProgress(pct);
            steps.addView(note("The app is downloading version " + ver + " itself. When it finishes, Android's installer opens - just tap Update."), U.lpw());
            // Cancel only flags stop and changes state. The worker notices at its next read and
            // deletes the partial file itself.
            btnBox.addView(textBtn("Cancel", new View.OnClickListener() { public void onClick(View v) { stop = true; state = OFFER; render(); } }), U.lpw());
        } else if (state == READY) {
            title.setText("Ready to install");
            sub.setText("Version " + ver + info + " downloaded and checked.");
            steps.addView(step("1", "Tap Install now. Android's installer opens."), U.lpw());
            steps.addView(step("2", "Tap Update. The app opens again on version " + ver + "."), U.lpw());
            btnBox.addView(U.btn("Install now", "i-down", U.BRAND, 0xffffffff, new View.OnClickListener() { public void onClick(View v) { install(); } }), U.lpw());
            btnBox.addView(textBtn("Download in browser instead", new View.OnClickListener() { public void onClick(View v) { browser(); } }), U.lpw());
        } else if (state == ASK) {
            // Android requires a one-time, per-app approval before any app may install packages.
            // Guide the user to it instead of failing.
            title.setText("Allow app updates");
            sub.setText("Android needs a one-time OK so this app can update itself.");
            steps.addView(step("1", "On the screen that just opened, turn on \"Allow from this source\"."), U.lpw());
            steps.addView(step("2", "Come back to the app - the update continues by itself."), U.lpw());
            btnBox.addView(U.btn("Open the setting again", "i-gear", U.BRAND, 0xffffffff, new View.OnClickListener() { public void onClick(View v) { ask(); } }), U.lpw());
            btnBox.addView(textBtn("Download in browser instead", new View.OnClickListener() { public void onClick(View v) { browser(); } }), U.lpw());
        } else if (state == FAIL) {
            title.setText("Download did not finish");
            sub.setText(err.isEmpty() ? "Please try again, or download in your browser." : err);
            btnBox.addView(U.btn("Try again", "i-redo", U.BRAND, 0xffffffff, new View.OnClickListener() { public void onClick(View v) { start(); } }), U.lpw());
            btnBox.addView(textBtn("Download in browser instead", new View.OnClickListener() { public void onClick(View v) { browser(); } }), U.lpw());
            btnBox.addView(textBtn("Close", new View.OnClickListener() { public void onClick(View v) { close(); } }), U.lpw());
        } else {
            title.setText("New update available");
            sub.setText("Version " + ver + info + (store ? " · from Google Play" : ""));
            // Play installs get no numbered steps, because start() hands them off to the store.
            if (!store) {
                steps.addView(step("1", "Tap Update now. The app downloads the new version itself."), U.lpw());
                steps.addView(step("2", "Tap Update on Android's screen - done."), U.lpw());
            }
            btnBox.addView(U.btn("Update now", "i-down", U.BRAND, 0xffffffff, new View.OnClickListener() { public void onClick(View v) { start(); } }), U.lpw());
            btnBox.addView(textBtn("Later", new View.OnClickListener() { public void onClick(View v) { later(); } }), U.lpw());
        }
        // soft intro for the rebuilt buttons
        for (int i = 0; i < btnBox.getChildCount(); i++) U.enter(btnBox.getChildAt(i), i);
    }

    public LinearLayout step(String num, String text) {
        LinearLayout r = U.row(); r.setGravity(Gravity.TOP);
        TextView n = U.tv(num, 12, 0xffffffff, 800);
        n.setGravity(Gravity.CENTER); n.setBackground(U.round(U.BRAND, 99));
        r.addView(n, new LinearLayout.LayoutParams(U.dp(22), U.dp(22)));
        TextView t = U.tv(text, 13.5f, U.TEXT, 600);
        t.setPadding(U.dp(10), U.dp(1), 0, 0);
        r.addView(t, U.wt(1));
        r.setPadding(0, U.dp(4), 0, U.dp(4));
        return r;
    }
    public TextView note(String text) {
        TextView t = U.tv(text, 11.5f, U.MUTED, 500);
        t.setBackground(U.round(U.alpha(U.BRAND, U.dark ? 0.14f : 0.08f), 12));
        t.setPadding(U.dp(10), U.dp(8), U.dp(10), U.dp(8));
        LinearLayout.LayoutParams p = U.lpw(); p.topMargin = U.dp(8);
        t.setLayoutParams(p);
        return t;
    }
    public TextView textBtn(String text, View.OnClickListener click) {
        TextView t = U.tv(text, 14, U.MUTED, 700);
        t.setGravity(Gravity.CENTER); t.setPadding(0, U.dp(14), 0, U.dp(4));
        t.setOnClickListener(click);
        return t;
    }

    // ===== actions =====
    public void start() {
        if (fromPlay(activity)) {
            close();
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))); }
            catch (Exception e) { openWeb("https://play.google.com/store/apps/details?id=" + activity.getPackageName()); }
            return;
        }
        // Never fetch from anywhere but our own host, even if the offer data was tampered with.
        if (!Sec.ownUrl(url)) url = "https://acme.example/api/dl.php?os=android";
        // Reset before the thread starts. stop=false clears an earlier Cancel; a thread that
        // Cancel left behind is told apart by worker.
        stop = false; state = DOWN; done = 0; err = "";
        // Shows the DOWN layout at 0 bytes before the thread produces any progress.
        render();
        // Each start() makes a new thread. An older one is not interrupted; it finds out later by
        // comparing itself with worker.
        worker = new Thread(new Runnable() { public void run() { download(); } });
        worker.start();
    }

    // A text/* reply is a web page (such as a security check), not the installer file.
    public static boolean isText(HttpURLConnection c) {
        String ct = c.getContentType();
        // getContentType() is null when the header is missing, which counts as not text.
        return ct != null && ct.toLowerCase(Locale.US).startsWith("text/");
    }

    public void download() {
        File dir = new File(activity.getCacheDir(), "update");
        // Example: ver "2.4.1" gives Acme-2.4.1.apk. Characters outside letters, digits, dot,
        // underscore and dash are dropped.
        File out = new File(dir, "Acme-" + ver.replaceAll("[^0-9A-Za-z._-]", "") + ".apk");
        try {
            dir.mkdirs();
            if (out.exists()) out.delete();
            HttpURLConnection c = null;
            // Each round opens a fresh connection to url. A 200 that is not a challenge ends the
            // loop; any other reply disconnects, and the loop goes on only while Gate.pass()
            // returns true.
            for (int hop = 0; hop < 3; hop++) {                   // at most 3 attempts
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", "AcmeApp/" + D.VERSION + " Android");
                c.setRequestProperty("Cache-Control", "no-cache");
                Gate.prep(c);
                int code = c.getResponseCode();
                // A 200 still counts as a challenge when Gate.wall(c, false) says so or when the
                // body is text.
                boolean challenge = code == 200 && (Gate.wall(c, false) || isText(c));
                if (!challenge && code == 200) break;             // the real file is flowing
                try { c.disconnect(); } catch (Exception ignored) { }
                if (!Gate.pass()) {
                    fail(code == 200 ? "The website's security check is running. Please try again in a minute."
                                     : "The website answered with error " + code + ". Please try again.");
                    return;
                }
            }
            if (c == null) { fail("Could not reach the website. Please try again."); return; }
            // Replaced by a later start() while connecting: the file is that thread's.
            if (worker != Thread.currentThread()) { c.disconnect(); return; }
            // getContentLengthLong() returns -1 without a length header, so the offer's size is
            // used instead. If both are missing, total stays at or below 0.
            long total = c.getContentLengthLong(); if (total <= 0) total = size;
            InputStream in = c.getInputStream();
            OutputStream w = new FileOutputStream(out);
            // got counts the bytes written; tick records got at the last progress post.
            byte[] buf = new byte[16384]; int n; long got = 0, tick = 0;
            // The finally closes both streams and the connection when a read or write throws.
            try {
                // read() returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    // On cancel the partial file is deleted. fail() is not called, so the state stays
                    // as Cancel set it. A thread a later start() replaced leaves the file to that one.
                    if (stop || worker != Thread.currentThread()) { if (worker == Thread.currentThread()) out.delete(); return; } // the finally closes
                    w.write(buf, 0, n); got += n;
                    // Progress is posted about once per 128 KiB, plus once on reaching total. A
                    // 10,485,760-byte file gives about 80 posts.
                    if (got - tick >= 128 * 1024 || got >= total) {
                        tick = got; final long g = got; final long t2 = total;
                        activity.ui.post(new Runnable() { public void run() {
                            // Updates that arrive after Cancel or a failure are dropped, because
                            // the state is no longer DOWN.
                            if (state != DOWN) return;
                            done = g;
                            // sub and bar are fields, so after close() these updates still reach
                            // the views that were detached.
                            if (t2 > 0) { sub.setText(fmt(g) + " of " + fmt(t2) + " · " + (int) Math.min(100, g * 100 / t2) + "%"); bar.setProgress((int) Math.min(100, g * 100 / t2)); }
                            else sub.setText(fmt(g) + " downloaded");
                        } });
                    }
                }
            } finally { w.close(); in.close(); c.disconnect(); }

            // Size and hash checks before the file goes to the installer.
            if (got < 1024) { fail("The downloaded file was too small - please try again."); return; }
            // An exact size match is required only when the offer gave a size.
            if (size > 0 && got != size) { fail("The downloaded file has the wrong size (" + fmt(got) + " of " + fmt(size) + "). Please try again."); return; }
            if (!sha.isEmpty()) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                InputStream fin = new FileInputStream(out);
                byte[] hb = new byte[16384]; int r;
                while ((r = fin.read(hb)) > 0) md.update(hb, 0, r);
                fin.close();
                byte[] dig = md.digest();
                // Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives
                // 64 characters, compared with sha ignoring case.
                StringBuilder h = new StringBuilder(); for (byte b : dig) h.append(String.format("%02x", b));
                if (!h.toString().equalsIgnoreCase(sha)) { fail("The downloaded file did not pass the security check. Please try again."); return; }
            }
            // State, render and install run together on the UI thread, so install() finds the file
            // already verified.
            activity.ui.post(new Runnable() { public void run() { state = READY; render(); install(); } });
        } catch (Exception e) {
            if (worker != Thread.currentThread()) return;   // replaced: the file and the sheet are the newer thread's
            try { out.delete(); } catch (Exception ig) { }
            fail("Download failed (" + e.getClass().getSimpleName() + "). Check your internet and try again, or use the browser.");
        }
    }
    public void fail(final String msg) {
        // err is written on the calling thread. The state switch and redraw are posted to the UI
        // thread.
        err = msg;
        // If the sheet was closed during the download, it reopens so the failure is seen.
        activity.ui.post(new Runnable() { public void run() { state = FAIL; if (overlay == null) { open(); } else render(); } });
    }

    public void ask() {
        try {
            // The package: URI opens this app's own "install unknown apps" switch. If no screen
            // handles it, the browser download is offered instead.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) { browser(); }
    }

    public boolean canInstall() {
        // Below API 26 there is no per-app permission to check, so installing is allowed.
        return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
    }

    public void install() {
        // newest downloaded file
        File best = null, dir = new File(activity.getCacheDir(), "update"); File[] fs = dir.listFiles();
        // Picks the .apk in cacheDir/update with the latest modification time.
        if (fs != null) for (File f : fs) if (f.getName().endsWith(".apk") && (best == null || f.lastModified() > best.lastModified())) best = f;
        // With no downloaded file, the sheet drops back to the offer.
        if (best == null) { state = OFFER; render(); return; }
        // Without the per-app "install unknown apps" permission, guide the user to the setting first.
        if (!canInstall()) { state = ASK; render(); ask(); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // FileShare.apk(best) supplies the Uri passed to the installer. The read grant lets
            // the installer open it.
            i.setDataAndType(FileShare.apk(best), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) { browser(); }
        catch (Exception e) { browser(); }
    }

    public void browser() {
        // If url is not accepted by Sec.ownUrl, a fixed download page on the app's host is used.
        if (!Sec.ownUrl(url)) url = "https://acme.example/get.html";
        // The sheet returns to the offer only when a browser actually opened. If none opened,
        // openWeb copies the link and the state is kept.
        if (openWeb(url)) { state = OFFER; render(); }
    }
    // Chrome first, then any browser; if neither opens, copy the link for the user.
    public boolean openWeb(String u) {
        Intent base = new Intent(Intent.ACTION_VIEW, Uri.parse(u))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Targeting Chrome's package throws ActivityNotFoundException when Chrome is missing,
        // which moves on to any browser.
        try { activity.startActivity(new Intent(base).setPackage("com.android.chrome")); return true; }
        catch (Exception e1) {
            try { activity.startActivity(base); return true; }
            catch (Exception e2) { activity.copy(u); activity.toast("Link copied. Paste it in your browser to download the update."); return false; }
        }
    }
    public void later() {
        // remember the skipped version together with today's day number
        D.P.edit().putString("skipUpd", ver + ":" + (System.currentTimeMillis() / 86400000)).apply();
        close();
    }

    public boolean isOpen() { return overlay != null; }
    public void close() {
        // overlay is cleared at once, so isOpen() is false and open() can build a new sheet while
        // the old one fades.
        final FrameLayout o = overlay; if (o == null) return;
        overlay = null;
        // The old view leaves activity.root only when the 200 ms fade ends.
        o.animate().alpha(0).setDuration(200).withEndAction(new Runnable() { public void run() { activity.root.removeView(o); } }).start();
    }
    /**
     * Returns true when the back press closed the sheet, and false when there was nothing to
     * close.
     */
    public boolean back() {
        if (overlay == null) return false;
        // a running download survives the sheet being closed
        close(); return true;
    }
    // back from the install-permission setting: continue once it is allowed
    public void onResume() {
        // This continues the flow only when the user has granted the permission; otherwise ASK
        // stays and nothing changes.
        if (state == ASK && canInstall()) { state = READY; if (overlay == null) open(); else render(); install(); }
    }
    /**
     * Forgets the old overlay without removing or animating it, then builds a new sheet only if
     * one was showing.
     */
    public void reattach() { boolean was = overlay != null; overlay = null; if (was) open(); }
    public void onStatus(Intent it) { }

    /**
     * Below 1 MiB it shows whole KB, at least 1: 500 bytes and 0 bytes both give "1 KB". Larger
     * values show one decimal, so 1,572,864 gives "1.5 MB".
     */
    public static String fmt(long b) { return b < (1 << 20) ? Math.max(1, Math.round(b / 1024f)) + " KB" : String.format(Locale.US, "%.1f MB", b / (float) (1 << 20)); }
}
