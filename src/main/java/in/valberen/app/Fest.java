/*
 * Loads a list of festivals and shows them as a home-screen card, a calendar sheet and a poster
 * sheet. The list lives in the static `list`. all() fills it on first use from the cached
 * download, else the bundled asset, else an empty array. refresh() replaces it from the network on
 * a background thread and posts festChanged() to the UI when festivals or closure hours differ.
 * Each festival stores dates as a year key mapped to "M-D", which day() turns into IST-midnight
 * millis. active() picks the festival live at a moment. Poster bitmaps come from a bundled day
 * photo, a bundled or downloaded generated poster, or are drawn locally by poster().
 */
package in.valberen.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Festival posters. The JSON is re-fetched by refresh(), cached on disk, and
// the app is told when it changes so Home can redraw.
final class Fest {

    /**
     * Milliseconds in one day; used both to step across dates and as the divisor when counting
     * whole days.
     */
    static final long DAY = 86400000L;
    /**
     * The IST offset from UTC (5 h 30 min) in milliseconds, added before dividing by DAY so that
     * day numbers change at IST midnight rather than UTC midnight.
     */
    static final long IST = 19800000L;
    /**
     * Endpoint refresh() polls for festivals and closures; a version query is appended at the call
     * site.
     */
    static final String URL = "https://maplegadgets.example/assets/festivals.json";
    /**
     * Parsed festival array shared by all readers; null until all() or refresh() first sets it. It
     * is assigned both on the UI side (all()) and on refresh()'s background thread.
     */
    static JSONArray list;

    // Gujarati-calendar festivals whose dates follow Diwali, so each day gets
    // its own photo instead of the one poster for the whole run.
    static final java.util.HashSet<String> DW_FAM = new java.util.HashSet<String>(Arrays.asList(
        "diwali","vaghbaras","dhanteras","kalichaudas","gujaratinewyear",
        "bhaidooj","labhpancham"));

    // Accepts only a payload that actually holds festivals, so one bad edit on
    // the host can never blank the poster set.
    public static JSONArray parse(String body) {
        // Any JSON error, a missing "festivals" key or a non-array value throws and lands in the
        // catch, so every kind of bad body gives null, as an empty array does.
        try {
            JSONArray f = new JSONObject(body).getJSONArray("festivals");
            return f.length() > 0 ? f : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the loop ends when read()
     * returns 0 or -1, and the stream is closed after the last read.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return b.toString("UTF-8");
    }

    /**
     * Location of the last accepted payload in internal app storage, written by refresh() and read
     * first by all().
     */
    public static File cache(Context a) { return new File(a.getFilesDir(), "festivals.json"); }

    /**
     * Returns the memoised list when set; otherwise tries the cached file, then the bundled asset,
     * and finally settles on an empty array.
     */
    public static JSONArray all(Context a) {
        if (list != null) return list;
        try {
            File f = cache(a);
            // The cached file holds the whole root object written by refresh(); parse() pulls
            // "festivals" back out, so an empty or unreadable cache leaves list null and falls
            // through.
            if (f.exists()) list = parse(read(new java.io.FileInputStream(f)));
        } catch (Exception ignored) {}
        if (list == null) {
            // The bundled copy is the second source, used on first launch before any refresh has
            // succeeded.
            try { list = parse(read(a.getAssets().open("festivals.json"))); }
            catch (Exception e) { list = null; }
        }
        // An empty array rather than null lets callers loop without null checks; because list is
        // then non-null, later calls return it at once and do not retry disk or assets.
        if (list == null) list = new JSONArray();
        return list;
    }

    // Pulls the latest festivals.json and opening hours, then re-draws if a
    // festival or the hours changed. Anything unreadable or empty is rejected.
    public static void refresh(final MainActivity a) {
        // Runs on its own named thread because getJson() and prefetch() do network I/O, which
        // Android does not allow on the main thread.
        new Thread(new Runnable() { public void run() {
            // The app version rides along as a query parameter.
            JSONObject root = MainActivity.getJson(URL + "?v=" + D.VERSION);
            // Nothing is touched when the fetch fails; hours and festivals keep their current
            // values.
            if (root == null) return;
            JSONArray got = root.optJSONArray("festivals");
            JSONArray hrs = root.optJSONArray("closures");
            // Hours count as changed only when a closures array arrived and its text differs from
            // the current Hours.list, which includes the case where Hours.list was still null.
            boolean hrsChanged = hrs != null && !(Hours.list != null
                && Hours.list.toString().equals(hrs.toString()));
            // Hours are applied before the festival check, so a payload with good closures but no
            // festivals still updates the hours.
            Hours.set(hrs);
            // An absent or empty festivals array stops here, so the cache and list are never
            // replaced with nothing; a pure hours change then gets no redraw callback.
            if (got == null || got.length() == 0) return;
            try { // cache the full payload; parse() reads "festivals" back from it
                // Writing to a temporary file and renaming it means a crash mid-write never leaves
                // a half-written cache for all() to read.
                File t = new File(a.getFilesDir(), "festivals.json.tmp");
                try (FileOutputStream fo = new FileOutputStream(t)) { fo.write(root.toString().getBytes("UTF-8")); }
                // If the rename fails, list stays as it was and no redraw is posted, although
                // prefetch below still runs.
                if (t.renameTo(cache(a))) {
                    // Compared by JSON text; a null list always counts as a change.
                    boolean changed = list == null || !list.toString().equals(got.toString());
                    list = got;
                    // festChanged() is posted through the activity's ui handler because views may
                    // only be touched on the main thread.
                    if (changed || hrsChanged) a.ui.post(new Runnable() { public void run() { a.festChanged(); } });
                }
            } catch (Exception e) {}
            // Called on this background thread because each missing poster triggers a blocking
            // download.
            prefetch(a, got);
        } }, "festivals").start();
    }

    // Downloads every poster dated from yesterday to 45 days ahead, so it is
    // on disk before anyone taps. Bundled and already-downloaded posters are
    // left alone.
    public static void prefetch(Context a, JSONArray got) {
        // A raw timestamp, not a day boundary, so the window below is measured in exact 24-hour
        // steps from this moment.
        long today = System.currentTimeMillis();
        for (int i = 0; i < got.length(); i++) {
            JSONObject f = got.optJSONObject(i); if (f == null) continue;
            JSONObject dates = f.optJSONObject("dates"); if (dates == null) continue;
            Iterator<String> ys = dates.keys();
            while (ys.hasNext()) {
                String y = ys.next();
                long d = day(y, dates.optString(y));
                // Skips unparsable dates (day() gives 0) and dates outside [now − 1 day, now + 45
                // days]. With d at IST midnight, a date whose midnight was 20 hours ago is kept;
                // one 46 days out is skipped until later.
                if (d == 0 || d < today - DAY || d > today + 45 * DAY) continue;
                String k = key(f, d);
                boolean inApk = true;
                // Opening and closing the asset is only an existence probe; a missing asset throws
                // and marks the poster as not bundled.
                try { a.getAssets().open("posters/gen/" + k + ".jpg").close(); }
                catch (Throwable t) { inApk = false; }
                // A downloaded file of under 1000 bytes, including a missing one whose length is
                // 0, is fetched again; larger files are left as they are.
                if (!inApk && genFile(a, k).length() < 1000) download(a, k);
            }
        }
    }

    // The festival live at `now`, shared by the home card and todayKey() so
    // they agree on what is live.
    // Returns { JSONObject festival, Long day } or null.
    public static Object[] active(Context a, long now) {
        // Scans every festival and every year's date, keeping one winner across the whole list.
        JSONArray all = all(a);
        JSONObject best = null; long bestDay = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.optJSONObject(i); if (f == null) continue;
            JSONObject dates = f.optJSONObject("dates"); if (dates == null) continue;
            // lead is how many days before the date the festival becomes live, tail how many days
            // after it stays live, and pri breaks ties; all default to 0.
            int lead = f.optInt("lead", 0), tail = f.optInt("tail", 0),
                pri = f.optInt("pri", 0);
            Iterator<String> ys = dates.keys();
            while (ys.hasNext()) {
                String y = ys.next();
                long d = day(y, dates.optString(y));
                if (d == 0) continue;
                // Stored dates are midnight but the poster marks the whole
                // festival day, so a festival still runs until 23:59 on it.
                if (now < d - lead * DAY || now > d + (tail + 1) * DAY - 1) continue;
                // A festival still running always outranks an approaching one;
                // nearing dates only rank against each other.
                int cp = best == null ? 0 : best.optInt("pri", 0);
                // run means this date has already started; cRun means the current best has.
                // Example with lead 7 and tail 1: the festival is live from d − 7 days to d + 2
                // days − 1 ms, and run turns true at d.
                boolean run = now >= d, cRun = best != null && now >= bestDay;
                // When one date is running and the other only approaching, the running one wins.
                // Between two running dates the later start wins; between two approaching dates
                // the nearer one wins. Equal dates go to the strictly higher pri, so on a full tie
                // the first one seen stays.
                boolean take = best == null
                    || (run != cRun ? run
                        : run ? d > bestDay || (d == bestDay && pri > cp)
                              : d < bestDay || (d == bestDay && pri > cp));
                if (take) { best = f; bestDay = d; }
            }
        }
        // The day comes back boxed as a Long in slot 1; callers unbox it with (Long).
        return best == null ? null : new Object[]{best, bestDay};
    }

    /**
     * iso is the year key and md a "M-D" string from the dates object; the result is that day's
     * midnight in Asia/Kolkata, or 0 when either part fails to parse.
     */
    public static long day(String iso, String md) {
        try {
            // A missing date arrives as "" from optString; split gives [""], parseInt throws and
            // the method returns 0.
            String[] p = md.split("-");
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            // clear() removes the current time, including milliseconds, so the result is exactly
            // midnight rather than midnight plus whatever fields Calendar.getInstance carried.
            c.clear();
            // Calendar months are zero-based, so "3-8" becomes month index 2, the eighth day.
            c.set(Integer.parseInt(iso), Integer.parseInt(p[0]) - 1, Integer.parseInt(p[1]), 0, 0, 0);
            return c.getTimeInMillis();
        } catch (Exception e) { return 0; }
    }

    // A card that falls back to a known-good colour is better than no card.
    public static int col(JSONObject f, String k, String dflt) {
        // The festival's colour string is tried first; a missing key uses dflt directly, and an
        // unparsable value lands on dflt in the catch.
        try { return Color.parseColor(f.optString(k, dflt)); }
        catch (Exception e) { return Color.parseColor(dflt); }
    }

    // Counts whole IST days between now and then.
    public static String when(long then, long now) {
        // Both times are turned into IST day numbers and subtracted. Example: now at 23:00 IST and
        // then at the next IST midnight gives n = 1, "Tomorrow". A negative n, a festival whose
        // day has passed but is still within its tail, reads "Celebrating now".
        long b = (now + IST) / DAY, c = (then + IST) / DAY, n = c - b;
        if (n > 1) return "In " + n + " days"; if (n == 1) return "Tomorrow";
        return n == 0 ? "Today" : "Celebrating now";
    }

    public static String date(long d) {
        // US locale keeps day and month names in English whatever the device language.
        SimpleDateFormat f = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.US);
        // Formatted in IST so a midnight-IST timestamp prints as that day in any device time zone.
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date(d));
    }

    // Never lets a broken or missing poster take the home screen down; the
    // day widget simply does not appear.
    public static View card(MainActivity a) {
        // Any Throwable, including out-of-memory from bitmap decoding, is logged and turned into a
        // null card.
        try { return cardView(a); }
        catch (Throwable t) { MainActivity.logCrash(a, "fest-card", t); return null; }
    }

    /**
     * Builds the home card for the festival active right now: a gradient background, a header with
     * a countdown chip, a thumbnail beside the text, then Poster and Wishes buttons and a calendar
     * link.
     */
    public static View cardView(final MainActivity a) {
        // The festival live now, if any.
        long now = System.currentTimeMillis();
        // The same active() call that todayKey() makes, so the card and its thumbnail agree on
        // which festival and day are shown.
        Object[] av = active(a, now);
        // No live festival means no card; card() passes the null on.
        if (av == null) return null;
        final JSONObject f = (JSONObject) av[0];
        final long d = (Long) av[1];
        // c1 and c2 form the background gradient; the defaults are used when the JSON lacks a
        // colour or holds a bad one.
        int c1 = col(f, "c1", "#7c2d12"), c2 = col(f, "c2", "#3f1d0b");
        int accent = col(f, "a1", "#fde68a");

        // U.col() and U.row() come from the shared UI helpers; this card stacks its parts
        // vertically.
        LinearLayout card = U.col();
        card.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{c1, c2}){{ setCornerRadius(U.dp(20)); }});
        // 16 dp of padding on every side.
        card.setPadding(U.dp(16), U.dp(16), U.dp(16), U.dp(16));
        // Screen readers announce the title followed by "poster".
        card.setContentDescription(f.optString("title") + " poster");

        // Header: icon, kicker, title, countdown chip.
        LinearLayout head = U.row();
        head.addView(U.tv(f.optString("icon"), 34, Color.WHITE, 400));
        LinearLayout txt = U.col();
        txt.setPadding(U.dp(12), 0, 0, 0);
        // The kicker is upper-cased with the US locale so the result does not change with the
        // device language.
        txt.addView(U.one(U.tv(f.optString("kicker").toUpperCase(Locale.US), 11, accent, 800)));
        // Titles may wrap to two lines.
        TextView title = U.tv(f.optString("title"), 21, Color.WHITE, 800);
        // U.fit(title, 2) is applied to let the title take up to two lines, as the comment above
        // says.
        txt.addView(U.fit(title, 2));
        head.addView(txt, U.wt(1));
        // The chip's text uses c2 on an accent-coloured pill, so it keeps the card's palette.
        TextView chip = U.tv(when(d, now), 12, c2, 800);
        chip.setBackground(U.round(accent, 99));
        chip.setPadding(U.dp(10), U.dp(5), U.dp(10), U.dp(5));
        head.addView(chip);
        card.addView(head);

        // Thumbnail + copy side by side, so the dates, wish and details all
        // fit instead of pushing the buttons off the bottom of the card.
        LinearLayout mid = U.row();
        mid.setPadding(0, U.dp(10), 0, 0);
        // thumb() returns null when no photo, bundled poster or large enough download exists; the
        // body then takes the full width.
        final Bitmap thumb = thumb(a, f, d);
        if (thumb != null) {
            ImageView iv = new ImageView(a);
            iv.setImageBitmap(thumb); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            U.clip(iv, 12);
            // Tapping the thumbnail opens the same poster sheet as the Poster button.
            U.tap(iv, new View.OnClickListener() { public void onClick(View v) { show(a, f, d); } });
            mid.addView(iv, U.m(U.lp(U.dp(84), U.dp(105)), 0, 0, 12, 0));
        }
        LinearLayout body = U.col();
        mid.addView(body, U.wt(1));
        card.addView(mid);

        // The full IST date of the live festival day, at 85% white.
        body.addView(U.tv(date(d), 12.5f, U.alpha(Color.WHITE, .85f), 600));
        // Long wishes are clamped to three lines.
        TextView wishV = U.tv(wish(f, d), 13.5f, Color.WHITE, 500);
        wishV.setPadding(0, U.dp(6), 0, 0);
        wishV.setMaxLines(3); wishV.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(wishV);

        // Tithi and the one-line summary, when the festival has them.
        String tithi = f.optString("tithi");
        // optString gives "" for a missing key, so the empty check covers both absent and blank
        // values.
        if (!tithi.isEmpty()) {
            TextView tv = U.tv("Tithi: " + tithi, 11.5f, U.alpha(Color.WHITE, .9f), 700);
            tv.setPadding(0, U.dp(5), 0, 0);
            tv.setMaxLines(2);
            body.addView(tv);
        }
        String about = f.optString("about");
        if (!about.isEmpty()) {
            TextView ab = U.tv(about, 12, U.alpha(Color.WHITE, .78f), 500);
            ab.setPadding(0, U.dp(6), 0, 0);
            ab.setMaxLines(3); ab.setEllipsize(TextUtils.TruncateAt.END); body.addView(ab);
        }

        // An empty 12 dp spacer between the text and the buttons.
        card.addView(new View(a), U.lp(1, U.dp(12)));
        LinearLayout row = U.row();
        // Both buttons get weight 1 with 5 dp margins on their facing sides, so they split the row
        // evenly.
        row.addView(U.btn("Poster", "i-img", accent, c2, new View.OnClickListener() {
            public void onClick(View v) { show(a, f, d); }}),
            U.m(U.wt(1), 0, 0, 5, 0));
        row.addView(U.waBtn("Wishes", new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the festival's own waMsg when present, otherwise a greeting built from its
                // title.
                a.wa(f.optString("waMsg", "Hello Maple Gadgets, happy " + f.optString("title") + "!"));
            }}), U.m(U.wt(1), 5, 0, 0, 0));
        card.addView(row);
        // Link to the full calendar.
        TextView all = U.tv("All festivals \u203a", 13, accent, 800);
        all.setGravity(Gravity.CENTER); all.setPadding(0, U.dp(12), 0, U.dp(2));
        U.tap(all, new View.OnClickListener() { public void onClick(View v) { calendar(a); } });
        // The link spans the card width so that the centred text sits in the middle.
        card.addView(all, U.lpw());
        return card;
    }

    // Everything that can fail here is caught: this runs from a click handler,
    // where an exception would otherwise crash the whole app.
    public static void show(final MainActivity a, final JSONObject f, final long d) {
        // Any failure, on this path or inside the posted runnable, goes to fail(), which logs it
        // and shows a toast.
        try {
            // Checks the day photo, the bundled poster and any earlier download synchronously; a
            // hit opens the sheet at once with no network.
            Bitmap cached = posterFor(a, f, d);
            if (cached != null) { open(a, f, cached, d); return; }
            a.toast("Loading poster\u2026");
            // The key is fixed before the thread starts, so the download and the later gen()
            // lookup use the same file name.
            final String key = key(f, d);
            new Thread(new Runnable() { public void run() {
                // A blocking download on this background thread; any failure leaves no file, and
                // that is detected below.
                download(a, key);
                a.ui.post(new Runnable() { public void run() {
                    try {
                        // Tries the bundled or just-downloaded poster first, then draws one
                        // locally; drawn() returns null only when drawing itself throws.
                        Bitmap b = gen(a, key); if (b == null) b = drawn(a, f, d);
                        if (b != null) open(a, f, b, d);
                        else { a.toast("Poster not available offline. Opening the website."); a.open(D.s("site")); }
                    } catch (Throwable t) { fail(a, t); }
                }});
            } }, "poster").start();
        } catch (Throwable t) { fail(a, t); }
    }

    /**
     * Used by every click path in this class; the toast is wrapped because fail() may itself run
     * while the activity is in a bad state.
     */
    public static void fail(MainActivity a, Throwable t) {
        MainActivity.logCrash(a, "poster", t);
        // The toast is inside its own try so that a failure while showing it is ignored after the
        // crash has already been logged.
        try { a.toast("Could not open the poster. Please try again."); } catch (Throwable ignored) {}
    }

    // The poster sheet: the image, save and share buttons, then the
    // festival's details.
    public static void open(final MainActivity a, final JSONObject f, final Bitmap b, final long d) {
        // Assembles one scrolling column (image, buttons, facts, sections, dates, wish) and hands
        // it to a.sheet().
        LinearLayout col = U.col();

        ImageView img = new ImageView(a);
        // Adjusting view bounds with FIT_CENTER makes the image take its own aspect ratio at full
        // width.
        img.setImageBitmap(b); img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER); U.clip(img, 16);
        col.addView(img, U.lpw());
        LinearLayout row = U.row();
        row.setPadding(0, U.dp(12), 0, 0);
        row.addView(U.primary("Save", "i-img", new View.OnClickListener() {
            public void onClick(View v) { try {
                // The festival id goes into the saved file name.
                Uri saved = save(a, b, f.optString("id"));
                // Below API 29 save() returns null even after a successful write, so success
                // cannot be told from the Uri there and the saved message is chosen by SDK level.
                a.toast(saved != null || Build.VERSION.SDK_INT < 29
                    ? "Poster saved to Pictures" : "Could not save");
            } catch (Throwable t) { fail(a, t); }
            }}), U.m(U.wt(1), 0, 0, 5, 0));
        row.addView(U.ghost("Share", "i-send", new View.OnClickListener() {
            // Share runs share(), which on API 29+ first saves the bitmap to MediaStore to get a
            // shareable Uri.
            public void onClick(View v) { try { share(a, b, f); } catch (Throwable t) { fail(a, t); } }
        }), U.m(U.wt(1), 5, 0, 0, 0));
        col.addView(row);
        col.addView(U.waBtn("Share wishes (WhatsApp)", new View.OnClickListener() {
            // Shares the year's wish followed by a fixed contact footer as plain text.
            public void onClick(View v) { a.share(wish(f, d) + "\n\nMAPLE GADGETS, Market Road, Sampleton \u00b7 +91 90000 00001 \u00b7 https://maplegadgets.example"); }
        }), U.m(U.lpw(), 0, U.dp(8), 0, 0));

        // --- Informative detail from the festival's JSON ---
        int accent = col(f, "c1", "#7c2d12");
        String nat = f.optString("nat");
        if (!nat.isEmpty()) {
            TextView nt = U.tv(nat, 15, U.TEXT, 800);
            nt.setPadding(0, U.dp(16), 0, U.dp(4)); col.addView(nt);
        }
        fact(a, col, "Tithi", f.optString("tithi"));
        fact(a, col, "Deity", f.optString("deity"));
        // The long "story" is preferred; a festival without one shows its shorter "about".
        section(col, "About the festival", f.optString("story", f.optString("about")));
        JSONArray rit = f.optJSONArray("rituals");
        if (rit != null && rit.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rit.length(); i++)
                sb.append(i == 0 ? "" : "\n").append("•  ").append(rit.optString(i));
            section(col, "How it is celebrated", sb.toString());
        }
        section(col, "Traditional food", f.optString("foods"));
        section(col, "In Gujarat and Ahmedabad", f.optString("gujarat"));

        // Dates: the next four still ahead.
        JSONObject ds = f.optJSONObject("dates");
        // The Dates section lists up to four of the festival's dates from today on, soonest first.
        if (ds != null) {
            long now = System.currentTimeMillis();
            ArrayList<Long> up = new ArrayList<Long>();
            Iterator<String> ks = ds.keys();
            while (ks.hasNext()) {
                String y = ks.next();
                // day() gives 0 for a malformed entry, which the check below drops.
                long dd = day(y, ds.optString(y));
                // Whole days in IST, so today's date still counts.
                if (dd != 0 && istDay(dd) >= istDay(now)) up.add(dd);
            }
            // Sorted by timestamp because JSONObject key order is not guaranteed to follow the
            // years.
            java.util.Collections.sort(up);
            StringBuilder sb = new StringBuilder();
            // At most four dates; if none remain, the string is empty and section() adds nothing.
            for (int i = 0; i < up.size() && i < 4; i++)
                sb.append(i == 0 ? "" : "\n").append(date(up.get(i)));
            section(col, "Dates", sb.toString());
        }

        // The same year-specific wish the card shows, quoted with curly marks.
        String w = wish(f, d);
        if (!w.isEmpty()) {
            TextView wv = U.tv("\u201c" + w + "\u201d", 13.5f, U.TEXT, 600);
            wv.setBackground(U.round(U.alpha(accent, .12f), 14));
            wv.setPadding(U.dp(14), U.dp(10), U.dp(14), U.dp(11));
            col.addView(wv, U.m(U.lpw(), 0, U.dp(14), 0, U.dp(4)));
        }

        // The generic "newyear" entry is titled with the year of d; every other festival uses its
        // JSON title.
        a.sheet(("newyear".equals(f.optString("id")) ? "New Year " + yearOf(d)
            : f.optString("title")) + " poster", col);
    }

    // One labelled fact card; skipped when the festival has no such value.
    public static void fact(MainActivity a, LinearLayout col, String label, String value) {
        // Null and empty both skip the card, so callers can pass optString results directly.
        if (value == null || value.isEmpty()) return;
        LinearLayout box = U.col();
        box.setBackground(U.round(U.SURF2, 12, U.LINE));
        box.setPadding(U.dp(12), U.dp(8), U.dp(12), U.dp(9));
        box.addView(U.tv(label.toUpperCase(Locale.US), 10.5f, U.MUTED, 800));
        box.addView(U.tv(value, 13.5f, U.TEXT, 600));
        col.addView(box, U.m(U.lpw(), 0, U.dp(8), 0, 0));
    }

    /**
     * Adds a heading and a muted body; an empty body adds neither, so optional JSON fields vanish
     * cleanly.
     */
    public static void section(LinearLayout col, String title, String body) {
        if (body == null || body.isEmpty()) return;
        TextView t = U.tv(title, 14.5f, U.TEXT, 800);
        t.setPadding(0, U.dp(14), 0, U.dp(4)); col.addView(t);
        col.addView(U.tv(body, 13.5f, U.MUTED, 500));
    }

    // Every festival date from today to `days` days ahead (IST), soonest
    // first.
    public static ArrayList<Object[]> upcoming(Context a, long now, int days) {
        // Each entry is { festival JSONObject, Long IST-midnight millis }, one per date, so a
        // festival listed for several years can appear more than once.
        ArrayList<Object[]> out = new ArrayList<Object[]>();
        JSONArray all = all(a);
        // Both bounds are IST day numbers and are inclusive. With days = 370 a date is kept from
        // today's IST day up to 370 days later.
        long today = istDay(now), horizon = today + days;
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.optJSONObject(i); if (f == null) continue;
            JSONObject dates = f.optJSONObject("dates"); if (dates == null) continue;
            Iterator<String> ys = dates.keys();
            while (ys.hasNext()) {
                String y = ys.next();
                long d = day(y, dates.optString(y));
                long dd = istDay(d);
                // d == 0 marks an unparsable date; it is tested in the same condition as the
                // range, so its day number is never used.
                if (d == 0 || dd < today || dd > horizon) continue;
                out.add(new Object[]{f, d});
            }
        }
        // Ascending by timestamp; Collections.sort is stable, so festivals sharing a date keep
        // their list order.
        Collections.sort(out, new Comparator<Object[]>() {
            public int compare(Object[] x, Object[] y) { return Long.compare((Long) x[1], (Long) y[1]); }
        });
        return out;
    }

    /**
     * Builds the calendar sheet listing every festival date in the coming 370 days, each row
     * opening that festival's poster sheet; any failure goes to fail().
     */
    public static void calendar(final MainActivity a) { try {
        long now = System.currentTimeMillis();
        LinearLayout col = U.col();
        TextView sub = U.tv("Festival posters appear on the home screen 7 days before each festival. Tap any festival to see its poster, story, tithi, traditions and food.", 13, U.MUTED, 500);
        sub.setPadding(0, 0, 0, U.dp(10)); col.addView(sub);
        // 370 days makes the list span a little more than a full year ahead.
        for (Object[] o : upcoming(a, now, 370)) {
            final JSONObject f = (JSONObject) o[0]; final long d = (Long) o[1];
            LinearLayout row = U.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(U.ripple(U.round(U.SURF2, 16, U.LINE), 16));
            row.setPadding(U.dp(12), U.dp(10), U.dp(12), U.dp(10));
            TextView ic = U.tv(f.optString("icon"), 26, U.TEXT, 400);
            ic.setGravity(Gravity.CENTER);
            // The icon tile uses the festival's c1 at 90% opacity, defaulting like the card.
            ic.setBackground(U.round(U.alpha(col(f, "c1", "#7c2d12"), .9f), 14));
            row.addView(ic, U.lp(U.dp(48), U.dp(48)));

            LinearLayout txt = U.col();
            txt.setPadding(U.dp(12), 0, U.dp(8), 0);
            // The generic "newyear" entry is titled with the year of each row's own date.
            String hdr = "newyear".equals(f.optString("id")) ? ("New Year " + yearOf(d)) : f.optString("title");
            txt.addView(U.one(U.tv(hdr, 15, U.TEXT, 800)));
            // Shows the formatted date followed by the relative wording from when().
            txt.addView(U.one(U.tv(date(d) + " \u00b7 " + when(d, now), 12, U.BRAND, 700)));
            String til = f.optString("tithi");
            if (!til.isEmpty()) txt.addView(U.one(U.tv(til, 11.5f, U.MUTED, 700)));
            // Prefers "about" and falls back to "msg", clamped to two lines.
            TextView ab = U.tv(f.optString("about", f.optString("msg")), 12, U.MUTED, 500);
            ab.setMaxLines(2); ab.setEllipsize(android.text.TextUtils.TruncateAt.END);
            txt.addView(ab);
            row.addView(txt, U.wt(1));

            // A thumbnail is added only when a poster image is on hand; rows without one stay
            // text-only.
            Bitmap th = thumb(a, f, d);
            if (th != null) {
                ImageView iv = new ImageView(a);
                iv.setImageBitmap(th); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                U.clip(iv, 8);
                row.addView(iv, U.lp(U.dp(48), U.dp(64)));
            }
            // The whole row is the tap target, passing that row's own festival and date.
            U.tap(row, new View.OnClickListener() { public void onClick(View v) { show(a, f, d); } });
            col.addView(row, U.m(U.lpw(), 0, 0, 0, 8));
        }
        a.sheet("Festival calendar", col);
    } catch (Throwable t) { fail(a, t); } }

    // Android 10+ saves into Pictures/ through MediaStore and returns the new
    // Uri; older versions write to the app's own pictures folder and return
    // null.
    public static Uri save(Context a, Bitmap b, String id) {
        // The seconds timestamp in the name keeps repeated saves of the same poster from
        // colliding.
        String name = "MapleGadgets-" + id + "-" + System.currentTimeMillis() / 1000 + ".jpg";
        try {
            // API 29 and later go through MediaStore, which places the file in shared Pictures
            // without a storage permission.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // RELATIVE_PATH puts the image in a subfolder of Pictures.
                cv.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/Maple Gadgets");
                Uri u = a.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // insert() returns null when the row cannot be created; no file is written then.
                if (u == null) return null;
                OutputStream os = a.getContentResolver().openOutputStream(u);
                // JPEG at quality 92; the stream comes from the resolver for the new row.
                b.compress(Bitmap.CompressFormat.JPEG, 92, os); os.close();
                return u;
            }
            // Before API 29 the image goes to the app-specific external pictures folder, which
            // needs no storage permission.
            File dir = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // getExternalFilesDir returns null when shared storage is unavailable.
            if (dir == null) return null;
            dir.mkdirs();
            FileOutputStream fo = new FileOutputStream(new File(dir, name));
            b.compress(Bitmap.CompressFormat.JPEG, 92, fo); fo.close();
        } catch (Exception e) { return null; }
        return null;       // written, but not somewhere a gallery indexes
    }

    /**
     * Shares the poster image with a caption when it can be saved; otherwise only the caption text
     * is shared.
     */
    public static void share(MainActivity a, Bitmap b, JSONObject f) {
        String text = f.optString("title") + " wishes from MAPLE GADGETS, Market Road, Sampleton. "
            + D.s("site");
        // Below API 29 no save is attempted, because save() would return null there anyway.
        Uri saved = Build.VERSION.SDK_INT >= 29 ? save(a, b, f.optString("id")) : null;
        if (saved == null) { a.share(text); return; }     // pre-Q or save failed: text share
        Intent s = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, saved).putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { a.startActivity(Intent.createChooser(s, "Share poster")); }
        catch (Exception e) { a.share(text); }            // no chooser target
    }

    // The date of festival `festId` in year `iso` from the loaded list; 0 when
    // unknown.
    public static long fdate(String festId, String iso) {
        // Reads only the already-loaded list and never calls all(), so before anything has loaded
        // it reports 0.
        if (list == null) return 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.optJSONObject(i);
            if (f == null || !festId.equals(f.optString("id"))) continue;
            JSONObject dates = f.optJSONObject("dates");
            // The first festival with a matching id and that year wins; day() still returns 0 for
            // a malformed date.
            if (dates != null && dates.has(iso)) return day(iso, dates.optString(iso));
        }
        return 0;
    }

    // Whole days counted in IST.
    public static long istDay(long ms) { return Math.floorDiv(ms + IST, DAY); }

    // The photo for day `ms` of the Diwali run, counted from Diwali and the
    // Gujarati new year; null for other festivals and other days.
    public static String photoKey(JSONObject f, long ms) {
        // Works out which day of the Diwali run ms falls on, returning a photo key or null.
        String id = f.optString("id");
        // Ids outside DW_FAM never get a day-specific photo.
        if (!DW_FAM.contains(id)) return null;
        // now is the IST day number of ms, compared against the day numbers of Diwali and the new
        // year below.
        long now = istDay(ms);
        // Early in a year the run may belong to last year's Diwali, so both
        // years are tried.
        java.util.Calendar cal = java.util.Calendar.getInstance(
            TimeZone.getTimeZone("Asia/Kolkata"));
        cal.setTimeInMillis(ms);
        // The calendar year of ms in IST picks which year's Diwali and new-year dates are looked
        // up.
        int y = cal.get(java.util.Calendar.YEAR);
        // The current year is tried first, then the previous one, so a day early in a year can
        // still match last year's run.
        for (int iy : new int[]{y, y - 1}) {
            long diwali = fdate("diwali", String.valueOf(iy));
            // A year with no Diwali date loaded is skipped.
            if (diwali == 0) continue;
            long gny = fdate("gujaratinewyear", String.valueOf(iy));
            // With no new-year date listed, it is assumed to fall two days after Diwali.
            if (gny == 0) gny = diwali + 2 * DAY;
            // off is the distance in IST days from Diwali; gnyOff is where the new year falls.
            // Example: new year one day after Diwali gives gnyOff 1, so off 1 gives "bestu", 2
            // "bhaibij", 5 "labhpancham".
            long off = now - istDay(diwali), gnyOff = istDay(gny) - istDay(diwali);
            // The three days before Diwali count down as −3, −2 and −1, then Diwali itself is 0.
            if (off == -3) return "vaghbaras"; if (off == -2) return "dhanteras";
            if (off == -1) return "kalichaudas"; if (off == 0) return "diwali";
            if (off == gnyOff) return "bestu";
            if (off == gnyOff + 1) return "bhaibij";
            if (off == gnyOff + 4) return "labhpancham";
        }
        // No year matched, so there is no day-specific photo.
        return null;
    }

    // RGB_565 halves the memory of each decoded poster.
    public static Bitmap decode(InputStream is) {
        // Decodes a full-size bitmap and closes the stream; decodeStream returns null for data
        // that is not an image.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Drops alpha, which posters do not use.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap b = BitmapFactory.decodeStream(is, null, o); is.close(); return b;
        } catch (Throwable t) { return null; }   // heap-full must not crash Home
    }

    // Bundled photos live at posters/<key>.jpg.
    public static Bitmap photo(Context a, String key) {
        // Day-specific photos sit one folder above the generated posters; a missing asset gives
        // null.
        try { return decode(a.getAssets().open("posters/" + key + ".jpg")); }
        catch (Throwable t) { return null; }
    }

    /**
     * Id plus the IST year of d, e.g. id "holi" with d in year Y gives "holi-Y"; the bundled
     * asset, the downloaded file and the download URL all use this name.
     */
    public static String key(JSONObject f, long d) { return f.optString("id") + "-" + yearOf(d); }

    // The wish for that year from "wishes", else the festival's msg.
    public static String wish(JSONObject f, long d) {
        // "wishes" maps year strings to text; the year comes from d in IST.
        JSONObject w = f.optJSONObject("wishes");
        String t = w == null ? "" : w.optString(String.valueOf(yearOf(d)), "");
        // A missing year or an empty wish falls back to "msg", which is itself "" when absent.
        return t.isEmpty() ? f.optString("msg") : t;
    }

    /**
     * Returns the download location for a key under internal storage.
     */
    public static File genFile(Context a, String key) {
        // mkdirs() on each call makes sure the folder exists before callers create the file or its
        // .tmp sibling.
        File dir = new File(a.getFilesDir(), "posters"); dir.mkdirs();
        return new File(dir, key + ".jpg");
    }

    // Bundled poster first, then a previous download.
    public static Bitmap gen(Context a, String key) {
        // Bundled generated poster first, then a download; null when neither decodes.
        Bitmap b = null;
        // A missing asset throws, which is caught and leaves b null.
        try { b = decode(a.getAssets().open("posters/gen/" + key + ".jpg")); }
        catch (Throwable t) {}
        if (b == null) try {
            File f = genFile(a, key);
            // Files of 1000 bytes or less are skipped, the same threshold download() and
            // prefetch() use.
            if (f.length() > 1000) b = decode(new java.io.FileInputStream(f));
        } catch (Throwable t) {}
        return b;
    }

    // Downloads a generated poster into genFile(); the URL carries the app
    // version. At most about 4 MB is read and files of 1000 bytes or less are
    // discarded.
    public static void download(Context a, String key) {
        // Fetches one generated poster into genFile(key), writing through a .tmp file.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(
                "https://maplegadgets.example/assets/posters/gen/" + key + ".jpg?v="
                + D.VERSION).openConnection();
            // Timeouts in milliseconds: 8 s to connect, 15 s between reads.
            c.setConnectTimeout(8000); c.setReadTimeout(15000);
            Gate.prep(c);
            // Any non-200 status leaves existing files untouched.
            if (c.getResponseCode() != 200) return;
            String ct = c.getContentType();
            // A missing content type is accepted; only a declared non-image type is refused.
            if (ct != null && !ct.startsWith("image/")) return;   // not an image
            // The .tmp sibling keeps a partial download from replacing a good poster.
            File tmp = new File(genFile(a, key).getPath() + ".tmp");
            long wrote = 0;
            try (InputStream in = c.getInputStream(); FileOutputStream fo = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384]; int n;
                // Copying stops once 4,000,000 bytes are written; the check runs before each
                // write, so the final chunk can add up to 16,383 more.
                while ((n = in.read(buf)) > 0 && wrote < 4000000) { fo.write(buf, 0, n); wrote += n; }
            }
            // Only bodies over 1000 bytes are renamed into place; anything smaller is deleted.
            if (wrote > 1000) tmp.renameTo(genFile(a, key)); else tmp.delete();
        } catch (Throwable t) {}
        finally { if (c != null) c.disconnect(); }
    }

    // Draws the poster locally; a failure is logged and yields null.
    public static Bitmap drawn(Context a, JSONObject f, long d) {
        // Wraps poster() so that drawing errors, including out-of-memory, are logged and give
        // null.
        try { return poster(a, f, d); }
        catch (Throwable t) { MainActivity.logCrash(a, "poster-draw", t); return null; }
    }

    // The bundled-photo key for festival f on day d, only when it is the
    // festival live right now.
    public static String todayKey(Context a, JSONObject f, long d) {
        // Returns a photo key only for the festival and day that active() reports as live at this
        // moment.
        long now = System.currentTimeMillis();
        Object[] av = active(a, now);
        // Both the day and the festival id must match the active one; otherwise null is returned.
        if (av == null || ((Long) av[1]).longValue() != d
            || !f.optString("id").equals(((JSONObject) av[0]).optString("id")))
            return null;
        // photoKey() is given now, not d, so the photo follows the current day of the run.
        return yearOf(d) == 2026 ? photoKey(f, now) : null;   // photo keys are used for 2026 dates only
    }

    public static Bitmap posterFor(Context a, JSONObject f, long d) {
        // The day-specific photo when todayKey() allows one, otherwise the bundled or downloaded
        // poster; this path never draws.
        String pk = todayKey(a, f, d);
        Bitmap b = pk == null ? null : photo(a, pk);
        return b != null ? b : gen(a, key(f, d));
    }

    // A quarter-size preview from the photo, the bundled poster or a
    // download; null when none exists.
    public static Bitmap thumb(Context a, JSONObject f, long d) {
        // Opens the first available source (day photo, bundled poster, then a download over 1000
        // bytes) and decodes it small; any failure gives null.
        try {
            String pk = todayKey(a, f, d);
            InputStream is = null;
            if (pk != null) try { is = a.getAssets().open("posters/" + pk + ".jpg"); } catch (Throwable t) {}
            if (is == null) try { is = a.getAssets().open("posters/gen/" + key(f, d) + ".jpg"); } catch (Throwable t) {}
            if (is == null) { File df = genFile(a, key(f, d)); if (df.length() > 1000) is = new java.io.FileInputStream(df); }
            if (is == null) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inSampleSize 4 keeps a quarter of each side, a sixteenth of the pixels; RGB_565
            // halves the memory again.
            o.inSampleSize = 4; o.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap b = BitmapFactory.decodeStream(is, null, o); is.close(); return b;
        } catch (Throwable t) { return null; }
    }

    /**
     * Shared random state; poster() sets it to 42 before drawing, so each poster draws the same
     * pattern.
     */
    static double seed;
    public static double rand() {                // deterministic LCG, reseeded per poster
        // The modulus is 2^31, so seed stays in [0, 2^31) and rand() returns values in [0, 1).
        seed = (seed * 1103515245 + 12345) % 2147483648.0;
        return seed / 2147483648.0;
    }
    /**
     * The calendar year of d in Asia/Kolkata, so a time just after IST midnight on New Year's Day
     * already counts as the new year.
     */
    public static int yearOf(long d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        c.setTimeInMillis(d); return c.get(Calendar.YEAR);
    }

    // Draws the 1080x1350 poster offscreen.
    public static Bitmap poster(Context a, JSONObject f, long d) {
        // All coordinates below are absolute pixels on this fixed 1080×1350 canvas.
        int W = 1080, H = 1350;
        Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        // c1–c3 form the background gradient; a1 and a2 are the accents for the title, border and
        // sparkles.
        int c1 = col(f, "c1", "#7c2d12"), c2 = col(f, "c2", "#3f1d0b");
        int c3 = col(f, "c3", "#140a05");
        int a1 = col(f, "a1", "#fde68a"), a2 = col(f, "a2", "#f59e0b");

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Diagonal gradient from the top-left to the bottom-right, with c2 placed at 55% of the
        // way.
        p.setShader(new LinearGradient(0, 0, W, H,
            new int[]{c1, c2, c3}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, W, H, p); p.setShader(null);

        // Two large circles in a1 at 15% opacity.
        p.setColor(U.alpha(a1, .15f));
        cv.drawCircle(W * .85f, H * .12f, 340, p);
        cv.drawCircle(W * .10f, H * .90f, 420, p);

        // The fixed seed makes the 60 specks and the firework rays below identical on every
        // poster.
        seed = 42;
        for (int i = 0; i < 60; i++) {
            // Every third speck (i = 0, 3, 6 …) uses a2, the rest white; opacity ranges from 0.12
            // to 0.42.
            p.setColor(U.alpha((i % 3 == 0) ? a2 : Color.WHITE, (float)(.12 + rand() * .30)));
            cv.drawCircle((float)(W * rand()), (float)(H * rand()), (float)(1 + rand() * 2.6), p);
        }

        String id = f.optString("id");
        // Matches any id containing one of these words, so variants such as "gujaratinewyear" also
        // get fireworks.
        if (id.matches(".*(diwali|newyear|gujaratinewyear).*")) {
            Paint st = new Paint(Paint.ANTI_ALIAS_FLAG);
            st.setStyle(Paint.Style.STROKE); st.setStrokeWidth(2.2f);
            st.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.ADD));
            Paint star = new Paint(Paint.ANTI_ALIAS_FLAG);
            star.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.ADD));
            star.setColor(U.alpha(Color.WHITE, .85f));
            // Each row is a burst's centre x, centre y and maximum ray length.
            float[][] centers = {{190, 905, 72}, {890, 905, 72}, {880, 250, 70}, {200, 240, 60}};
            String[][] pal = {{"#fde047","#86efac"},{"#93c5fd","#f9a8d4"},{"#fdba74","#fef08a"},{"#f0abfc","#fde68a"}};
            for (int ci = 0; ci < 4; ci++) {
                float cx2 = centers[ci][0], cy = centers[ci][1], maxR = centers[ci][2];
                // 48 rays spaced evenly around the circle, each 60–100% of maxR long.
                for (int i = 0; i < 48; i++) {
                    double ang = (i / 48.0) * Math.PI * 2, rad = maxR * (0.6 + rand() * .4);
                    // each ray ends slightly below its circle point
                    float ex = (float)(cx2 + Math.cos(ang) * rad), ey = (float)(cy + Math.sin(ang) * rad + rad * .12);
                    // Each ray fades from transparent at the centre to one of the burst's two
                    // colours, alternating between rays.
                    st.setShader(new LinearGradient(cx2, cy, ex, ey,
                        0x00FFFFFF, U.alpha(Color.parseColor(pal[ci][i % 2]), .85f), Shader.TileMode.CLAMP));
                    // Rays start a quarter of the way out, leaving the centre of the burst empty.
                    cv.drawLine((float)(cx2 + Math.cos(ang) * rad * .25), (float)(cy + Math.sin(ang) * rad * .25), ex, ey, st);
                    cv.drawCircle(ex, ey, 2.2f, star);
                }
            }
        }

        // A rounded frame inset 36 px from each edge; the paint returns to fill afterwards.
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3f);
        p.setColor(U.alpha(a1, .55f));
        cv.drawRoundRect(new RectF(36, 36, W - 36, H - 36), 28, 28, p);
        p.setStyle(Paint.Style.FILL);

        Typeface black = Typeface.create("sans-serif-black", Typeface.NORMAL);
        Typeface bold  = Typeface.create("sans-serif", Typeface.BOLD);
        Typeface med   = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        Typeface reg   = Typeface.create("sans-serif", Typeface.NORMAL);
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTextAlign(Paint.Align.CENTER);
        int cx = W / 2;

        // Header text centred on x = 540; the text-align setting centres each drawText on cx.
        tp.setTypeface(black); tp.setTextSize(56); tp.setColor(a1);
        cv.drawText("MAPLE GADGETS", cx, 130, tp);
        tp.setTypeface(med); tp.setTextSize(26); tp.setColor(U.alpha(Color.WHITE, .75f));
        cv.drawText("Mobile Accessories \u2022 IT \u2022 CCTV Hub \u2014 Sampleton", cx, 172, tp);

        tp.setTypeface(Typeface.DEFAULT); tp.setTextSize(130); tp.setColor(Color.WHITE);
        // The icon is drawn at 130 px with the default typeface, the size that carries its emoji
        // glyph.
        cv.drawText(f.optString("icon"), cx, 330, tp);

        String title = "newyear".equals(id) ? ("Happy New Year " + yearOf(d)) : f.optString("title");
        // Starts at 88 px and shrinks in 4 px steps while the title is wider than 980 px and the
        // size is still above 50, so the smallest size reached is 48 (88, 84 … 52, 48).
        tp.setTypeface(black); tp.setTextSize(88);
        // shrink to fit ~980px
        while (tp.measureText(title) > 980 && tp.getTextSize() > 50) tp.setTextSize(tp.getTextSize() - 4);
        // A horizontal a1-to-a2 gradient 680 px wide centred on the title; the shader is cleared
        // straight after.
        tp.setShader(new LinearGradient(cx - 340, 0, cx + 340, 0, a1, a2, Shader.TileMode.CLAMP));
        cv.drawText(title, cx, 450, tp);
        tp.setShader(null);

        tp.setTypeface(bold); tp.setTextSize(38); tp.setColor(U.alpha(Color.WHITE, .92f));
        // The "nat" subtitle, drawn empty when the festival has none.
        cv.drawText(f.optString("nat"), cx, 512, tp);

        tp.setTypeface(reg); tp.setTextSize(30); tp.setColor(U.alpha(Color.WHITE, .88f));
        // The wish is wrapped to 860 px at 30 px text.
        ArrayList<String> lines = wrap(tp, wish(f, d), 860);
        float y = 590;
        // Lines start at y = 590 and step 46 px, so nine lines put the last baseline at 958.
        for (String ln : lines) { cv.drawText(ln, cx, y, tp); y += 46; }

        // Centres the 720 px pill: (1080 − 720) / 2 = 180.
        float bx = (W - 720) / 2f;
        RectF adr = new RectF(bx, 1000, bx + 720, 1088);
        p.setColor(U.alpha(Color.WHITE, .13f));
        // Filled at 13% white first, then stroked in a2 with the same rounded rectangle.
        cv.drawRoundRect(adr, 44, 44, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f);
        p.setColor(a2); cv.drawRoundRect(adr, 44, 44, p);
        p.setStyle(Paint.Style.FILL);
        tp.setTypeface(bold); tp.setTextSize(40); tp.setColor(Color.WHITE);
        // The baseline at 1057 places 40 px text near the middle of the 1000–1088 pill.
        cv.drawText("\uD83C\uDF10 maplegadgets.example", cx, 1057, tp);

        tp.setTypeface(bold); tp.setTextSize(32); tp.setColor(U.alpha(Color.WHITE, .95f));
        // Contact lines follow below the pill at fixed baselines.
        cv.drawText("+91 90000 00001  \u2022  +91 90000 00002", cx, 1160, tp);
        tp.setTypeface(reg); tp.setTextSize(23); tp.setColor(U.alpha(Color.WHITE, .85f));
        cv.drawText("Shop No.1, Sample Plaza, Market Road, Sampleton", cx, 1204, tp);
        cv.drawText("Mobile Accessories \u2022 Audio \u2022 Computers \u2022 CCTV Installation", cx, 1256, tp);
        return bmp;
    }

    /**
     * Greedy word wrap: each word is added to the current line until the measured width would pass
     * maxW.
     */
    public static ArrayList<String> wrap(TextPaint tp, String text, float maxW) {
        ArrayList<String> out = new ArrayList<String>();
        // Splitting on single spaces turns doubled spaces into empty words, which then add extra
        // spaces to a line.
        String[] words = text.split(" ");
        String line = ""; 
        for (String w : words) {
            String t = line.isEmpty() ? w : line + " " + w;
            // A word wider than maxW on an empty line is kept whole on its own line rather than
            // broken.
            if (tp.measureText(t) > maxW && !line.isEmpty()) { out.add(line); line = w; }
            else line = t;
        }
        // Empty text yields no lines: split gives [""], line stays "" and nothing is added.
        if (!line.isEmpty()) out.add(line);
        return out;
    }
}
