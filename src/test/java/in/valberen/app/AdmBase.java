package in.valberen.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the admin panel's tests share: the panel opened at its sign-in page, and the ways a user reaches into it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdmBase {
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before
    public void open() throws Exception {
        stub.Host.up();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        idle(4000);
        tap(a.getWindow().getDecorView(), "Skip"); // the first-run tour
        Adm.tok = null; // a session left by an earlier test in this sandbox
        Adm.locked = false;
        Adm.open();
        until(() -> has(top(), "Staff sign-in"));
    }

    /** Types into the sign-in page, plays the bot-check page's part through its bridge, then waits to be shown shows. */
    void signIn(String user, String pass, String shows) {
        edit(top(), "Username").setText(user);
        edit(top(), "Password").setText(pass);
        tap(top(), "Sign in");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView w = d.isShowing() ? find(d.getWindow().getDecorView(), WebView.class) : null;
            if (w == null) continue;
            assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("/admin/check"));
            ((Adm$2) shadowOf(w).getJavascriptInterface("AdmCheck")).turnstile("token-from-the-check-page");
        }
        idle(100);
        until(() -> has(top(), shows));
    }

    void menu(String entry) {
        until(() -> has(top(), "Open the menu") || has(top(), "Menu"));
        tap(top(), "Menu");
        tap(top(), entry);
    }

    View top() { return !a.sheets.isEmpty() ? a.sheets.get(a.sheets.size() - 1) : a.stack.get(a.stack.size() - 1); }

    /** The value beside a key on the page on top (Adm.kv rows). */
    String value(String key) {
        List<String> t = texts(top());
        return t.get(t.indexOf(key) + 1);
    }

    /** Clicks the first view under in that shows text and has (or sits in) a click listener. */
    static void tap(View in, String text) {
        List<TextView> hits = new ArrayList<>();
        all(in, TextView.class, hits);
        for (TextView v : hits) {
            if (!text.equals(v.getText().toString())) continue;
            for (View p = v; p != null; p = p.getParent() instanceof View && p != in ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) { p.performClick(); idle(400); return; }
        }
    }

    static EditText edit(View in, String hint) {
        List<EditText> out = new ArrayList<>();
        all(in, EditText.class, out);
        for (EditText e : out) if (hint.contentEquals(e.getHint())) return e;
        throw new AssertionError("no field " + hint);
    }

    static <T extends View> T find(View in, Class<T> type) {
        List<T> out = new ArrayList<>();
        all(in, type, out);
        return out.isEmpty() ? null : out.get(0);
    }

    static <T extends View> void all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
    }

    static List<String> texts(View in) {
        List<TextView> tv = new ArrayList<>();
        all(in, TextView.class, tv);
        List<String> out = new ArrayList<>();
        for (TextView t : tv) out.add(t.getText().toString());
        return out;
    }

    static boolean has(View in, String s) {
        for (String t : texts(in)) if (t.contains(s)) return true;
        return false;
    }

    /** "₹8,638.00 Dr" → 863800, with Cr negative. */
    static long money(String s) {
        return (s.endsWith(" Cr") ? -1 : 1) * Long.parseLong(s.replaceAll("[^0-9]", ""));
    }

    /** Idles the main looper until ok, for at most 15 s of real time (the app's calls run on other threads). */
    static void until(BooleanSupplier ok) {
        for (long end = System.nanoTime() + 15_000_000_000L; !ok.getAsBoolean() && System.nanoTime() < end; ) {
            idle(50);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(ok.getAsBoolean());
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }
}
