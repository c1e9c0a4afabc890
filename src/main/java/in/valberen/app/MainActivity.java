/*
 * Runs the whole app inside one activity. build() makes a shell: a stage that holds lazily built
 * tab views, over a five-item nav bar and a floating AI button. Pushed pages, bottom sheets,
 * dialogs, toasts and the onboarding tour are all layered on top as children of root. goBack
 * unwinds those layers in a fixed order, top-most first. Activity results are routed here: file
 * picks and save-as go to their own flows, and a device-credential check unlocks the AI tab, which
 * locks again after a minute away. A background thread reads a JSON version feed and posts it back
 * through the ui handler, and an uncaught-exception handler appends crash reports that are offered
 * for sharing on the next launch.
 */
package in.valberen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * PICK and LOCK are the request codes onActivityResult matches for the file picker and for the
     * device-credential prompt.
     */
    static final int NTAB = 6, PICK = 41, LOCK = 43;
    /**
     * These indices are also the slots in tabs[], and for 0 to 4 the positions in navItems; TAB_AI
     * has no nav item and is reached through the floating button or a direct showTab call.
     */
    static final int TAB_HOME = 0, TAB_SERVICES = 1, TAB_CCTV = 2, TAB_SHOP = 3, TAB_CONTACT = 4, TAB_AI = 5;
    static final int NAVN = 5;
    static final String INTRO_KEY = "intro60";
    static final String MIRROR = "https://nova-tech.example/app-version.json";
    /**
     * showTab fills these slots on first use, so a null slot means the view has not been built yet
     * or was dropped, as festChanged does for Home; build resets every slot because the old views
     * belong to the replaced root.
     */
    final View[] tabs = new View[NTAB];
    FrameLayout stage, root, overlayHost;
    View navPill, aiFab; // floating round AI button
    LinearLayout nav;
    /**
     * Indexed like TAB_ICON and TAB_KEY; child 0 of each item is the icon (a Fx.CctvButton at
     * index 2) and child 1 is the label, and showTab relies on that layout when it recolours them.
     */
    final LinearLayout[] navItems = new LinearLayout[NAVN];
    static final String[] TAB_ICON = {"i-home", "i-tool", "i-cam", "i-bag", "i-pin"};
    static final String[] TAB_KEY = {"home", "services", "cctv", "shop", "contact"};
    /**
     * -1 means no tab is shown yet, so the next showTab never takes its "already open" path and
     * plays the entrance without a sideways slide.
     */
    int tab = -1;
    /**
     * Both lists hold views added directly to root; the last entry is the one on top, and pop,
     * closeSheet and closeAllPages always remove from the end.
     */
    final ArrayList<View> stack = new ArrayList<>();   // pushed full-screen screens
    final ArrayList<View> sheets = new ArrayList<>();  // bottom sheets / dialogs
    Updater upd;
    Ai ai;
    LocalFiles files;
    /**
     * Main-thread handler for the delayed UI steps in this class; onDestroy empties its queue, so
     * anything still posted to it does not run after the activity is gone.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Order matters here: the crash handler goes in before anything else can throw, D is set up
     * before D.P is read, and the one-time startup work (tamper check, update check, splash,
     * onboarding, crash offer) runs only when icicle is null, so recreating the activity does not
     * repeat it.
     */
    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        installCrashLog(); // first: catches any crash from here on
        highRefresh(); // ask for the fastest refresh mode the display supports
        D.init(this);
        Gate.init(this);
        // This is installed before the Sec.insecureWhy check below, so a storage failure that was
        // recorded earlier still reaches the same popup.
        Sec.onInsecure = new Runnable() { @Override public void run() {
            // Because of the 1.5 s delay, the popup appears only after onCreate has returned, by
            // which time build has created the root that dialog() attaches to.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override public void run() {
                // never let this popup kill the app
                try { dialog("i-shield", U.RED, "Chats are not being saved",
                        "This phone's secure storage (Android Keystore) is not working, so your chats and photos are kept only until you close the app. Nothing is saved unencrypted. Restarting the phone usually fixes this.", "OK", null, null); }
                catch (Throwable dialogErr) { try { toast("Secure storage error: chats are kept only until you close the app"); } catch (Throwable ignored) {} }
            } }, 1500);
        } };
        if (Sec.insecureWhy != null) Sec.insecure(Sec.insecureWhy);
        upd = new Updater(this);
        Updater.releaseOwnership(this);
        // lastCode holds the version code of the previous run and is 0 on a first install; any
        // change, up or down, runs Updater.cleanup once and stores the new code.
        int prev = D.P.getInt("lastCode", 0);
        if (prev != D.CODE) {
            Updater.cleanup(this);
            D.P.edit().putInt("lastCode", D.CODE).apply();
            // Only a real upgrade on a fresh start shows the toast: prev 0 (first install), a
            // downgrade, and a recreated activity with saved state all skip it.
            if (prev > 0 && prev < D.CODE && icicle == null) { // an update just finished
                ui.postDelayed(new Runnable() { @Override public void run() { toast("Updated to version " + D.VERSION); } }, 900);
            }
        }
        // Restores the tab that onSaveInstanceState saved, which is never -1.
        build(icicle == null ? TAB_HOME : icicle.getInt("tab", TAB_HOME));
        // Android 13+ back dispatcher: route through our own handler.
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ the system back gesture goes into goBack, the same path that
            // onBackPressed takes on older versions.
            BackCallbackRegistrar.register(getOnBackInvokedDispatcher(), new OnBackInvokedCallback() {
                @Override public void onBackInvoked() { goBack(); }
            });
        }
        // Tapjacking defence: never act on a touch that came through another app's overlay.
        try { getWindow().getDecorView().setFilterTouchesWhenObscured(true); } catch (Exception ignore) {}
        // Tamper check: warn the user if this copy is not genuine.
        if (icicle == null && !Sec.debuggable(this) && !Sec.genuine(this)) {
            ui.postDelayed(new Runnable() { @Override public void run() { tamperWarning(); } }, 700);
        }
        // An update-status intent that starts the activity is handled here; one that arrives while
        // the activity is running goes through onNewIntent instead.
        if (icicle == null && getIntent() != null && Updater.ACTION.equals(getIntent().getAction())) {
            upd.onStatus(getIntent());
        }
        if (icicle == null) {
            // The delays spread the startup work after the first frame: the old-app prompt at 1.2
            // s, Fest.refresh at 1.5 s, the crash offer at 2 s, the update check at 2.5 s and
            // CctvService.syncWatch at 3 s, while the splash starts at once.
            ui.postDelayed(new Runnable() { @Override public void run() { checkUpdate(false); } }, 2500);
            ui.postDelayed(new Runnable() { @Override public void run() { Fest.refresh(MainActivity.this); } }, 1500);
            if (oldAppInstalled()) ui.postDelayed(new Runnable() { @Override public void run() { askRemoveOld(); } }, 1200); // nudge to remove the old app
            ui.postDelayed(new Runnable() { @Override public void run() { offerCrashReport(); } }, 2000); // offer to send any saved crash log
            // logo splash, then the onboarding tour the first time
            try { Splash.show(this, new Runnable() { @Override public void run() { if (!D.P.getBoolean(INTRO_KEY, false)) onboarding(); } }); }
            catch (Throwable e) { if (!D.P.getBoolean(INTRO_KEY, false)) ui.post(new Runnable() { @Override public void run() { onboarding(); } }); }
            // Returns at once in release builds.
            testOpen(getIntent()); // debug-only screen open
            // 900 ms here, against 50 ms from onNewIntent, where the shell already exists.
            cctvIntent(getIntent(), 900);
            ui.postDelayed(new Runnable() { @Override public void run() { CctvService.syncWatch(MainActivity.this); } }, 3000);
        }
    }

    // Opens the CCTV screen named by a "cctv" intent.
    public void cctvIntent(Intent wake, int delayMs) {
        // Any other action, or a null intent, is left untouched.
        if (wake == null || !"cctv".equals(wake.getAction())) return;
        final String w = wake.getStringExtra("cctv");
        // Clearing the action marks the intent as consumed, so a later call with the same Intent
        // object stops at the check above instead of opening the screen a second time.
        wake.setAction(null); // so it is not handled again
        // Without a "cctv" extra the generic "cctv" target is used; anything Cctv.openIntent
        // throws is swallowed, so a bad target does not bring down the activity.
        ui.postDelayed(new Runnable() { @Override public void run() { try { Cctv.openIntent(MainActivity.this, w == null ? "cctv" : w); } catch (Throwable t) {} } }, delayMs);
    }

    /**
     * Intents delivered to the running activity take the same routes as in onCreate, with a
     * shorter CCTV delay.
     */
    @Override public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (i != null && Updater.ACTION.equals(i.getAction())) upd.onStatus(i);
        testOpen(i);
        cctvIntent(i, 50);
    }

    // ---- debug-only route deep links ----
    // In debuggable builds only, the "open" extra jumps straight to a screen or an AI action.
    // It is ignored in release builds.
    public void testOpen(Intent i) {
        if (i == null || !Sec.debuggable(this)) return;
        final String o = i.getStringExtra("open");
        if (o == null) return;
        // After 700 ms every pushed page and sheet is cleared first, so the target opens on a bare
        // tab. For example, "tab:3" opens Shop, "attach:a.jpg|b.pdf" hands those two files from
        // the app's external files folder to the AI as if the user had picked them, and any value
        // not listed here goes to Screens.tool.
        ui.postDelayed(new Runnable() { @Override public void run() {
            closeAllPages();
            if (o.startsWith("tab:")) showTab(Integer.parseInt(o.substring(4)));
            else if (o.equals("search")) Screens.search(MainActivity.this);
            else if (o.equals("book")) Screens.bookVisit(MainActivity.this);
            else if (o.equals("upd")) checkUpdate(true);
            else if (o.startsWith("attach:")) {
                showTab(TAB_AI);
                ArrayList<Uri> us = new ArrayList<Uri>();
                // The bar is escaped because split takes a regular expression, in which a bare "|"
                // would match the empty string.
                String[] names = o.substring(7).split("\\|");
                for (String n : names) us.add(Uri.fromFile(new File(getExternalFilesDir(null), n)));
                ai.onPicked(us);
            } else if (o.startsWith("aitype:")) { showTab(TAB_AI); ai.input.setText(o.substring(7)); }
            else if (o.equals("aisend")) ai.sendInput();
            else if (o.equals("ainew")) { showTab(TAB_AI); ai.newChat(); }
            else if (o.startsWith("aiedit:")) ai.editQuestion(Integer.parseInt(o.substring(7)));
            else Screens.tool(MainActivity.this, o);
        } }, 700);
    }

    // Lets the user pick where to save a file via the system picker; onSaveAs() does the copy.
    File saveSrc; String saveMime;
    static final int SAVE_AS = 43;
    /**
     * Remembers the source file and type, then asks the system picker for a destination named
     * after the source; a null mime falls back to the generic binary type. If no app can handle
     * the request, saveSrc is cleared at once so a later result is not taken for a save.
     */
    public void saveAs(File src, String mime) {
        saveSrc = src; saveMime = mime;
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime == null ? "application/octet-stream" : mime);
        i.putExtra(Intent.EXTRA_TITLE, src.getName());
        try { startActivityForResult(i, SAVE_AS); }
        catch (Exception e) { saveSrc = null; toast("No file manager found on this phone. Use Share instead."); }
    }
    public void onSaveAs(final Uri to) {
        // Taking and clearing saveSrc first means each save result is used only once; a null file
        // (no save pending) or a null target does nothing.
        final File f = saveSrc; saveSrc = null;
        if (f == null || to == null) return;
        // The copy runs off the UI thread because Maker.read returns the whole file as one byte
        // array; the result toast is posted back through ui.
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false;
            try {
                byte[] b = Maker.read(f);
                // Mode "wt" truncates the target first, so writing over a longer existing document
                // leaves no old bytes at the end. Any exception leaves ok false and shows the
                // failure toast.
                OutputStream os = getContentResolver().openOutputStream(to, "wt");
                if (os != null) { try { os.write(b); } finally { os.close(); } ok = true; }
            } catch (Throwable t) {}
            final boolean k = ok;
            ui.post(new Runnable() { @Override public void run() { toast(k ? "Saved " + f.getName() : "Could not save. Use Share instead."); } });
        } }).start();
    }

    public void pick(final String[] types) { // native Android file / image picker
        // If storage access is still needed, get that first, then re-open the picker.
        if (!LocalFiles.on() && files != null) { files.need(new Runnable() { @Override public void run() { pick(types); } }); return; }
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(types.length == 1 ? types[0] : "*/*");
        if (types.length > 1) i.putExtra(Intent.EXTRA_MIME_TYPES, types);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Returning on success means the fallback below runs only when no app answers
        // ACTION_OPEN_DOCUMENT.
        try { startActivityForResult(i, PICK); return; }
        catch (Exception e) { /* fall back to ACTION_GET_CONTENT below */ }
        try {
            // The fallback carries no EXTRA_MIME_TYPES, so with several types it offers every kind
            // of file.
            Intent g = new Intent(Intent.ACTION_GET_CONTENT);
            g.addCategory(Intent.CATEGORY_OPENABLE);
            g.setType(types.length == 1 ? types[0] : "*/*");
            g.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(g, "Attach"), PICK);
        } catch (Exception e) { toast("No file picker found on this phone"); }
    }
    /**
     * Cctv and Store see every result first and claim their own by returning true; only results
     * they do not claim reach the lock, save and pick branches below.
     */
    @Override public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (Cctv.onResult(this, req, res, data)) return;
        if (Store.onResult(req, res, data)) return;
        // SAVE_AS shares this request code; a pending saveSrc marks a save-as result
        if (req == LOCK && saveSrc == null) { // Unlock AI (device PIN): success -> show AI
            // A successful unlock opens the AI tab and replays the question that was held in
            // pendingAsk while the chats were locked.
            if (res == RESULT_OK) { aiUnlocked = true; showTab(TAB_AI);
                if (pendingAsk != null) { String q = pendingAsk; pendingAsk = null; ai.ask(q); }
            } else { pendingAsk = null; toast("Nova AI stays locked"); }
            return;
        }
        if (req == SAVE_AS) { if (res == RESULT_OK && data != null) onSaveAs(data.getData()); else { saveSrc = null; toast("Not saved"); } return; }
        // Anything other than a successful pick with data stops here, including a cancelled
        // picker.
        if (req != PICK || res != RESULT_OK || data == null) return;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Several selected files arrive as ClipData items, while a single one may arrive only
        // through getData, so both are checked.
        if (data.getClipData() != null) for (int k = 0; k < data.getClipData().getItemCount(); k++) uris.add(data.getClipData().getItemAt(k).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        // The AI tab is opened only when it is not already current, because showTab on the current
        // tab would only scroll it to the top.
        if (ai != null && !uris.isEmpty()) { if (tab != TAB_AI) showTab(TAB_AI); ai.onPicked(uris); }
    }

    /**
     * On each return to the foreground, Adm, the updater and LocalFiles get their resume hooks,
     * and the AI re-reads the storage state.
     */
    @Override public void onResume() {
        super.onResume();
        Adm.onResume();
        U.foreground(true);
        if (upd != null) upd.onResume();
        if (files != null) files.onResume();
        if (ai != null) ai.onStorageChanged();
    }
    /**
     * Cctv claims its own requests first; for LocalFiles.REQ only the first grant result is checked,
     * and an empty result array counts as denied.
     */
    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        if (Cctv.onPermission(this, req, grants)) return;
        if (req == LocalFiles.REQ && files != null) files.onPermission(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
    }

    static final String OLD_PKG = "in.valberen.app"; // package of the old app
    /**
     * getPackageInfo throws when the package is not installed, which becomes false here.
     */
    public boolean oldAppInstalled() { try { getPackageManager().getPackageInfo(OLD_PKG, 0); return true; } catch (Exception e) { return false; } }
    /**
     * The only action opens the system details page for that package; nothing is removed unless
     * the user acts there.
     */
    public void askRemoveOld() {
        dialog("i-trash", U.BLUE, "Remove the old app", "You still have the old Nova Tech app. Remove it so you only see the new one. Your new app keeps working.", "Remove old app", new Runnable() { @Override public void run() {
            try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + OLD_PKG))); } catch (Exception e) {}
        } }, "Not now");
    }
    /**
     * stopAt uses elapsedRealtime, which keeps counting while the phone sleeps, so time spent with
     * the screen off still counts toward the re-lock.
     */
    @Override public void onStop() { super.onStop(); U.foreground(false); stopAt = SystemClock.elapsedRealtime(); }

    long stopAt = 0;

    @Override public void onStart() {
        super.onStart();
        U.foreground(true);
        // stopAt 0 means the activity has never stopped. Example: stopped at 100 000 ms and
        // started again at 170 000 ms gives 70 000 > 60 000, so the chats lock again, but only
        // when App Lock is on.
        if (stopAt > 0 && lockOn() && SystemClock.elapsedRealtime() - stopAt > 60 * 1000) {
            aiUnlocked = false; // re-lock the chats after a minute away
            // If the AI tab was showing, Home replaces it before the prompt, so the chat is not
            // left visible; without a device lock the flag is still cleared, but the tab is left
            // as it is.
            if (tab == TAB_AI && deviceSecure() && stage != null) { closeAllPages(); showTab(TAB_HOME); askUnlock(); }
        }
    }
    /**
     * Math.max turns -1 (no tab yet) into Home, so a restore never receives an invalid index.
     */
    @Override public void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putInt("tab", Math.max(0, tab)); }

    // ---- theme ----
    public boolean wantDark() {
        // "dark" and "black" both give dark here; any stored value other than these and "light",
        // including "auto", follows the system night mode.
        String t = D.P.getString("theme", "auto");
        if (t.equals("dark") || t.equals("black")) return true;
        if (t.equals("light")) return false;
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES; // Follow phone
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The shell is rebuilt only in auto mode, and only when the system mode disagrees with the
        // colours now held in U; a fixed theme ignores system changes.
        if (D.P.getString("theme", "auto").equals("auto") && wantDark() != U.dark) rebuild();
    }
    public void rebuild() {
        int keep = Math.max(tab, 0);
        // The lists are cleared without removing their views because build swaps in a new root
        // through setContentView, and the old pages and sheets go with the old root.
        stack.clear(); sheets.clear(); build(keep);
    }

    // ---- shell ----
    public void build(int startTab) {
        // U.init must come first, because every colour read below (U.BG, U.SURF, U.dark) comes
        // from it.
        U.init(this, wantDark());
        // draw the system bar backgrounds ourselves, in the theme colours
        Window win = getWindow();
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setStatusBarColor(U.BG);
        win.setNavigationBarColor(U.SURF);
        int sy = 0;
        // On light themes these flags turn the system bar icons dark; the navigation-bar flag
        // exists only from API 26.
        if (!U.dark) sy |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26 && !U.dark) sy |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        win.getDecorView().setSystemUiVisibility(sy);
        win.setBackgroundDrawable(new ColorDrawable(U.BG));
        // FLAG_SECURE blanks screenshots and screen sharing when the "secure" setting is on
        if (D.P.getBoolean("secure", false))
            win.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else
            win.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= 33) // also hide the recents thumbnail
            try { setRecentsScreenshotEnabled(!D.P.getBoolean("secure", false)); } catch (Throwable ignored) {}

        root = new FrameLayout(this); root.setBackgroundColor(U.BG);
        // The shell stacks the stage, which takes all spare height through weight 1, over the
        // fixed 68dp nav bar; pages and sheets are later added to root, above the shell.
        LinearLayout shell = U.col();
        stage = new FrameLayout(this);
        shell.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        shell.addView(buildNav(), new LinearLayout.LayoutParams(-1, U.dp(68)));
        aiFab = buildAiFab(); // hidden on the AI tab
        FrameLayout.LayoutParams fabLp = new FrameLayout.LayoutParams(U.dp(54), U.dp(54), Gravity.END | Gravity.BOTTOM);
        fabLp.setMargins(0, 0, U.dp(14), U.dp(14));
        stage.addView(aiFab, fabLp); // a child of stage, so it moves with the page stack
        Store.attach(this);
        root.addView(shell, new FrameLayout.LayoutParams(-1, -1));
        overlayHost = root;
        // Slots are reset because any tab views held from before belong to the previous root.
        for (int i = 0; i < NTAB; i++) tabs[i] = null;
        ai = new Ai(this);
        if (ChatSync.on()) ChatSync.syncAsync(); // catch up with the other devices whenever the shell is built
        // The callback is replaced on each build, so it reaches the Ai created just above rather
        // than one from an earlier shell.
        ChatSync.onApplied = new Runnable() { @Override public void run() { if (ai != null) try { ai.syncApplied(); } catch (Throwable ignored) {} } };
        files = new LocalFiles(this);
        // A saved index outside 0 to 5 falls back to Home.
        if (startTab < 0 || startTab >= NTAB) startTab = TAB_HOME;
        // pad the root by the system bars and the keyboard so the nav bar always stays visible
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int L, T, R, B;
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    Insets ime = insets.getInsets(WindowInsets.Type.ime());
                    L = bars.left; T = bars.top; R = bars.right;
                    B = Math.max(bars.bottom, ime.bottom); // keyboard (ime) wins over the nav bar when it's taller
                } else {
                    L = insets.getSystemWindowInsetLeft(); T = insets.getSystemWindowInsetTop(); R = insets.getSystemWindowInsetRight(); B = insets.getSystemWindowInsetBottom();
                }
                // Example: with a 48 px navigation bar and a 900 px keyboard open, the bottom
                // padding becomes 900 px, which lifts the nav bar above the keyboard.
                v.setPadding(L, T, R, B);
                return insets;
            }
        });
        root.setFilterTouchesWhenObscured(true); // ignore taps routed through another app's overlay
        setContentView(root);
        // Asks for a fresh insets pass, since the new root has not received any insets yet.
        root.requestApplyInsets();
        // Reset to -1 so that showTab(startTab) builds and animates the tab, even when it matches
        // the tab that was open before a rebuild.
        tab = -1;
        showTab(startTab);
        if (upd != null) upd.reattach();
    }

    public View buildNav() {
        // The wrapper stacks a hairline divider, the moving highlight pill and the row of five
        // equal-width items, in that order, so the pill is drawn beneath the icons.
        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackgroundColor(U.SURF);
        View line = new View(this); line.setBackgroundColor(U.LINE);
        // Math.max keeps the 0.8dp divider at least 1 px thick in case the conversion gives 0.
        wrap.addView(line, new FrameLayout.LayoutParams(-1, Math.max(1, U.dp(0.8f))));
        navPill = new View(this); navPill.setBackground(U.round(U.BRAND_SOFT, 99));
        wrap.addView(navPill, new FrameLayout.LayoutParams(U.dp(58), U.dp(32), Gravity.START|Gravity.TOP));
        nav = U.row();
        for (int i = 0; i < NAVN; i++) {
            LinearLayout item = U.col(); item.setGravity(Gravity.CENTER);
            if (i == TAB_CCTV) { // CCTV: round accent button in the centre
                Fx.CctvButton c = new Fx.CctvButton(this);
                item.addView(c, U.lp(U.dp(50), U.dp(46)));
                TextView lab = U.tv("CCTV", 10.5f, U.MUTED, 800); lab.setGravity(Gravity.CENTER); item.addView(lab);
                item.setContentDescription("My CCTV live view");
            } else {
                ImageView ico = U.ico(TAB_ICON[i], 22, U.MUTED);
                LinearLayout.LayoutParams ilp = U.lp(U.dp(22), U.dp(22)); ilp.bottomMargin = U.dp(4);
                item.addView(ico, ilp);
                TextView lab = U.fit(U.tv(D.t(TAB_KEY[i]), 11f, U.MUTED, 700), 1); lab.setGravity(Gravity.CENTER); item.addView(lab);
            }
            final int k = i;
            // Every nav tap clears pushed pages and sheets first, so the chosen tab is never left
            // hidden under them.
            item.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { closeAllPages(); showTab(k); } });
            navItems[i] = item;
            nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
        wrap.addView(nav, new FrameLayout.LayoutParams(-1, -1));
        return wrap;
    }

    // Hide the AI button while a tab scrolls and bring it back shortly after scrolling stops.
    final Runnable fabBack = new Runnable() { @Override public void run() {
        // Restores exactly the values that the scroll listener animated away: alpha 1, no offset
        // and full scale.
        if (aiFab != null) aiFab.animate().setStartDelay(0).alpha(1f).translationY(0).scaleX(1f).scaleY(1f).setDuration(220).start();
    } };
    public void fabWatch(ScrollView sv) {
        if (sv == null) return;
        // Raises the content's bottom padding to at least 76dp but never lowers a larger one, so
        // the last card can scroll clear of the 54dp button and its 14dp margin.
        if (sv.getChildCount() > 0) { // keep the last card clear of the floating button
            View c = sv.getChildAt(0); c.setPadding(c.getPaddingLeft(), c.getPaddingTop(), c.getPaddingRight(), Math.max(c.getPaddingBottom(), U.dp(76)));
        }
        sv.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int sx, int sy, int osx, int osy) {
                // Nothing happens while the button is hidden, as on the AI tab.
                if (aiFab == null || aiFab.getVisibility() != View.VISIBLE) return;
                // Only a vertical move of more than 2 px starts the hide, and it starts once per
                // burst of scrolling, because the alpha is no longer 1 after the hide begins.
                if (Math.abs(sy - osy) > 2 && aiFab.getAlpha() == 1f)
                    aiFab.animate().setStartDelay(0).alpha(0f).translationY(U.dp(20)).scaleX(0.7f).scaleY(0.7f).setDuration(160).start();
                // Cancelling the pending restore on every scroll event is what makes the delay
                // count from the last event rather than the first.
                aiFab.removeCallbacks(fabBack);
                aiFab.postDelayed(fabBack, 1100); // bring it back ~1.1s after scrolling stops
            }
        });
    }

    // Round AI button: opens the AI tab (which asks for the device lock when App Lock is on).
    public View buildAiFab() {
        LinearLayout b = U.row(); b.setGravity(Gravity.CENTER);
        b.setBackground(U.grad(U.BRAND, U.c("#22b8ff"), 99));
        b.setElevation(U.dp(6)); b.setTranslationZ(U.dp(2));
        b.addView(U.ico("i-spark", 24, 0xFFFFFFFF), U.lp(U.dp(24), U.dp(24)));
        b.setContentDescription("Ask Nova AI");
        U.tap(b, new View.OnClickListener() { @Override public void onClick(View v) { closeAllPages(); showTab(TAB_AI); } });
        return b;
    }

    public boolean lockOn() { return D.P.getBoolean("lockAi", false); }
    /**
     * isDeviceSecure is true only when the phone has a PIN, pattern or password set.
     */
    public boolean deviceSecure() { KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE); return km != null && km.isDeviceSecure(); }
    boolean aiUnlocked = false; String pendingAsk = null;
    /**
     * All three must hold: App Lock is on, the chats were not unlocked in this session, and the
     * phone has a device lock. With App Lock on but no screen lock, the chats stay open.
     */
    public boolean aiLocked() { return lockOn() && !aiUnlocked && deviceSecure(); }

    /**
     * A null intent from createConfirmDeviceCredentialIntent, or any exception, opens the tab
     * unlocked; a normal prompt returns under LOCK and is handled in onActivityResult.
     */
    public void askUnlock() {
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            Intent i = km.createConfirmDeviceCredentialIntent("Unlock Nova AI", "Your Nova AI chats are locked. Use your phone PIN, pattern or fingerprint.");
            if (i == null) { aiUnlocked = true; showTab(TAB_AI); return; }
            startActivityForResult(i, LOCK);
        } catch (Exception e) { aiUnlocked = true; showTab(TAB_AI); }
    }

    /**
     * A locked AI tab diverts to the credential prompt, and choosing the current tab again scrolls
     * it to the top. Otherwise the tab view is built on first use, every other tab is hidden, and
     * the nav icons, labels and pill are updated to match.
     */
    public void showTab(final int idx) {
        // open the chat only after the device lock; with no tab yet (a restore onto AI), Home shows under the prompt
        if (idx == TAB_AI && aiLocked()) { if (tab < 0) showTab(TAB_HOME); askUnlock(); return; }
        if (idx == tab) {       // already open: tap again -> scroll to top
            // A tab that was never built has no scroll view to reset.
            ScrollView sv = tabs[idx] == null ? null : findScroll(tabs[idx]);
            if (sv != null) sv.smoothScrollTo(0, 0);
            return;
        }
        // from keeps the previous index, which sets the slide direction below.
        final int from = tab; tab = idx;
        if (tabs[idx] == null) {
            switch (idx) {
                case TAB_HOME: tabs[idx] = Screens.home(this); break;
                case TAB_SERVICES: tabs[idx] = Screens.services(this); break;
                case TAB_CCTV: tabs[idx] = Cctv.tab(this); break;
                case TAB_SHOP: tabs[idx] = Screens.shop(this); break;
                // The AI view comes from the Ai object made in build, so it belongs to the current
                // shell.
                case TAB_AI: tabs[idx] = ai.view(); break;
                default: tabs[idx] = Screens.contact(this); break;
            }
            stage.addView(tabs[idx], new FrameLayout.LayoutParams(-1, -1));
            // The AI tab is not watched, since the floating button is hidden while it shows.
            if (idx != TAB_AI) fabWatch(findScroll(tabs[idx])); // smart-hide the AI bubble while scrolling this tab
        }
        // The incoming page slides in from the direction of the tapped tab (right for a higher
        // tab, left for a lower one) with a soft fade.
        for (int i = 0; i < NTAB; i++) if (tabs[i] != null) tabs[i].setVisibility(i == idx ? View.VISIBLE : View.GONE);
        View in = tabs[idx];
        // Example: going from Services (1) to Shop (3) gives dir 1, so Shop starts 26dp to the
        // right; going from Shop to Home gives -1; the first tab after build gives 0 and only
        // fades in.
        int dir = (from < 0) ? 0 : (idx > from ? 1 : -1); // 1 = coming from the right, -1 = from the left
        in.setAlpha(0f); in.setTranslationX(U.dp(26) * dir);
        // The second setInterpolator call replaces U.AD, so the page eases with
        // DecelerateInterpolator(2f); the first show after build lasts 300 ms and later switches
        // 260 ms.
        in.animate().setStartDelay(0).setInterpolator(U.AD)
                .alpha(1f).translationX(0).withLayer().setDuration(from < 0 ? 300 : 260).setInterpolator(new DecelerateInterpolator(2f)).start();
        for (int i = 0; i < NAVN; i++) {
            LinearLayout itemN = navItems[i]; boolean on = i == idx;
            int c = on ? U.BRAND : U.MUTED;
            // The CCTV item draws its own selected state; each other item gets an icon tinted for
            // its state.
            if (i == TAB_CCTV) ((Fx.CctvButton) itemN.getChildAt(0)).setOn(on);
            else ((ImageView) itemN.getChildAt(0)).setImageDrawable(U.icon(TAB_ICON[i], c));
            ((TextView) itemN.getChildAt(1)).setTextColor(c);
            // selected tab icon pops in
            View icv = itemN.getChildAt(0);
            if (on) { icv.setScaleX(0.8f); icv.setScaleY(0.8f); icv.animate().setStartDelay(0).setInterpolator(U.AD).scaleX(1f).scaleY(1f).setDuration(380).setInterpolator(new OvershootInterpolator(3f)).start(); }
        }
        // move the active-tab pill under the active item; fade it out for AI & CCTV
        nav.post(new Runnable() { @Override public void run() {
            // The pill is faded rather than moved for the AI and CCTV tabs; it keeps its last
            // position, and the next visible tab slides it from there.
            if (idx == TAB_AI || idx == TAB_CCTV) { navPill.animate().setStartDelay(0).setInterpolator(U.AD).alpha(0f).setDuration(150).start(); return; }
            LinearLayout item = navItems[idx];
            // Centres the 58dp pill under the item. For an item 72dp wide starting at 144dp, cx =
            // 144 + (72 - 58) / 2 = 151dp. This runs through nav.post, after layout, so getLeft
            // and getWidth hold real values.
            float cx = item.getLeft() + (item.getWidth() - U.dp(58)) / 2f;
            // The pill sits 5dp above the top of the icon, so it frames the icon rather than the
            // label.
            float iy = item.getChildAt(0).getTop() - U.dp(5);
            navPill.setTranslationY(iy);
            navPill.animate().setStartDelay(0).setInterpolator(U.AD).translationX(cx).alpha(1f).setDuration(320).setInterpolator(new OvershootInterpolator(1.2f)).start();
        }});
        if (idx == TAB_AI) ai.onShow();
        if (aiFab != null) aiFab.setVisibility(idx == TAB_AI ? View.GONE : View.VISIBLE);
        Store.paint();
        // Switching tabs drops the keyboard from any field on the previous tab.
        hideKeyboard();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first ScrollView
     * it meets, or null when the tree has none.
     */
    public static ScrollView findScroll(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) { ScrollView s = findScroll(g.getChildAt(i)); if (s != null) return s; } }
        return null;
    }

    // ---- pushed full-screen pages ----
    public View page(String title, View body, View action) {
        // Making the page clickable means it takes every tap itself, so no tap reaches the page or
        // tab underneath.
        LinearLayout v = U.col(); v.setBackgroundColor(U.BG); v.setClickable(true);
        LinearLayout bar = U.row(); bar.setPadding(U.dp(6), U.dp(6), U.dp(12), U.dp(6));
        bar.setBackgroundColor(U.BG);
        FrameLayout backBtn = new FrameLayout(this); backBtn.setBackground(U.ripple(U.round(U.SURF, 99, U.LINE), 99));
        backBtn.addView(U.ico("i-back", 20, U.TEXT), new FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
        U.tap(backBtn, new View.OnClickListener() { @Override public void onClick(View x) { goBack(); } });
        LinearLayout.LayoutParams lp = U.lp(U.dp(42), U.dp(42)); lp.leftMargin = U.dp(8); lp.rightMargin = U.dp(12);
        bar.addView(backBtn, lp);
        bar.addView(U.one(U.h(title, 18)), U.wt(1));
        if (action != null) bar.addView(action);
        v.addView(bar, new LinearLayout.LayoutParams(-1, U.dp(58)));
        // A body that is already a ScrollView, or is tagged "fill", handles its own scrolling and
        // fills the space under the bar; any other body is wrapped in a scroll view.
        if (body instanceof ScrollView || (body.getTag() != null && "fill".equals(body.getTag())))
            v.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        else v.addView(scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        return v;
    }
    public ScrollView scroll(View child) {
        ScrollView s = new ScrollView(this); s.setVerticalScrollBarEnabled(false); s.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS); s.setFillViewport(true);
        // A view can have only one parent, so the child is detached from its current one first;
        // otherwise addView would throw.
        if (child.getParent() != null) ((ViewGroup) child.getParent()).removeView(child);
        s.addView(child, new FrameLayout.LayoutParams(-1, -2));
        return s;
    }
    public void push(String title, View body) { push(page(title, body, null)); }
    boolean instant; // add pages at once, without the slide animation or the double-push guard
    public void push(final View page) {
        if (instant) {
            root.addView(page, new FrameLayout.LayoutParams(-1, -1));
            page.setElevation(U.dp(8));
            // With an empty stack, the layer beneath is the stage's parent: the shell that holds
            // the tabs and the nav bar, which move aside together.
            View bottom = stack.isEmpty()
                    ? ((View) stage.getParent())
                    : stack.get(stack.size() - 1);
            stack.add(page);
            // The layer beneath is shifted 90dp left and dimmed without animation; pop later
            // animates it back to offset 0 and full alpha.
            bottom.setTranslationX(-U.dp(90));
            bottom.setAlpha(0.6f);
            return;
        }
        // De-dupe: if a quick double-tap tries to push while a page is already
        // animating in on top of a real stack, ignore that second one.
        long now = SystemClock.uptimeMillis();
        // The guard needs a non-empty stack, so the first page pushed from a tab always goes
        // through; a later push within 350 ms of the previous one is dropped.
        if (now - lastPush < 350 && !stack.isEmpty()) return;
        lastPush = now;
        hideKeyboard();
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));
        page.setElevation(U.dp(8));
        final View bottom = stack.isEmpty()
                ? (stage.getParent() instanceof View ? (View) stage.getParent() : stage)
                : stack.get(stack.size() - 1);
        stack.add(page);
        // The new page slides in from the right while the one beneath moves left and fades.
        page.setTranslationX(root.getWidth() > 0 ? root.getWidth() : U.dp(400));
        page.animate().setStartDelay(0).setInterpolator(U.AD)
                .translationX(0).withLayer().setDuration(340).setInterpolator(new DecelerateInterpolator(2.2f)).start();
        // The layer beneath moves 22% of the root width to the left, for example -237.6 px on a
        // root 1080 px wide.
        bottom.animate().setStartDelay(0).setInterpolator(U.AD)
                .translationX(-root.getWidth() * 0.22f).alpha(0.6f).withLayer().setDuration(340).setInterpolator(new DecelerateInterpolator(2.2f)).start();
    }
    // True if the view belongs to the page on top, or to the tab area when no page is pushed.
    // Walks up the parent chain, so controls nested inside a page count too.
    public boolean onTop(View w) {
        // Example: a button inside the top page reaches that page and returns true; a button in a
        // page lower in the stack reaches a child of root first and returns false; a detached view
        // runs out of parents and counts only when no page is pushed.
        View top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        while (w != null) {
            if (w == top) return true;
            if (w.getParent() == root) return top == null && !sheetsOpen();
            w = (w.getParent() instanceof View) ? (View) w.getParent() : null;
        }
        return top == null;
    }
    public boolean sheetsOpen() { return false; }

    // time of the last animated push, used to ignore a quick second push
    long lastPush = 0;
    public void pop() {
        if (stack.isEmpty()) return;          // nothing on top of the tab — ignore a double pop
        hideKeyboard();
        final View page = stack.remove(stack.size() - 1);   // claim it now so a 2nd pop can't grab it
        // The layer beneath is the previous page, or the shell when the stack is now empty, and it
        // is animated back from its pushed-aside offset and dimming.
        View below = stack.isEmpty() ? (View) stage.getParent() : stack.get(stack.size() - 1);
        page.animate().setStartDelay(0).setInterpolator(U.AD)
                .translationX(root.getWidth()).withLayer().setDuration(280).setInterpolator(new DecelerateInterpolator(1.6f)).withEndAction(new Runnable() {
                    // The page stays in root until its slide ends, but it leaves stack at once, so
                    // goBack and onTop already treat the page below as the top.
                    @Override public void run() { root.removeView(page); }
                }).start();
        below.animate().setStartDelay(0).setInterpolator(U.AD)
                .translationX(0).alpha(1f).withLayer().setDuration(280).setInterpolator(new DecelerateInterpolator(1.6f)).start();
    }
    // Close every pushed page and every sheet, and reset the layer beneath them.
    public void closeAllPages() {
        // Pages and sheets are removed without animation. The shell's running animation is
        // cancelled before its offset and alpha are reset, because an animation still running
        // would keep overwriting them.
        while (!stack.isEmpty()) { View p = stack.remove(stack.size() - 1); root.removeView(p); }
        View sp = (View) stage.getParent();
        sp.animate().cancel(); sp.setTranslationX(0); sp.setAlpha(1f);
        while (!sheets.isEmpty()) { View s = sheets.remove(sheets.size() - 1); root.removeView(s); }
    }

    @Override public void onBackPressed() { goBack(); }

    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is reported to Adm before normal dispatch, including touches that a child
        // later consumes.
        Adm.touch();
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Each step that handles Back stops there, so only the top-most layer reacts: admin lock,
     * onboarding, update screens, sheets and dialogs, the AI drawer, going up a folder on the
     * files page, pushed pages, then a return to Home. Only on Home with nothing open does the app
     * leave.
     */
    public void goBack() {
        if (Adm.locked) return;
        if (introBack != null) { introBack.run(); return; } // the onboarding tour is on screen
        if (upd != null && upd.back()) return; // the update screens handle it while they're up
        if (!sheets.isEmpty()) { closeSheet(); return; }
        if (ai != null && stack.isEmpty() && tab == TAB_AI && ai.closeDrawer()) return;
        // on the files page, Back goes up a folder first
        if (!stack.isEmpty() && files != null && files.page != null
                && stack.get(stack.size() - 1) == files.page && files.up()) return;
        if (!stack.isEmpty()) { pop(); return; }
        if (tab != TAB_HOME) { showTab(TAB_HOME); return; }
        // On API 33+ the task moves to the background instead of finishing, so the activity and
        // its state are kept.
        if (Build.VERSION.SDK_INT >= 33) moveTaskToBack(true);
        else super.onBackPressed();
    }

    // ---- bottom sheets & dialogs ----
    public void sheet(String title, View body) {
        // A sheet is an overlay that holds a dimming scrim and a bottom panel; it is added both to
        // root and to sheets, so that goBack and closeSheet can find it.
        final FrameLayout ov = new FrameLayout(this);
        ov.setElevation(U.dp(20));
        View scrim = new View(this); scrim.setBackgroundColor(0x88000000);
        // Tapping outside the panel closes the top sheet.
        scrim.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { closeSheet(); } });
        ov.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panel = U.col();
        GradientDrawable pd = new GradientDrawable(); pd.setColor(U.SURF);
        // The radii run top-left, top-right, bottom-right, bottom-left, as x,y pairs, so only the
        // top corners are rounded.
        float r = U.dp(26); pd.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        panel.setBackground(pd);
        panel.setPadding(U.dp(20), U.dp(10), U.dp(20), U.dp(22));
        // The panel is clickable so that taps inside it are consumed and never reach the scrim,
        // which would close the sheet.
        panel.setClickable(true);
        View grab = new View(this); grab.setBackground(U.round(U.LINE, 99));
        LinearLayout.LayoutParams gl = U.lp(U.dp(42), U.dp(5));
        gl.gravity = Gravity.CENTER_HORIZONTAL; gl.bottomMargin = U.dp(14);
        panel.addView(grab, gl);
        if (title != null) { TextView t = U.h(title, 19); t.setPadding(0,0,0,U.dp(12)); panel.addView(t); }
        ScrollView sv = new ScrollView(this); sv.setVerticalScrollBarEnabled(false);
        sv.addView(body); panel.addView(sv);
        ov.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        root.addView(ov, new FrameLayout.LayoutParams(-1, -1));
        sheets.add(ov);
        // scrim eases in, the panel slides up and settles
        scrim.setAlpha(0f); scrim.animate().setStartDelay(0).setInterpolator(U.AD).alpha(1f).setDuration(250).start();
        panel.setTranslationY(U.dp(500));
        panel.animate().setStartDelay(0).setInterpolator(U.AD).translationY(0).setDuration(380).setInterpolator(new DecelerateInterpolator(2.5f)).start();
        // closeSheet reads the panel back from this tag and fades child 0, so the scrim must stay
        // the first child.
        ov.setTag(panel);
    }
    public void closeSheet() {
        // With no sheet open this does nothing, so an extra Back or scrim tap has no effect.
        if (sheets.isEmpty()) return; hideKeyboard();
        // The overlay leaves the list at once but leaves root only when its slide ends, so a quick
        // second close acts on the next sheet down.
        final View ov = sheets.remove(sheets.size() - 1);
        View panel = (View) ov.getTag();
        ((ViewGroup) ov).getChildAt(0).animate().setStartDelay(0).setInterpolator(U.AD).alpha(0f).setDuration(220).start();
        panel.animate().setStartDelay(0).setInterpolator(U.AD).translationY(panel.getHeight())
                .setDuration(240).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() { @Override public void run() { root.removeView(ov); } }).start();
    }
    public void dialog(String emoji, int color, String title, String msg, String ok, final Runnable onOk, String cancel) {
        dialog(emoji, color, title, msg, ok, onOk, cancel, null);
    }
    // onCancel runs when the user taps the cancel text.
    public void dialog(String emoji, int color, String title, String msg, String ok, final Runnable onOk, String cancel, final Runnable onCancel) {
        // Dialogs use the sheets list and the same overlay layout, so Back closes them through
        // closeSheet, which fades child 0 (the scrim) and slides the tagged card down by its own
        // height.
        final FrameLayout ov = new FrameLayout(this);
        ov.setElevation(U.dp(24));
        View scrim = new View(this); scrim.setBackgroundColor(0x99000000);
        // The scrim has no click listener, so tapping outside the card does not dismiss a dialog;
        // only its buttons and Back do.
        ov.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        final LinearLayout box = U.card();
        box.setBackground(U.round(U.SURF, 26)); box.setPadding(U.dp(22), U.dp(24), U.dp(22), U.dp(18));
        box.setClickable(true);
        LinearLayout.LayoutParams ml = U.lp(U.dp(56), U.dp(56));
        ml.gravity = Gravity.CENTER_HORIZONTAL; ml.bottomMargin = U.dp(12);
        box.addView(U.badge(emoji, color, 56), ml);
        TextView tt = U.h(title, 19); tt.setGravity(Gravity.CENTER); box.addView(tt, U.lpw());
        TextView body = U.p(msg); body.setGravity(Gravity.CENTER); body.setPadding(0,U.dp(8),0,U.dp(18));
        box.addView(body, U.lpw());
        // When the fade ends, close unmounts the overlay and drops it from sheets; if closeSheet
        // has already removed it, both removals find nothing left to do.
        final Runnable close = new Runnable() { @Override public void run() {
            // shrink+fade the card, then fade the scrim and unmount
            box.animate().setStartDelay(0).setInterpolator(U.AD).scaleX(0.9f).scaleY(0.9f).alpha(0f).setDuration(180).start();
            ov.animate().setStartDelay(0).setInterpolator(U.AD).alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override public void run() { root.removeView(ov); sheets.remove(ov); } }).start();
        } };
        // The dialog starts closing before onOk runs, so onOk can open another dialog or page on
        // top of it.
        box.addView(U.primary(ok, null, new View.OnClickListener() { @Override public void onClick(View v) { close.run(); if (onOk != null) onOk.run(); } }), U.lpw());
        if (cancel != null) { TextView cx = U.tv(cancel, 14f, U.MUTED, 700); cx.setGravity(Gravity.CENTER);
            cx.setPadding(0, U.dp(14), 0, U.dp(4));
            cx.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { close.run(); if (onCancel != null) onCancel.run(); } });
            box.addView(cx, U.lpw()); }
        // The card is at most 360dp wide and leaves 24dp free on each side: if U.dp(1) is 3 px on
        // a 1080 px screen, min(1080, 1080 - 144) gives 936 px.
        int w = Math.min(U.dp(360), getResources().getDisplayMetrics().widthPixels - U.dp(48));
        ov.addView(box, new FrameLayout.LayoutParams(w, -2, Gravity.CENTER));
        ov.setTag(box); // closeSheet() animates this box
        root.addView(ov, new FrameLayout.LayoutParams(-1, -1));
        sheets.add(ov);
        // scrim eases in, card pops into place
        scrim.setAlpha(0f); scrim.animate().setStartDelay(0).setInterpolator(U.AD).alpha(1f).setDuration(220).start();
        U.pop(box);
    }
    public void toast(String s) {
        // Dark text on a light chip in dark mode, and the reverse in light mode.
        final TextView t = U.tv(s, 14f, U.dark ? U.c("#0b1020") : 0xFFFFFFFF, 700);
        t.setBackground(U.round(U.c(U.dark ? "#e9edf6" : "#0f172a"), 14));
        t.setPadding(U.dp(16), U.dp(12), U.dp(16), U.dp(12));
        // An elevation of 70dp draws the toast above the other children of root: pages (8dp),
        // sheets (20dp), dialogs (24dp) and the tour (40dp).
        t.setElevation(U.dp(70));
        t.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = U.dp(92); // clear the bottom nav
        root.addView(t, lp);
        t.setAlpha(0f); t.setTranslationY(U.dp(20));
        t.animate().setStartDelay(0).setInterpolator(U.AD).alpha(1f).translationY(0).setDuration(250).start();
        // Each toast removes itself after 2200 ms plus a 250 ms fade; toasts shown close together
        // overlap at the same spot instead of queueing.
        ui.postDelayed(new Runnable() { @Override public void run() {
            t.animate().setStartDelay(0).setInterpolator(U.AD).alpha(0f).translationY(U.dp(20))
                    .setDuration(250).withEndAction(new Runnable(){@Override public void run(){root.removeView(t);}}).start();
        } }, 2200);
    }

    // ---- helpers ----
    public void open(String url) {
        // Every link passes through Sec.safeLink first; a rejected link only shows a toast.
        if (!Sec.safeLink(url)) { toast("This link was blocked for your safety"); return; }
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            // BROWSABLE limits the target to activities that accept links opened from a browser.
            it.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(it);
        } catch (Exception e) { toast("Could not open"); }
    }
    public void wa(String msg) {
        // encode spaces as %20, not +
        String enc; try { enc = URLEncoder.encode(msg, "UTF-8").replace("+", "%20"); } catch (Exception e) { enc = Uri.encode(msg); }
        Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=" + D.s("wa") + "&text=" + enc);
        String[] pkgs = {"com.whatsapp", "com.whatsapp.w4b"};
        // Tries the regular app and then the business app; startActivity throws when a package is
        // missing, which moves on to the next one, and if neither works the web link goes through
        // open(), with the same link check.
        for (String p : pkgs) { try { Intent it = new Intent(Intent.ACTION_VIEW, uri); it.setPackage(p); startActivity(it); return; } catch (Exception e) {} }
        open("https://wa.me/" + D.s("wa") + "?text=" + enc);
    }
    /**
     * ACTION_DIAL only fills in the dialer, so no call permission is needed; if no dialer exists,
     * the number is shown as a toast.
     */
    public void call(String n) { try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + n))); } catch (Exception e) { toast(n);} }
    // open the maps link
    public void maps() { open(D.s("maps")); }
    @SuppressWarnings("deprecation")
    public void copy(final String s) {
        final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Nova Tech", s);
        try { // 1) mark the copy as sensitive so the system hides its preview
            PersistableBundle xb = new PersistableBundle();
            xb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(xb);
        } catch (Throwable ignored) {} // extras not supported -> the timed-clear below still covers us
        cm.setPrimaryClip(clip);
        toast(D.t("copied"));
        // 2) auto-clear later so the copied text doesn't linger in the system clipboard
        ui.postDelayed(new Runnable() { @Override public void run() {
            try {
                ClipData cur = cm.getPrimaryClip();
                // The clip is cleared only if the clipboard still holds exactly this text, so
                // anything the user has copied since is left alone; clearPrimaryClip is used from
                // API 28.
                if (cur != null && cur.getItemCount() > 0 && s.contentEquals(String.valueOf(cur.getItemAt(0).getText()))) {
                    if (Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip();
                    else cm.setPrimaryClip(ClipData.newPlainText("", "")); // older phones: overwrite with an empty clip
                }
            } catch (Exception ignored) {}
        } }, 120000); // 2 min before we wipe it
    }
    public void tamperWarning() {
        try {
            // Uses a system AlertDialog rather than the in-app dialog(); any failure to show it is
            // ignored.
            new AlertDialog.Builder(this)
                    .setTitle("Unofficial copy")
                    .setMessage("This copy of the Nova Tech app was not published by Nova Tech and may be unsafe. Please uninstall it and download the official app from nova-tech.example.")
                    .setPositiveButton("Get official app", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { open("https://nova-tech.example/get.html"); } })
                    .setNegativeButton("Close", null).show();
        } catch (Exception e) {}
    }
    public void share(String text) {
        Intent s = new Intent(Intent.ACTION_SEND); s.setType("text/plain"); s.putExtra(Intent.EXTRA_TEXT, text);
        try { startActivity(Intent.createChooser(s, "Share")); } catch (Exception e) {}
    }
    public void hideKeyboard() {
        View v = getCurrentFocus();
        // Acts only when some view has focus, and clears that focus as well.
        if (v != null) { InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(v.getWindowToken(), 0); v.clearFocus(); }
    }

    // Call sheet with the two phone numbers; tapping one opens the dialer
    public void callSheet() {
        LinearLayout col = U.col();
        // Each pair is a number and its caption, both read through D.s; tapping a card closes the
        // sheet before dialling.
        final String[][] nums = { {D.s("p1"), D.s("p1t")}, {D.s("p2"), D.s("p2t")} };
        for (final String[] n : nums) {
            LinearLayout r = U.tapCard(new View.OnClickListener() { @Override public void onClick(View v) { closeSheet(); call(n[0]); } });
            r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
            r.addView(U.badge("i-phone", U.OK, 44));
            LinearLayout txt = U.col(); txt.setPadding(U.dp(14),0,0,0);
            txt.addView(U.tv(n[1], 17f, U.TEXT, 800));
            txt.addView(U.tv(D.t("callNow"), 13f, U.MUTED, 500));
            r.addView(txt, U.wt(1));
            r.addView(U.ico("i-right", 18, U.FAINT));
            col.addView(r, U.m(U.lpw(), 0,0,0,10));
        }
        col.addView(U.waBtn(D.t("whatsapp"), new View.OnClickListener() { @Override public void onClick(View v) { closeSheet(); wa("Hi Nova Tech"); } }), U.lpw());
        sheet(D.t("call"), col);
    }

    // ---- crash log: when the app dies with an error, write a short report, then offer to
    // share it on the next open (nothing is sent until the user taps) ----
    /** The handler installCrashLog set and the one it wraps, so a recreated activity replaces it rather than wrapping it again. */
    static Thread.UncaughtExceptionHandler crashOurs, crashPrev;
    public void installCrashLog() {
        Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler prev = cur != null && cur == crashOurs ? crashPrev : cur;
        crashPrev = prev;
        // The handler keeps the application context, not this activity.
        final Context app = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(crashOurs = new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                logCrash(app, "crash", e);
                if (prev != null) prev.uncaughtException(t, e); // still die normally
            }
        });
    }
    /**
     * Appends one report per crash to crash.txt: a header line with the app version and code, the
     * Android release, the device, the time and where, followed by the stack trace. Write errors
     * are swallowed, since this runs while the app is dying.
     */
    public static void logCrash(Context c, String where, Throwable e) {
        try {
            StringWriter sw = new StringWriter(); e.printStackTrace(new PrintWriter(sw));
            String rep = "Nova Tech " + D.VERSION + " (" + D.CODE + ") | Android "
                    + Build.VERSION.RELEASE + " | " + Build.MANUFACTURER + " " + Build.MODEL
                    + " | " + new Date() + " | " + where + "\n" + sw + "\n";
            FileOutputStream fo = new FileOutputStream(new File(c.getFilesDir(), "crash.txt"), true);
            fo.write(rep.getBytes("UTF-8")); fo.close();
        } catch (Throwable ignored) {}
    }
    public void offerCrashReport() { // on the launch after a crash, offer to share the saved report
        try {
            final File f = new File(getFilesDir(), "crash.txt");
            // A missing or empty file means there is nothing to offer.
            if (!f.exists() || f.length() == 0) return;
            // At most the first 6000 bytes are read, in a single read call, so a long log is cut
            // short in what gets shared.
            byte[] b = new byte[(int) Math.min(f.length(), 6000)];
            FileInputStream is = new FileInputStream(f); int n = is.read(b); is.close();
            final String rep = new String(b, 0, Math.max(n, 0), "UTF-8");
            dialog("i-spark", U.BRAND, "Something went wrong last time", "The app saved a short error report. Send it to Nova Tech so we can fix it?", "Send report",
                new Runnable() { @Override public void run() { f.delete(); share("Nova Tech app error report:\n" + rep); } }, "No thanks");
            // The file is renamed right after the dialog is shown, so the next launch finds no
            // crash.txt, whatever the user picks.
            f.renameTo(new File(getFilesDir(), "crash-old.txt")); // don't re-offer it every launch
        } catch (Throwable ignored) {}
    }

    // Drop the cached Home tab while it isn't shown, so the next visit builds it fresh.
    public void festChanged() { try { if (tab != TAB_HOME && tabs[TAB_HOME] != null) { stage.removeView(tabs[TAB_HOME]); tabs[TAB_HOME] = null; } } catch (Exception e) {} }

    // ---- update check + popup (compare versionCode) ----
    public void checkUpdate(final boolean manual) {
        // All network work runs on a new thread; the result is handed back to the UI thread
        // through ui.
        new Thread(new Runnable() { @Override public void run() {
            // the version feed first (t changes every minute to skip caches), then the fallback feeds
            JSONObject j = getJson(MIRROR + "?v=" + D.VERSION + "&t=" + (System.currentTimeMillis() / 60000L), false);
            // The first feed is fetched without the security-wall retry; the other two allow the
            // retry only for a manual check, so a background check never waits on Gate.pass.
            if (j == null || j.optJSONObject("android") == null)
                j = getJson(D.s("upd") + "?platform=android&v=" + D.VERSION, manual);
            // A non-null reply from the second feed is used even without an "android" entry;
            // onUpdateInfo then finds no update in it.
            final JSONObject fj = j == null ? getJson(D.s("updJson"), manual) : j;
            ui.post(new Runnable() { @Override public void run() { onUpdateInfo(fj, manual); } });
        } }).start();
    }
    /**
     * Shorthand that allows the wall retry.
     */
    public static JSONObject getJson(String url) { return getJson(url, true); }
    /** GET a JSON object from a URL. If an HTML security wall comes back instead, it is retried
     *  after Gate.pass() when allowWall is set (up to 3 tries); any failure returns null. */
    public static JSONObject getJson(String url, boolean allowWall) {
        try {
            // Each pass opens a fresh connection. A wall answer loops again only when allowWall is
            // set and Gate.pass succeeds, and three wall answers in a row end the loop and return
            // null.
            for (int attempt = 0; attempt < 3; attempt++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(10000);
                c.setRequestProperty("User-Agent", "NovaTechApp/" + D.VERSION + " Android");
                c.setRequestProperty("Cache-Control", "no-cache"); // never serve a stale cached version check
                Gate.prep(c);
                int sc = c.getResponseCode();
                // our feed is JSON, so an HTML response means we were stopped at a security check
                if (sc == 200 && (Gate.wall(c, false) || isHtml(c))) {
                    c.disconnect();
                    if (!allowWall || !Gate.pass()) return null;
                    continue;
                }
                // Any status other than 200 returns null.
                if (sc != 200) { c.disconnect(); return null; }
                StringBuilder sb = new StringBuilder(); String ln;
                try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                    while ((ln = br.readLine()) != null) sb.append(ln);
                } finally { c.disconnect(); }
                // A body that is not a JSON object throws here and becomes null below.
                return new JSONObject(sb.toString());
            }
        } catch (Exception e) {}
        return null;
    }
    public static boolean isHtml(HttpURLConnection c) {
        // The prefix test ignores case, so "text/html; charset=utf-8" counts as HTML; a missing
        // content type does not.
        String type = c.getContentType();
        return type != null && type.toLowerCase(Locale.US).startsWith("text/html");
    }

    /** Receives status lines from the update check. */
    public interface UpdStatus { void on(String line, boolean live); }
    /**
     * When set, each update check reports one status line to it; the boolean is false only when
     * the feed could not be read.
     */
    UpdStatus updStatus;

    // Runs on the UI thread with the parsed version feed (or null if it could not be read).
    public void onUpdateInfo(JSONObject fj, boolean manual) {
        if (fj == null) {
            // With a network present, a null feed is reported as the security check still running;
            // without one, as no connection.
            if (manual) toast(U.online() ? "The website's security check is running. Please try again in a minute." : D.t("noNet"));
            if (updStatus != null) updStatus.on(U.online()
                    ? "The website's security check is running - please try again in a minute."
                    : "Could not check. Please connect to the internet and try again.", false);
            return;
        }
        // The time of the last successful read is stored as day, short month, year and 12-hour
        // time in the US locale.
        String dateStr = new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US).format(new Date());
        D.P.edit().putString("lastCheck", dateStr).apply();

        // the new feed puts the android entry under "android"; the old one had the code at top level
        JSONObject aj = fj.optJSONObject("android");
        // Example: {"android":{"code":57,"ver":"3.4"}} gives code 57 and ver "3.4";
        // {"code":57,"latest":"3.4"} also gives 57, but have stays false because aj is null, so
        // only a feed with an "android" object can offer an update.
        int code = (aj != null && aj.has("code")) ? aj.optInt("code", 0) : fj.optInt("code", 0);
        String ver = (aj != null) ? aj.optString("ver", fj.optString("latest")) : fj.optString("latest");
        boolean have = code > D.CODE && aj != null;
        if (have) {
            if (updStatus != null) updStatus.on("Version " + ver + " is available.", true);
            boolean newer = true;
            // auto-check (not manual): honour a skipped version for the rest of the day
            if (!manual) {
                // Whole UTC days since the epoch: a skipUpd value of "3.4:20000" hides version 3.4
                // only while the day number is 20000. A manual check never looks at it.
                String key = ver + ":" + (System.currentTimeMillis() / 86400000L);
                if (D.P.getString("skipUpd", "").equals(key)) newer = false;
            }
            if (newer) upd.offer(fj, manual);
        } else {
            if (manual) toast("You have the latest version " + D.VERSION);
            if (updStatus != null) updStatus.on("You have the latest version (" + D.VERSION + ")." , true);
        }
    }

    public void onboarding() {
        // Each entry is an array read as [icon name, title, body, optional list of step lines];
        // with no entries the tour is marked as seen right away.
        final JSONArray arr = D.arr("onboarding");
        final int total = arr.length();
        if (total == 0) { D.P.edit().putBoolean(INTRO_KEY, true).apply(); return; }
        // Page colours cycle through these seven by index, so the eighth page reuses the first.
        final int[] cols = {U.BRAND, U.BLUE, 0xFF14B8A6, U.WA, 0xFF8B5CF6, 0xFFF59E0B, U.OK};
        // One-element arrays let the anonymous runnables below change the current page and the
        // slide direction.
        final int[] idx = {0};
        final int[] dir = {1};
        final FrameLayout ov = new FrameLayout(this);
        ov.setBackgroundColor(U.BG);
        ov.setClickable(true);
        // An elevation of 40dp keeps the tour above pages, sheets and dialogs.
        ov.setElevation(U.dp(40));

        final View glow = new View(this);
        ov.addView(glow, new FrameLayout.LayoutParams(-1, U.dp(420), Gravity.TOP));

        LinearLayout col = U.col();
        col.setPadding(U.dp(22), U.dp(18), U.dp(22), U.dp(18));
        LinearLayout top = U.row();
        final TextView step = U.tv("", 13f, U.MUTED, 700);
        top.addView(step, U.wt(1));
        TextView skip = U.tv("Skip", 14f, U.MUTED, 700);
        skip.setPadding(U.dp(12), U.dp(8), U.dp(4), U.dp(8));
        top.addView(skip);
        col.addView(top, U.lpw());

        FrameLayout bar = new FrameLayout(this); bar.setBackground(U.round(U.LINE, 99));
        // The pivot sits at the left edge, so scaling grows the bar from left to right; it starts
        // empty.
        final View fill = new View(this); fill.setPivotX(0f); fill.setScaleX(0f);
        bar.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        col.addView(bar, U.m(new LinearLayout.LayoutParams(-1, U.dp(6)), 0,6,0,0));

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setVerticalScrollBarEnabled(false);
        LinearLayout content = U.col(); content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(0, U.dp(14), 0, U.dp(10));

        final FrameLayout art = new FrameLayout(this);
        content.addView(art, new LinearLayout.LayoutParams(U.dp(190), U.dp(190)));

        final TextView title = U.h("", 25); title.setGravity(Gravity.CENTER); title.setPadding(0, U.dp(14), 0, U.dp(8));
        final TextView body = U.p(""); body.setGravity(Gravity.CENTER); body.setTextSize(15 * U.TS);
        content.addView(title, U.lpw());
        content.addView(body, U.lpw());

        final LinearLayout steps = U.card();
        steps.setPadding(U.dp(14), U.dp(12), U.dp(14), U.dp(12));
        content.addView(steps, U.m(U.lpw(), 0,18,0,0));

        sv.addView(content, new FrameLayout.LayoutParams(-1, -2));
        col.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        final LinearLayout dots = U.row(); dots.setGravity(Gravity.CENTER); dots.setPadding(0, U.dp(10), 0, U.dp(14));
        // One dot per page; show widens the dot of the current page.
        for (int i = 0; i < total; i++) { View d = new View(this); LinearLayout.LayoutParams dlp = U.lp(U.dp(8), U.dp(8)); dlp.setMargins(U.dp(4), 0, U.dp(4), 0); dots.addView(d, dlp); }
        col.addView(dots, U.lpw());

        LinearLayout btns = U.row();
        final LinearLayout back = U.ghost("Back", null, null);
        final LinearLayout next = U.primary("Next", null, null);
        btns.addView(back, U.m(new LinearLayout.LayoutParams(0, -2, 1), 0,0,10,0));
        btns.addView(next, new LinearLayout.LayoutParams(0, -2, 1.6f));
        col.addView(btns, U.lpw());

        ov.addView(col, new FrameLayout.LayoutParams(-1, -1));

        final Runnable done = new Runnable() { @Override public void run() {
            // The introBack check makes done run only once: Skip, the last Next and Back on page
            // one can all call it, and later calls return at once.
            if (introBack == null) return;
            introBack = null;
            // Both keys are written; INTRO_KEY is the one onCreate checks.
            D.P.edit().putBoolean(INTRO_KEY, true).putBoolean("intro", true).apply();
            ov.animate().setStartDelay(0).setInterpolator(U.AD).alpha(0f).translationY(-U.dp(40)).setDuration(350).withEndAction(new Runnable() { @Override public void run() { root.removeView(ov); } }).start();
        } };
        // Redraws everything for page idx[0]: step text, progress, glow, artwork, text, step rows,
        // dots and buttons.
        final Runnable show = new Runnable() { @Override public void run() {
            int i = idx[0]; int c = cols[i % cols.length];
            JSONArray it = arr.optJSONArray(i); if (it == null) it = new JSONArray();
            step.setText("Step " + (i + 1) + " of " + total);
            fill.setBackground(U.round(c, 99));
            fill.animate().cancel();
            // The bar scales to (i + 1) / total, so page 2 of 4 fills half of it.
            fill.animate().setStartDelay(0).scaleX((i + 1f) / total).setDuration(420).setInterpolator(new DecelerateInterpolator(2f)).start();
            glow.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ U.alpha(c, U.dark ? 0.22f : 0.14f), U.alpha(c, 0f)}));
            glow.setAlpha(0f); glow.animate().setStartDelay(0).alpha(1f).setDuration(500).start();

            art.removeAllViews();
            final Fx.Orbit orbit = new Fx.Orbit(MainActivity.this, it.optString(0, "i-spark"), c);
            art.addView(orbit, new FrameLayout.LayoutParams(-1, -1));
            TextView numBadge = U.tv(String.valueOf(i + 1), 17f, 0xFFFFFFFF, 800);
            numBadge.setGravity(Gravity.CENTER); numBadge.setBackground(U.round(c, 99, 0xFFFFFFFF)); numBadge.setElevation(U.dp(4));
            art.addView(numBadge, new FrameLayout.LayoutParams(U.dp(40), U.dp(40), Gravity.TOP | Gravity.END));
            U.pop(orbit);
            numBadge.setScaleX(0f); numBadge.setScaleY(0f);
            numBadge.animate().setStartDelay(260).scaleX(1f).scaleY(1f).setDuration(420).setInterpolator(new OvershootInterpolator(2.4f)).start();

            title.setText(it.optString(1)); body.setText(it.optString(2));
            View[] fx = {title, body, steps};
            // The title, body and steps card slide in from the side given by dir, 36dp away,
            // starting 60 ms apart.
            for (int v = 0; v < fx.length; v++) { View vv = fx[v]; vv.animate().cancel(); vv.setAlpha(0f); vv.setTranslationX(U.dp(36) * dir[0]);
                vv.animate().setStartDelay(60 + v * 60).alpha(1f).translationX(0).setDuration(380).setInterpolator(new DecelerateInterpolator(2f)).start(); }

            steps.removeAllViews();
            JSONArray sarr = it.optJSONArray(3);
            steps.setVisibility(sarr == null || sarr.length() == 0 ? View.GONE : View.VISIBLE);
            if (sarr != null) {
                TextView sh = U.tv("HOW IT WORKS", 12f, c, 800); sh.setLetterSpacing(0.06f); sh.setPadding(0,0,0,U.dp(4));
                steps.addView(sh, U.lpw());
                for (int s = 0; s < sarr.length(); s++) {
                    LinearLayout r = U.row(); r.setGravity(Gravity.TOP); r.setPadding(0, U.dp(7), 0, U.dp(7));
                    final TextView t = U.tv(String.valueOf(s + 1), 13f, c, 800); t.setGravity(Gravity.CENTER);
                    // pale numeral until this row has appeared
                    t.setBackground(U.round(U.alpha(c, 0.14f), 99));
                    r.addView(t, U.m(new LinearLayout.LayoutParams(U.dp(26), U.dp(26)), 0,0,12,0));
                    TextView line = U.tv(sarr.optString(s), 14.5f, U.TEXT, 500);
                    line.setLineSpacing(U.dp(2), 1f);
                    r.addView(line, U.wt(1));
                    steps.addView(r, U.lpw());
                    // rows start hidden and fade in one after another
                    r.setAlpha(0f); r.setTranslationY(U.dp(10));
                    // Rows start 320 ms after the page and then every 260 ms, so row s = 2 starts
                    // at 840 ms.
                    long t0 = 320 + s * 260; // wait for the card's own entrance, then cascade the rows
                    r.animate().setStartDelay(t0).alpha(1f).translationY(0).setDuration(360)
                        .setInterpolator(new DecelerateInterpolator(2f)).start();
                    // fill the number badge once its row has appeared
                    t.postDelayed(new Runnable() { @Override public void run() {
                        if (idx[0] != i) return; // the user moved to another step
                        // The badge fills 420 ms after its row starts, plus 120 ms per row: for s
                        // = 2 that is 840 + 420 + 240 = 1500 ms, after the 360 ms row fade has
                        // ended.
                        t.setBackground(U.round(c, 99));
                        t.setTextColor(0xFFFFFFFF);
                        t.setScaleX(0.7f); t.setScaleY(0.7f);
                        t.animate().setStartDelay(0).scaleX(1f).scaleY(1f).setDuration(320)
                            .setInterpolator(new OvershootInterpolator(2.6f)).start();
                    } }, t0 + 420 + s * 120);
                }
            }

            sv.scrollTo(0, 0);
            // The current dot is 24dp wide in the page colour; the others are 8dp wide in the line
            // colour.
            for (int i2 = 0; i2 < dots.getChildCount(); i2++) { View dv = dots.getChildAt(i2); dv.setBackground(U.round(i2 == i ? c : U.LINE, 99)); dv.getLayoutParams().width = U.dp(i2 == i ? 24 : 8); dv.requestLayout(); }
            // Back is dimmed on page one, where bwd does nothing.
            back.setAlpha(i == 0 ? 0.4f : 1f);
            // The label is taken as the last child of the button; on the last page it reads "Get
            // started", and tapping it runs done through fwd.
            TextView lab = (TextView) next.getChildAt(next.getChildCount() - 1);
            lab.setText(i == total - 1 ? "Get started" : "Next");
        } };
        final Runnable fwd = new Runnable() { @Override public void run() { if (idx[0] >= total - 1) { done.run(); return; } dir[0] = 1; idx[0]++; show.run(); } };
        final Runnable bwd = new Runnable() { @Override public void run() { if (idx[0] <= 0) return; dir[0] = -1; idx[0]--; show.run(); } };
        U.tap(back, new View.OnClickListener() { @Override public void onClick(View v2) { bwd.run(); } });
        U.tap(next, new View.OnClickListener() { @Override public void onClick(View v2) { fwd.run(); } });
        skip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v2) { done.run(); } });

        final GestureDetector gd = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                // A fling counts only when it moves more than 60dp sideways and its sideways
                // distance is more than 1.5 times the vertical; a left fling (dx < 0) goes forward
                // and a right one goes back.
                if (Math.abs(dx) <= U.dp(60) || Math.abs(dx) <= Math.abs(e2.getY() - e1.getY()) * 1.5f) return false;
                if (dx < 0) fwd.run(); else bwd.run();
                return true;
            }
        });
        // On the scroll view the detector only watches and returns false, so vertical scrolling
        // keeps working; on the overlay it consumes the gesture.
        sv.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v2, MotionEvent e) { gd.onTouchEvent(e); return false; } });
        ov.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v2, MotionEvent e) { return gd.onTouchEvent(e); } });

        // Back steps one page back through the guide; only the first page exits it.
        introBack = new Runnable() { @Override public void run() { if (idx[0] > 0) bwd.run(); else done.run(); } };
        ov.setAlpha(0f);
        root.addView(ov, new FrameLayout.LayoutParams(-1, -1));
        ov.animate().setStartDelay(0).alpha(1f).setDuration(300).start();
        // The first page is drawn at once, with dir 1.
        show.run();
    }
    Runnable introBack; // non-null only while the guide is on screen (read by goBack)

    /**
     * Drops every callback still queued on ui, including delayed toasts, popups and the update
     * check.
     */
    @Override public void onDestroy() { super.onDestroy(); ui.removeCallbacksAndMessages(null); }

    // Ask for the display's fastest refresh mode at the current resolution.
    // From Android 11 (API 30) the preferredRefreshRate attribute is set too.
    public void highRefresh() {
        try {
            // getDisplay on the activity exists only from API 30.
            Display d = Build.VERSION.SDK_INT >= 30 ? getDisplay() : getWindowManager().getDefaultDisplay();
            if (d == null) return;
            Display.Mode cur = d.getMode();
            Display.Mode[] modes = d.getSupportedModes();
            Display.Mode best = cur;
            // Keeps the current resolution and picks the highest rate that is at least 0.5 Hz
            // above the best so far: with modes of 60, 90 and 120 Hz it picks 120 Hz, while 60 Hz
            // against 59.94 Hz does not count as faster.
            for (Display.Mode m : modes)
                if (m.getPhysicalWidth() == cur.getPhysicalWidth() && m.getPhysicalHeight() == cur.getPhysicalHeight()
                        && m.getRefreshRate() > best.getRefreshRate() + 0.5f) best = m;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = best.getModeId();
            if (Build.VERSION.SDK_INT >= 30) lp.preferredRefreshRate = best.getRefreshRate();
            // Any error leaves the window attributes as they were.
            getWindow().setAttributes(lp);
        } catch (Throwable ignored) {}
    }
}
