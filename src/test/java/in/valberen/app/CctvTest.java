package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import stub.Recorder;

/** The CCTV tab's jobs, from its screens, against the recorder stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CctvTest {
    static final String PASS = "Cam#2024";
    Recorder rec;
    ActivityController<MainActivity> activity;
    MainActivity a;
    ServiceController<CctvService> service;

    @Before
    public void start() throws Exception {
        stub.Host.up();
        rec = new Recorder(8899, 10554, PASS).start();
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        open();
    }

    @After
    public void stop() {
        if (service != null) service.destroy();
        activity.pause().stop().destroy();
        rec.stop();
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    void open() {
        if (activity != null) activity.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        a = activity.get();
        idle(4000);
        if (!views(v -> text(v).equals("Skip")).isEmpty()) tap("Skip");
        a.showTab(MainActivity.TAB_CCTV);
        idle(500);
    }

    /** A recorder saved earlier, as the form saves it. */
    CamDev saved() {
        CamDev d = new CamDev();
        d.name = "Garage"; d.brand = "hik"; d.host = "127.0.0.1"; d.http = 8899; d.rtsp = 10554; d.pass = PASS;
        Cctv.put(d);
        Cctv.render(a);
        idle(300);
        return d;
    }

    /** The system starts the service the app asked for. */
    void startService() {
        Intent i = shadowOf(app()).getNextStartedService();
        assertEquals(CctvService.class.getName(), i.getComponent().getClassName());
        service = Robolectric.buildService(CctvService.class, i).create().startCommand(0, 1);
    }

    boolean notified(String title) {
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return true;
        return false;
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

    @Test
    public void onvifGivesEachCameraItsStreams() throws Exception {
        CamDev d = new CamDev();
        d.host = "127.0.0.1"; d.http = 8899; d.pass = PASS;
        CamAuto.Result r = new CamAuto.Result();
        assertTrue(CamAuto.tryOnvif(d, r, Arrays.asList(8899), null));
        assertEquals("0 onvif 4 10554 HIKVISION " + Recorder.MODEL + " rtsp://127.0.0.1:10554/Streaming/Channels/402",
            r.code + " " + d.brand + " " + d.channels + " " + d.rtsp + " " + d.model + " " + d.onvif.get(3)[1]);
        d.pass = "nope";
        assertFalse(CamAuto.tryOnvif(d, r, Arrays.asList(8899), null));
        assertEquals(1, r.code);
        // a recorder that speaks only ONVIF (on 2020), beside a port that takes connections and says nothing
        rec.stop();
        rec = new Recorder(2020, 20554, PASS).start();
        try (ServerSocket mute = new ServerSocket(8081, 5, InetAddress.getByName("127.0.0.1"))) {
            r = CamAuto.one("127.0.0.1", "admin", "nope", null);
        }
        assertEquals("1 The username or password is wrong.", r.code + " " + r.msg);
    }

    @Test
    public void aStreamWithNoChannelInItsPathIsOneCamera() {
        CamDev d = new CamDev();
        d.brand = "custom"; d.host = "127.0.0.1"; d.pass = PASS;
        d.custom = "rtsp://127.0.0.1:10554/Streaming/Channels/101";
        CamAuto.Result r = new CamAuto.Result();
        CamAuto.finish(d, r, null, null, false);
        assertEquals("0 1", r.code + " " + d.channels);
    }

    /** This phone's Wi-Fi is the loopback, where the recorder is. */
    static void onWifi() throws Exception {
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(w);
    }

    @Test
    public void addByAutoFindOnThisWifi() throws Exception {
        onWifi();
        tap("Add a DVR / NVR");
        tap("Username and password (automatic)");
        type("Password", PASS);
        tap("Connect");
        waitFor("Cameras 1–4 of 4");
        assertTrue(rec.log().contains("WS-DISCOVERY probe"));
        assertEquals("127.0.0.1 hik", Cctv.load().get(0).host + " " + Cctv.load().get(0).brand);
    }

    @Test
    public void cloudIdCodeFindsTheRecorderOnThisWifi() throws Exception {
        onWifi();
        Cctv.onQr(a, "SHREECAM:s=D12345678;u=admin;p=Cam%232024");
        tap("Continue");
        waitFor("1 device found");
        tap(Recorder.MODEL + " · 127.0.0.1");
        waitFor("Cameras 1–4 of 4");
        assertEquals(Recorder.SERIAL, Cctv.load().get(0).serial);
    }

    @Test
    public void addBySetupQrPhotoIsKeptAfterRestart() throws Exception {
        File png = new File(app().getCacheDir(), "qr.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            CamScan.qr("SHREECAM:h=127.0.0.1;r=10554;w=8899;b=hik;u=admin;c=4;p=Cam%232024;n=Garage", 720).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        tap("Add a DVR / NVR");
        tap("QR from a photo or screenshot");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor("Cameras 1–4 of 4");
        open();
        waitFor("Garage");
        waitFor("Hikvision · 4 cameras");
    }

    @Test
    public void editedLoginIsKeptOnlyWhenItsCheckPasses() {
        saved();
        views(v -> "Settings".equals(v.getContentDescription())).get(0).performClick();
        idle(600);
        type("Password", "nope");
        tap("Advanced settings  ›");
        tap("Check these settings and save");
        waitFor("Nothing was saved.");
        a.goBack();
        idle(600);
        tap("☐  Motion alerts on this phone");
        assertEquals(PASS, Cctv.load().get(0).pass);
    }

    @Test
    public void settingsFromLiveViewAwayShowTheHomeAddress() {
        CamDev d = saved();
        d.host = "127.0.0.2"; d.remote = "127.0.0.1";  // home does not answer, so live view uses the away address
        Cctv.put(d);
        Cctv.render(a);
        tap("Live");
        waitFor("Cameras 1–4 of 4");
        tap("Settings");
        assertEquals("127.0.0.2", text(views(v -> v instanceof EditText && "IP address (optional)".equals(String.valueOf(((EditText) v).getHint()))).get(0)));
    }

    @Test
    public void liveViewFallsBackToPhotoModeSnapshots() {
        saved();
        tap("Live");
        waitFor("Video stopped");
        tap("Photo mode");
        Cctv.Tile t = (Cctv.Tile) views(v -> v instanceof Cctv.Tile && ((Cctv.Tile) v).photoMode).get(0);
        until("a snapshot", () -> t.photo.getDrawable() != null);
        assertTrue(rec.log().contains("SNAPSHOT " + t.ch));
    }

    @Test
    public void playbackOfAPastTimeSavesAClip() {
        saved();
        tap("Playback");
        waitFor("Camera 1 · from");
        tap("Save a video clip");
        tap("Save clip");
        startService();
        until("the clip", () -> notified("Video saved · Garage · Camera 1"));
        assertTrue(rec.log().stream().anyMatch(l -> l.startsWith("PLAY rtsp://127.0.0.1:10554/Streaming/tracks/101?starttime=")));
        a.closeAllPages();
        tap("Saved videos");
        waitFor("CCTV-Garage-CH1-");
    }

    @Test
    public void fullScreenRecordButtonStopsItsOwnRecording() {
        CamDev d = saved();
        Cctv.full(a, d, 1);
        idle(300);
        tap("● REC");
        waitFor("■ 0:0");
        startService();
        waitFor("■ 0:01");
        tap("■ 0:01");
        until("the video", () -> notified("Video saved · Garage · Camera 1"));
        assertTrue(CctvService.pending.isEmpty() && CctvService.jobs().isEmpty());
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void motionAlertIsNotifiedListedAndWatchedAgainAfterBoot() {
        CamDev d = saved();
        tap("☐  Motion alerts on this phone");
        startService();
        until("the alert stream", () -> "on".equals(CctvService.watchState.get(d.id)));
        rec.motion(2);
        until("the notification", () -> notified("Motion · Garage · Camera 2"));
        tap("Motion alerts");
        waitFor("Garage · Camera 2");
        service.destroy();
        service = null;
        shadowOf(app()).clearStartedServices();
        new CctvBoot().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CctvService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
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

    void waitFor(String s) { until(s, () -> !views(v -> text(v).contains(s)).isEmpty()); }

    /** Waits up to 20 s, idling the main looper, for what the app does on its threads. */
    void until(String what, BooleanSupplier ok) {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            idle(100);
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        if (ok.getAsBoolean()) return;
        List<String> shown = new ArrayList<>();
        for (View v : views(v -> !text(v).isEmpty())) shown.add(text(v));
        throw new AssertionError("never came: " + what + "; shown " + shown + "; recorder saw " + rec.log());
    }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }
}
