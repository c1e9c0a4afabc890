package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stub.Recorder;

/** The CCTV tab's jobs, from its screens, against the recorder stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
//@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CctvTest {
    static final String PASS = "Cam#2024";
    Recorder rec;
    MainActivity a;

    @Before
    public void start() throws Exception {
        stub.Host.up();
        rec = new Recorder(8899, 10554, PASS).start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        open();
    }

    @After
    public void stop() { rec.stop(); }

    void open() {
        long t0 = System.currentTimeMillis();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("TIMING setup " + (System.currentTimeMillis() - t0));
        for (int i = 0; i < 8; i++) { idle(500); System.out.println("TIMING idle " + (System.currentTimeMillis() - t0)); }
        if (!views(v -> text(v).equals("Skip")).isEmpty()) tap("Skip");
        a.showTab(MainActivity.TAB_CCTV);
        idle(500);
        System.out.println("TIMING open " + (System.currentTimeMillis() - t0));
    }

    @Test
    public void addByFormTellsAWrongPassword() {
        tap("Add a DVR / NVR");
        tap("Username and password (automatic)");
        type("Password", "nope");
        type("IP address (optional)", "127.0.0.1");
        tap("Connect");
        waitFor("The username or password is wrong.");
        type("Password", PASS);
        tap("Connect");

        waitFor("Cameras 1–4 of 4");
        CamDev d = Cctv.load().get(0);
        assertEquals("hik 8899 10554 4 " + Recorder.SERIAL, d.brand + " " + d.http + " " + d.rtsp + " " + d.channels + " " + d.serial);
    }

    // ---- the user's hands ----

    static String text(View v) { return v instanceof TextView ? ((TextView) v).getText().toString() : ""; }

    List<View> views(Predicate<View> p) {
        List<View> out = new ArrayList<>();
        walk(a.getWindow().getDecorView(), p, out);
        return out;
    }

    static void walk(View v, Predicate<View> p, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), p, out);
    }

    /** Taps the topmost view showing this text (its clickable parent). */
    void tap(String label) {
        List<View> found = views(v -> text(v).equals(label));
        assertTrue("no " + label, !found.isEmpty());
        View v = found.get(found.size() - 1);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(600);
    }

    void type(String hint, String value) {
        List<View> found = views(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
        ((EditText) found.get(found.size() - 1)).setText(value);
    }

    /** Waits up to 20 s for a view whose text holds s, idling the main looper. */
    View waitFor(String s) {
        long t0 = System.currentTimeMillis();
        try { return waitFor0(s); } finally { System.out.println("TIMING waitFor " + s + " " + (System.currentTimeMillis() - t0)); }
    }
    View waitFor0(String s) {
        for (int i = 0; i < 200; i++) {
            List<View> found = views(v -> text(v).contains(s));
            if (!found.isEmpty()) return found.get(found.size() - 1);
            if (i < 0) System.out.println("TIMING " + i + " " + views(v -> text(v).contains("Video") || text(v).contains("…")).stream().map(CctvTest::text).collect(java.util.stream.Collectors.toList()));
            idle(100);
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        List<String> shown = new ArrayList<>();
        for (View v : views(v -> !text(v).isEmpty())) shown.add(text(v));
        throw new AssertionError("never shown: " + s + " in " + shown + " recorder: " + rec.log());
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }
}
