/*
 * Loads a list of shop closures from the cached schedule file, or from the bundled asset if that
 * fails, and keeps it in a static field for reuse. Each closure carries Asia/Kolkata "from" and
 * "until" timestamps plus labels and messages. now() and reopenedToday() compare that list with
 * the current clock, and label(), when() and line() build text from a closure. card() uses these
 * to build the banner view, and returns null when no closure is active and none ended today.
 */
package in.valberen.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shop closure schedule, read from the cached schedule file (Fest.cache)
 * with the bundled festivals.json as fallback (same closures schema).
 *  - card(): the top-of-Explore banner - the closure title while a
 *    closure is active (warm red tones), "We are open again" on the day
 *    it ends (green tones).
 * Dates are Asia/Kolkata wall-clock.
 */
final class Hours {
    /**
     * Filled by all() or replaced by set(). Once it is non-null, all() never reads the files
     * again, so a newer schedule only arrives through set().
     */
    static JSONArray list;

    /** epoch ms for "2026-11-09" (IST midnight) or "2026-11-09T10:16"
        (IST wall clock). 0 on any parse trouble. */
    public static long ist(String s) {
        try {
            // Inputs longer than ten characters get the date-time pattern. A bare date parses to
            // midnight Kolkata time. A null input throws on length() and returns 0.
            SimpleDateFormat fmt = new SimpleDateFormat(
                    s.length() > 10 ? "yyyy-MM-dd'T'HH:mm" : "yyyy-MM-dd",
                    Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            // Cuts anything past the minutes, such as seconds or an offset, so the 16-character
            // pattern can parse it. Callers read the 0 returned on failure as "no valid time".
            if (s.length() > 16) s = s.substring(0, 16);
            return fmt.parse(s).getTime();
        } catch (Exception e) { return 0; }
    }

    /**
     * A null argument leaves the current list in place.
     */
    public static void set(JSONArray a) { if (a != null) list = a; }

    public static JSONArray all(Context ctx) {
        if (list != null) return list;
        // If the file is unreadable, holds bad JSON or has no "closures" array, list stays null
        // and the asset below is tried.
        try { // cached copy wins
            File f = Fest.cache(ctx);
            if (f.exists()) list = new JSONObject(Fest.read(
                    new FileInputStream(f))).optJSONArray("closures");
        } catch (Exception e) { /* fall through */ }
        if (list == null) {
            try { // bundled asset fallback
                list = new JSONObject(Fest.read(ctx.getAssets()
                        .open("festivals.json"))).optJSONArray("closures");
            } catch (Exception e) { /* none */ }
        }
        // An empty array lets callers loop without null checks. Because list is then non-null,
        // later calls skip both file reads.
        if (list == null) list = new JSONArray();
        return list;
    }

    /** The closure covering now, or null. */
    public static JSONObject now() {
        try {
            JSONArray a = all(U.ctx);
            long t = System.currentTimeMillis();
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.optJSONObject(i);
                if (c == null) continue;
                long from = ist(c.optString("from")),
                     until = ist(c.optString("until"));
                // A closure matches only if both times parsed and "until" is after "from". The
                // current time must fall in the half-open range [from, until). At exactly "until"
                // it stops matching here and reopenedToday() can pick it up. The first match in
                // list order wins.
                if (from > 0 && until > from && t >= from && t < until) return c;
            }
        } catch (Exception e) { /* none */ }
        return null;
    }

    /** First closure that already ended today - the "We are open again"
        window. */
    public static JSONObject reopenedToday() {
        try {
            JSONArray a = all(U.ctx);
            long t = System.currentTimeMillis();
            SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd", Locale.US);
            d.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
            // Today's Kolkata calendar day, as yyyyMMdd, is compared with the Kolkata day of
            // "until". A closure that ended mid-morning therefore matches for the rest of that
            // day, whatever the device's time zone.
            String today = d.format(new java.util.Date(t));
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.optJSONObject(i);
                if (c == null) continue;
                long until = ist(c.optString("until"));
                // Skips closures whose end failed to parse or has not been reached yet.
                if (until <= 0 || t < until) continue;
                if (today.equals(d.format(new java.util.Date(until)))) return c;
            }
        } catch (Exception e) { /* none */ }
        return null;
    }

    /** i18n-aware reason, e.g. "Diwali". */
    public static String label(JSONObject c) {
        JSONObject lb = c.optJSONObject("label");
        // Uses the entry for the current language, then "en", then an empty string. An empty
        // result switches to the "Closed till" text built from "reopen".
        String s = lb == null ? "" : lb.optString(D.lang, lb.optString("en", ""));
        return s.length() == 0 ? "Closed till " + c.optString("reopen", "the holiday ends") : s;
    }

    /** "Mon 9 Nov, 2 PM" of the reopen instant. */
    public static String when(JSONObject c) {
        long until = ist(c.optString("until"));
        SimpleDateFormat d = new SimpleDateFormat("EEE d MMM, h", Locale.US);
        d.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat m = new SimpleDateFormat("mm", Locale.US);
        m.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat ap = new SimpleDateFormat("a", Locale.US);
        ap.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        java.util.Date when = new java.util.Date(until);
        String mm = m.format(when);
        // Three formatters let the minutes be dropped when they are "00". So 14:00 shows as "…, 2
        // PM" and 14:30 as "…, 2:30 PM", with AM/PM upper-cased.
        return d.format(when) + ("00".equals(mm) ? "" : ":" + mm) + " " + ap.format(when).toUpperCase(Locale.US);
    }

    public static String line(JSONObject c) {
        // Single-line summary: the label, then "opens", then the reopen time from when().
        return label(c) + " \u00B7 opens " + when(c);
    }

    /** Explore top-of-list banner; null when open and not just reopened. */
    public static View card(final MainActivity activity) {
        try {
            // reopenedToday() is only consulted when nothing is active, so an active closure
            // always takes precedence over a reopen notice.
            JSONObject closed = now(), reopened = (closed == null) ? reopenedToday() : null;
            if (closed == null && reopened == null) return null;
            boolean isClosed = closed != null;
            JSONObject c = isClosed ? closed : reopened;
            LinearLayout card = U.col();
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    isClosed ? new int[]{0xFF7C1D1D, 0xFF9A3412}
                             : new int[]{0xFF065F46, 0xFF0F766E});
            bg.setCornerRadius(U.dp(20));
            card.setBackground(bg);
            card.setPadding(U.dp(16), U.dp(14), U.dp(16), U.dp(14));
            // The accent colours the headline text and fills the hours pill. The pill's text
            // reuses the gradient's first colour.
            final int accent = isClosed ? 0xFFFDE68A : 0xFFBBF7D0;

            LinearLayout top = U.row();
            top.addView(U.tv(isClosed ? "\uD83E\uDE94" : "\uD83C\uDF89", 26, 0xFFFFFFFF, 400));
            TextView headline = U.tv(isClosed ? c.optString("title", label(c))
                    : "We are open again \u00B7 " + c.optString("reopen", "Today"), 16.5f, accent, 800);
            headline.setPadding(U.dp(10), 0, 0, 0);
            top.addView(headline, U.wt(1f));
            card.addView(top);

            TextView msg = U.tv(isClosed ? c.optString("msg")
                    : c.optString("openMsg", "We are open again from today."),
                    13.5f, U.alpha(Color.WHITE, 0.92f), 500);
            msg.setPadding(0, U.dp(8), 0, 0);
            card.addView(msg);

            LinearLayout actions = U.row();
            actions.setPadding(0, U.dp(10), 0, 0);
            // While closed, the "reopen" text and a separator appear before when(c) only if
            // "reopen" is non-empty. For example, "Monday" gives "Opens Monday · " followed by the
            // formatted time.
            TextView hours = U.tv(isClosed
                    ? "Opens " + (c.optString("reopen").length() > 0 ? c.optString("reopen") + " \u00B7 " : "") + when(c)
                    : "Open today 8 AM \u2013 10 PM", 12.5f,
                    isClosed ? 0xFF7C1D1D : 0xFF065F46, 800);
            hours.setBackground(U.round(accent, 99));
            hours.setPadding(U.dp(12), U.dp(6), U.dp(12), U.dp(6));
            actions.addView(hours, U.wt(1f));
            if (isClosed) {
                TextView ask = U.tv("WhatsApp", 12.5f, Color.WHITE, 700);
                ask.setBackground(U.round(Color.TRANSPARENT, 99, U.alpha(Color.WHITE, 0.6f)));
                ask.setPadding(U.dp(12), U.dp(6), U.dp(12), U.dp(6));
                U.tap(ask, new View.OnClickListener() { @Override public void onClick(View v) {
                    activity.wa("Hello Maple Traders, I have a question (I know the shop is closed till "
                            + c.optString("reopen", "the holiday ends") + ").");
                }});
                // Wrap width keeps the button at its natural size, while the hours pill takes the
                // remaining weight.
                LinearLayout.LayoutParams askLp = U.lpw();
                askLp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                askLp.leftMargin = U.dp(8);
                actions.addView(ask, askLp);
            }
            card.addView(actions);
            // The accessibility description joins the headline and message text.
            card.setContentDescription(headline.getText() + ". " + msg.getText());
            return card;
        } catch (Throwable t) {
            MainActivity.logCrash(activity, "hours-card", t);
            return null;
        }
    }
}
