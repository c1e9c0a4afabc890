/*
 * Runs a foreground service that owns two kinds of background work: recording jobs queued by
 * record() and started on their own threads in onStartCommand, and one motion watcher per device
 * created by refreshWatch. All state lives in static fields (pending, jobs, watch, watchState, me,
 * ui), so static callers and the running instance share the same lists. Recorders report back
 * through cb(). tick refreshes the ongoing notification and the screen, while done publishes the
 * file to the shared Movies collection, posts a result notification and calls checkIdle, which
 * stops the service once nothing is saving, queued or watched. Motion events raise a high-priority
 * notification and are kept as a capped JSON history.
 */
package in.valberen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Keeps two things alive: video saving and motion watching.
public class CctvService extends Service {

    /**
     * Notification channel ids; channels() registers each with its own importance, and builder()
     * targets one of them per notification.
     */
    static final String CH_REC = "cctv_rec", CH_MOTION = "cctv_motion", CH_WATCH = "cctv_watch";
    /**
     * Key under which the motion history is stored as a JSON array string.
     */
    static final String EV_KEY = "cctv_events";
    /**
     * One id shared by startForeground and update(), so update() replaces the ongoing notification
     * in place instead of adding a second one.
     */
    static final int N_FG = 7101;
    /**
     * Main-thread handler; every ui call in this class is posted through it, so the listener only
     * ever runs on the main thread.
     */
    static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Running recordings, guarded by synchronizing on the list itself; jobs() hands out copies so
     * callers can iterate without holding the lock.
     */
    static final List<CamRec> jobs = new ArrayList<CamRec>();
    /**
     * Active watchers keyed by device id; each removal here is paired with a stop() call on the
     * removed watcher.
     */
    static final Map<String, CamEvents> watch = new HashMap<String, CamEvents>();
    // Written by the watcher threads while the main thread removes entries.
    static final Map<String, String> watchState = new java.util.concurrent.ConcurrentHashMap<String, String>();
    /**
     * Jobs passed to record() but not yet started; onStartCommand drains it under the same lock.
     */
    static final List<CamRec> pending = new ArrayList<CamRec>();

    /**
     * Running instance, set in onCreate and cleared in onDestroy; static callbacks check it for
     * null before touching the notification.
     */
    static CctvService me;
    /**
     * Time of the previous motion notification, used to keep alerts less than 20 seconds apart
     * from sounding again.
     */
    static long lastNote;
    /**
     * Optional screen listener; calls are skipped while it is null.
     */
    static Ui ui;

    /**
     * jobs() means the job list or its progress changed; motion() reports one channel of a device
     * switching on or off.
     */
    public interface Ui { void jobs(); void motion(String devId, int ch, boolean on); }

    // ---- recording ----

    public static void record(Context c, CamRec job) {
        // The job only starts once onStartCommand drains pending, so the queue must be filled
        // before start() is called.
        synchronized (pending) { pending.add(job); }
        start(c);
    }

    public static void stopJob(int id) {
        // Only sets the flag; the job stays in the list until its done callback removes it.
        synchronized (jobs) { for (CamRec j : jobs) if (j.id == id) j.stop = true; }
    }

    public static List<CamRec> jobs() {
        synchronized (jobs) { return new ArrayList<CamRec>(jobs); }
    }

    public static boolean recording(String chanId) {
        // Compares the argument with each job's title, so this is true only when jobs carry that
        // exact string as their title.
        for (CamRec j : jobs()) if (j.title.equals(chanId)) return true;
        return false;
    }

    // ---- watching ----

    public static void syncWatch(Context c) {
        boolean any = false;
        for (CamDev d : Cctv.load())
            if (d.alerts && CamEvents.supported(d)) any = true;
        // Also restarts a running service when no device wants alerts any more, so refreshWatch
        // there can stop the watchers that are no longer wanted.
        if (any || me != null) start(c);
    }

    public static void start(Context c) {
        Intent i = new Intent(c, CctvService.class);
        try {
            // From API 26 a background start needs startForegroundService, which obliges the
            // service to call startForeground soon; fg() does this on every start command. Start
            // failures are swallowed.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable ignored) { }
    }

    @Override public void onCreate() {
        super.onCreate();
        me = this;
        // The service can be created without the app's screens, so D.init runs here whenever D.P
        // is still null; addEvent and events read D.P.
        if (D.P == null) D.init(getApplicationContext());
        // Channels must exist before fg() posts its first notification on API 26 and above.
        channels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "stop".equals(intent.getAction())) {
            // The notification's stop action carries no job extra, so the default of 0 flags every
            // running job.
            int job = intent.getIntExtra("job", 0);
            if (job > 0) stopJob(job); else for (CamRec j : jobs()) j.stop = true;
        }
        // Called on every start command and before any other work, to meet the foreground
        // requirement of startForegroundService.
        fg();

        List<CamRec> job;
        // Copying and clearing under one lock means a concurrent record() lands in either this
        // batch or the next, never in both and never in neither.
        synchronized (pending) { job = new ArrayList<CamRec>(pending); pending.clear(); }
        for (CamRec r : job) {
            synchronized (jobs) { jobs.add(r); }
            new Thread(r, "cctv-rec-" + r.id).start();
        }

        // Reconciles the watchers with the current device list each time the service is started.
        refreshWatch();
        UI.post(new Runnable() { public void run() { if (ui != null) ui.jobs(); } });
        checkIdle();
        // START_STICKY lets the system recreate the service after it is killed, in which case
        // intent can be null, as checked above.
        return START_STICKY;
    }

    public void fg() {
        Notification n = fgNote();
        // API 34 needs an explicit service type; if that call throws, the untyped call is tried
        // and a second failure is ignored.
        try {
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(N_FG, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(N_FG, n);
        } catch (Throwable t) {
            // Fall back to the plain call without a service type.
            try { startForeground(N_FG, n); } catch (Throwable ignored) { }
        }
    }

    public Notification fgNote() {
        // Text comes from the first job only. A single started job with durMs 65000 and maxMs
        // 600000 shows "1:05 of 10:00"; two jobs show the title "Saving 2 videos".
        List<CamRec> list = jobs();
        String title, text;
        if (!list.isEmpty()) {
            CamRec r = list.get(0);
            title = list.size() == 1 ? "Saving video · " + r.title : "Saving " + list.size() + " videos";
            text  = (r.started ? clock(r.durMs) : "Connecting…")
                  + (r.maxMs > 0 ? " of " + clock(r.maxMs) : "")
                  + (r.started && !r.hasAudio ? " · no sound on this camera" : "");
        } else {
            // Nothing is being saved; the service is only watching for motion now.
            int n = 0; for (String k : watch.keySet()) n++;
            // Counts only keys, so a watcher counts as soon as it is in the map, whatever its
            // state.
            title = "Motion alerts on";
            text  = n == 1 ? "Watching 1 recorder" : "Watching " + n + " recorders";
        }
        // CH_WATCH, the minimal-importance channel, is used when nothing is saving.
        Notification.Builder b = builder(this,
                list.isEmpty() ? CH_WATCH : CH_REC)
                .setContentTitle(title).setContentText(text)
                .setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(open(this, "cctv"));
        if (!list.isEmpty()) {
            Intent stop = new Intent(this, CctvService.class).setAction("stop");
            // Request code 1 with no job extra, so this action stops all jobs, not just the one
            // shown.
            PendingIntent p = PendingIntent.getService(this, 1, stop,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, "Stop and save", p).build());
        }
        return b.build();
    }

    public void update() {
        // Re-posting under N_FG refreshes the ongoing notification text; recorder ticks reach this
        // through cb().
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(N_FG, fgNote()); } catch (Throwable ignored) { }
    }

    public void checkIdle() {
        // Runs 400 ms later on the main thread. The service stops only when jobs, pending and
        // watch are all empty; otherwise the notification is refreshed so its text switches
        // between saving and watching.
        UI.postDelayed(new Runnable() { public void run() {
            boolean busy; synchronized (jobs) { busy = !jobs.isEmpty(); }
            boolean more; synchronized (pending) { more = !pending.isEmpty(); }
            if (!busy & !more & watch.isEmpty()) { stopForeground(true); stopSelf(); }
            else update();
        } }, 400);
    }

    @Override public void onDestroy() {
        me = null;
        // Recordings are not stopped here, only watchers; the map is cleared so a later instance's
        // refreshWatch starts every watcher afresh.
        for (CamEvents w : watch.values()) w.stop();
        watch.clear();
        super.onDestroy();
    }

    /**
     * Used only as a started service; binding returns no interface.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    // ---- recorder callbacks ----

    public static CamRec.Cb cb(final Context c) {
        // Both callbacks post their ui calls to the main thread, so they can be invoked from a
        // recorder thread.
        return new CamRec.Cb() {
            public void tick(CamRec r) {
                if (me != null) me.update();
                UI.post(new Runnable() { public void run() {
                    if (ui != null) ui.jobs();
                } });
            }
            public void done(CamRec r) {
                String name = r.out.getName();
                // Publishes only when the recorder reported no error; an error or a failed publish
                // leaves uri null, which notifyDone turns into a "not saved" notice.
                Uri uri = r.err == null ? publish(c, r.out, name) : null;
                // Removed before checkIdle is posted, so that check already sees the list without
                // this job.
                synchronized (jobs) { jobs.remove(r); }
                notifyDone(c, r, uri);
                UI.post(new Runnable() { public void run() {
                    if (ui != null) ui.jobs();
                    if (me != null) me.checkIdle();
                } });
            }
        };
    }

    public static void notifyDone(Context c, CamRec r, Uri uri) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            // Each job gets its own notification id (r.id + 7200) and view request code (r.id +
            // 100), so results for several jobs do not replace each other.
            Notification.Builder b = builder(c, CH_REC).setAutoCancel(true);
            if (uri != null) {
                Intent v = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "video/mp4")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                b.setContentTitle("Video saved · " + r.title)
                 .setContentText(clock(r.durMs) + (r.hasAudio ? " with sound" : "")
                         + " · Gallery › Movies › Acme Cam")
                 .setContentIntent(PendingIntent.getActivity(c, r.id + 100, v,
                         PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                b.setContentTitle("Video not saved · " + r.title)
                 .setContentText(r.err != null ? r.err : "Could not copy the video to the gallery.")
                 .setContentIntent(open(c, "cctv"));
            }
            nm.notify(r.id + 7200, b.build());
        } catch (Throwable ignored) { }
    }

    public static File tmpFile(Context c, String name) {
        // Prefers the app's external files folder and falls back to internal storage when
        // getExternalFilesDir returns null; either way files go in a "rec" subfolder.
        File d = new File(c.getExternalFilesDir(null) == null ? c.getFilesDir()
                : c.getExternalFilesDir(null), "rec");
        d.mkdirs();
        return new File(d, name);
    }

    // CCTV-Garage-CH1-20260513-231305.mp4
    public static String fileName(String title, int channel, java.util.Date at) {
        // For a title of "Front Door!", the first replace gives "Front-Door-", the second strips
        // the edge dashes to "Front-Door"; a title of only symbols ends empty and becomes "cam".
        String t = title == null || title.isEmpty() ? "CCTV" : title;
        t = t.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "");
        if (t.isEmpty()) t = "cam";
        return "CCTV-" + t + "-CH" + channel + "-"
                + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US).format(at)
                + ".mp4";
    }

    public static Uri publish(Context c, File src, String name) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = c.getContentResolver();
                ContentValues v = new ContentValues();
                v.put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, name);
                v.put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                v.put(android.provider.MediaStore.Video.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_MOVIES + "/Acme Cam");
                // IS_PENDING hides the new entry from other apps until it is cleared after the
                // copy succeeds.
                v.put(android.provider.MediaStore.Video.Media.IS_PENDING, 1);
                Uri u = cr.insert(android.provider.MediaStore.Video.Media
                        .getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
                if (u == null) return null;
                // Copies in 64 KiB chunks from the temp file into the MediaStore entry.
                try (OutputStream o = cr.openOutputStream(u); InputStream in = new FileInputStream(src)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) o.write(b, 0, n);
                } catch (Exception e) {
                    // the half-written entry is removed rather than left pending and hidden
                    cr.delete(u, null, null);
                    return null;
                }
                v.clear();
                v.put(android.provider.MediaStore.Video.Media.IS_PENDING, 0);
                cr.update(u, v, null, null);
                // The temp file is deleted only after the entry is marked complete, so a failure
                // earlier keeps the recording on disk.
                src.delete();
                return u;
            }
            File d = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "Acme Cam");
            d.mkdirs();
            File dst = new File(d, name);
            // Before API 29 the file goes straight into the public Movies subfolder; a rename is
            // tried first and a byte copy is used when it fails.
            if (!src.renameTo(dst)) {
                try (InputStream in = new FileInputStream(src); OutputStream o = new FileOutputStream(dst)) {
                    byte[] b = new byte[65536]; int n;
                    while ((n = in.read(b)) > 0) o.write(b, 0, n);
                } catch (Exception e) { dst.delete(); return null; } // no partial file in Movies
                src.delete();
            }
            // Asks the media scanner to index the file so gallery apps list it.
            android.media.MediaScannerConnection.scanFile(c,
                    new String[] { dst.getPath() }, new String[] { "video/mp4" }, null);
            return FileShare.movie(dst);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- the gallery ----

    // Works on every version. On Q this is a MediaStore query, on older Android
    // it is the folder itself.
    public static List<Object[]> saved(Context c) {
        // Each row is {display name, Uri, size in bytes, time in ms, duration in ms}; before API
        // 29 the time is lastModified and the duration is 0.
        List<Object[]> out = new ArrayList<Object[]>();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                String[] cols = { android.provider.MediaStore.Video.Media._ID,
                        android.provider.MediaStore.Video.Media.DISPLAY_NAME,
                        android.provider.MediaStore.Video.Media.SIZE,
                        android.provider.MediaStore.Video.Media.DATE_ADDED,
                        android.provider.MediaStore.Video.Media.DURATION };
                // The trailing % in the LIKE pattern also matches subfolders; results come newest
                // first.
                Cursor k = c.getContentResolver().query(android.provider.MediaStore.Video.Media
                        .getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY),
                        cols, android.provider.MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?",
                        new String[] { Environment.DIRECTORY_MOVIES + "/Acme Cam%" },
                        android.provider.MediaStore.Video.Media.DATE_ADDED + " DESC");
                if (k != null) {
                    while (k.moveToNext()) {
                        Uri u = ContentUris.withAppendedId(android.provider.MediaStore.Video
                                .Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY),
                                k.getLong(0));
                        // DATE_ADDED is in seconds, hence the multiplication by 1000.
                        out.add(new Object[] { k.getString(1), u, k.getLong(2),
                                k.getLong(3) * 1000L, k.getLong(4) });
                    }
                    k.close();
                }
                return out;
            }
            File d = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "Acme Cam");
            File[] f = d.listFiles();
            if (f != null) {
                // Newest first by lastModified, matching the order of the MediaStore query.
                Arrays.sort(f, new Comparator<File>() { public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified()); } });
                for (File x : f)
                    if (x.getName().endsWith(".mp4"))
                        out.add(new Object[] { x.getName(), FileShare.movie(x),
                                x.length(), x.lastModified(), 0L });
            }
        } catch (Throwable ignored) { }
        return out;
    }

    public static boolean delete(Context c, Uri uri, String name) {
        try {
            // On API 29 and above the entry is removed by Uri and name is not used; older versions
            // delete by name inside the Movies subfolder.
            if (Build.VERSION.SDK_INT >= 29)
                return c.getContentResolver().delete(uri, null, null) > 0;
            return new File(new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "Acme Cam"), name).delete();
        } catch (Throwable t) { return false; }
    }

    // ---- watcher orchestration ----

    public void refreshWatch() {
        // Builds the wanted set from the saved devices, then stops watchers that are no longer
        // wanted and starts the missing ones.
        Map<String, CamDev> want = new HashMap<String, CamDev>();
        for (CamDev d : Cctv.load())
            if (d.alerts && CamEvents.supported(d)) want.put(d.id, d);
        // Iterates over a copy of the keys so entries can be removed during the loop.
        for (String id : new ArrayList<String>(watch.keySet())) {
            if (!want.containsKey(id)) { watch.remove(id).stop(); watchState.remove(id); }
        }
        for (final CamDev d : want.values()) {
            // An existing watcher keeps the CamDev it was created with.
            if (watch.containsKey(d.id)) continue;
            final CamEvents w = new CamEvents(d, new CamEvents.Listener() {
                public void motion(int ch, boolean on) {
                    // Only a switch to on raises a notification and history entry; both states go
                    // to the screen.
                    if (on) onMotion(CctvService.this, d, ch);
                    UI.post(new Runnable() { public void run() {
                        if (ui != null) ui.motion(d.id, ch, on);
                    } });
                }
                public void state(String s) { watchState.put(d.id, s); }
            });
            watch.put(d.id, w);
            // Each watcher loops on its own thread until stop() is called on removal.
            new Thread(new Runnable() { public void run() { w.loop(); } },
                    "cctv-motion").start();
        }
    }

    public static void onMotion(Context c, CamDev d, int ch) {
        long now = System.currentTimeMillis();
        addEvent(d, ch, now);
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b = builder(c, CH_MOTION).setAutoCancel(true)
                    .setContentTitle("Motion · " + (d.name.isEmpty() ? "CCTV" : d.name)
                            + " · Camera " + ch)
                    .setContentText(new java.text.SimpleDateFormat("h:mm:ss a",
                            java.util.Locale.US).format(new java.util.Date(now)) + " · tap to watch")
                    .setContentIntent(open(c, "motion:" + d.id + ":" + ch + ":" + now));
            // Alerts less than 20 seconds after the previous one are marked to alert only once,
            // which keeps a re-post under the same id quiet.
            if (now - lastNote < 20000) b.setOnlyAlertOnce(true);
            lastNote = now;
            // The id hashes the device id joined with the channel number into 7300–7799, so
            // repeated motion on one camera replaces its previous notification.
            nm.notify(Math.abs((d.id + ch).hashCode() % 500) + 7300, b.build());
        } catch (Throwable ignored) { }
    }

    /**
     * Synchronized so concurrent watcher threads do not overwrite each other's read-modify-write
     * of the history.
     */
    public static synchronized void addEvent(CamDev d, int ch, long at) {
        try {
            org.json.JSONArray a = new org.json.JSONArray(D.P.getString(EV_KEY, "[]"));
            org.json.JSONArray n = new org.json.JSONArray();
            n.put(new org.json.JSONObject().put("id", d.id).put("name", d.name)
                    .put("ch", ch).put("t", at));
            // The new event goes first, followed by at most 199 older ones, so the history keeps
            // the 200 newest.
            for (int i = 0; i < Math.min(a.length(), 199); i++) n.put(a.get(i));
            D.P.edit().putString(EV_KEY, n.toString()).apply();
        } catch (Exception ignored) { }
    }

    public static org.json.JSONArray events() {
        // A missing or malformed stored value gives an empty array.
        try { return new org.json.JSONArray(D.P.getString(EV_KEY, "[]")); }
        catch (Exception e) { return new org.json.JSONArray(); }
    }

    // ---- channels and helpers ----

    public static void channels(Context c) {
        // Before API 26 there are no channels; after that, creating an existing channel again is
        // allowed, so this can run on every onCreate.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        // Saving and watching are quiet; only motion alerts.
        NotificationChannel rec = new NotificationChannel(CH_REC, "Saving videos",
                NotificationManager.IMPORTANCE_LOW);
        NotificationChannel motion = new NotificationChannel(CH_MOTION, "Motion alerts",
                NotificationManager.IMPORTANCE_HIGH);
        motion.enableVibration(true);
        NotificationChannel watch = new NotificationChannel(CH_WATCH, "Motion watch",
                NotificationManager.IMPORTANCE_MIN);
        nm.createNotificationChannel(rec);
        nm.createNotificationChannel(motion);
        nm.createNotificationChannel(watch);
    }

    public static Notification.Builder builder(Context c, String ch) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, ch) : new Notification.Builder(c);
        // getIdentifier returns 0 when no "ic_cam" drawable exists, and the system camera icon is
        // used instead.
        int icon = c.getResources().getIdentifier("ic_cam", "drawable", c.getPackageName());
        b.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_menu_camera)
         .setColor(U.c("#ff6a00"));
        // Without channels, motion alerts get their urgency from priority and defaults on each
        // notification.
        if (Build.VERSION.SDK_INT < 26 && CH_MOTION.equals(ch))
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        return b;
    }

    public static PendingIntent open(Context c, String note) {
        Intent i = new Intent(c, MainActivity.class).setAction("cctv")
                .putExtra("cctv", note)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the note, so different notes get separate PendingIntents;
        // motion notes include a timestamp, so each alert keeps its own extras.
        return PendingIntent.getActivity(c, note.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static String clock(long ms) {
        // Partial seconds are dropped: 65000 gives "1:05", and 3725000 gives 3725 s, shown as
        // "1:02:05".
        long s = ms / 1000;
        return s >= 3600 ? String.format(java.util.Locale.US, "%d:%02d:%02d",
                s / 3600, (s / 60) % 60, s % 60)
                : String.format(java.util.Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
