package in.valberen.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/* ============================================================
 *  Screens — every page, panel, sheet and dialog
 * ============================================================ */
final class Screens {

    public Screens() {
    }

    public interface IntCb {
        void on(int index);
    }

    public static void bookVisit(final MainActivity activity) {
        LinearLayout col = U.col();
        // Day, time and reason picked so far; held in an array so the anonymous listeners can
        // write to it.
        final String[] sel = {"", "", "Shopping"};
        // Fixed to Locale.US so weekday and month names come out in English on any device.
        SimpleDateFormat f = new SimpleDateFormat("EEE d MMM", Locale.US);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        final String[] days = new String[7];
        // Index i is i days after today in Asia/Kolkata time; indices 0 and 1 are labelled in
        // words.
        for (int i = 0; i < 7; i++) {
            days[i] = i == 0 ? "Today" : i == 1 ? "Tomorrow" : f.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        // This pass starts again from a fresh calendar and rewrites only indices 2 to 6, leaving
        // the word labels in place.
        for (int i = 0; i < 7; i++) {
            if (i > 1) days[i] = f.format(cal.getTime());
            cal.add(Calendar.DATE, 1);
        }
        final String[] times = {"10 AM", "12 PM", "3 PM", "5 PM", "7 PM", "9 PM"};
        final String[] purposes = {"Shopping", "Repair", "CCTV", "Other"};
        // These defaults must match the start indices passed to choice below (0 for days, 2 for
        // times), and the "Shopping" preset in sel is purposes[0], so an untouched picker sends
        // what it shows.
        sel[0] = days[0];
        sel[1] = times[2];

        col.addView(U.tv(D.t("visitDate"), 13.5f, U.TEXT, 800));
        col.addView(choice(days, 0, new Pick() {
            @Override public void on(int i) { sel[0] = days[i]; }
        }), U.m(U.lpw(), 0, 8, 0, 0));

        TextView lbl = U.tv(D.t("visitTime"), 13.5f, U.TEXT, 800);
        lbl.setPadding(0, U.dp(14), 0, 0);
        col.addView(lbl);
        col.addView(choice(times, 2, new Pick() {
            @Override public void on(int i) { sel[1] = times[i]; }
        }), U.m(U.lpw(), 0, 8, 0, 0));

        TextView lbl2 = U.tv("Reason", 13.5f, U.TEXT, 800);
        lbl2.setPadding(0, U.dp(14), 0, 0);
        col.addView(lbl2);
        col.addView(choice(purposes, 0, new Pick() {
            @Override public void on(int i) { sel[2] = purposes[i]; }
        }), U.m(U.lpw(), 0, 8, 0, 0));

        col.addView(U.waBtn(D.t("bookSend"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes first, the request is logged, then the message is handed to wa.
                activity.closeSheet();
                String msg = "Hi Acme Tech, I want to visit the shop.\n"
                        + "\u2022 Day: " + sel[0] + "\n"
                        + "\u2022 Time: " + sel[1] + "\n"
                        + "\u2022 For: " + sel[2];
                // Same three values as the message, joined on one line with middle dots.
                D.addRequest("Visit", "Day: " + sel[0] + " \u00b7 " + sel[1] + " \u00b7 " + sel[2]);
                activity.wa(msg);
            }
        }), U.m(U.lpw(), 0, 18, 0, 0));

        activity.sheet(D.t("book"), col);
    }

    public static void search(final MainActivity activity) {
        LinearLayout col = body();
        final EditText q = input(activity, "Search products, repairs, CCTV\u2026", InputType.TYPE_CLASS_TEXT);
        col.addView(q);
        final LinearLayout results = U.col();
        add(col, results, 12);
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // Each edit rebuilds the list from scratch.
                results.removeAllViews();
                String needle = q.getText().toString().trim().toLowerCase(Locale.ROOT);
                // Under two characters the popular chips show instead of results; tapping one sets
                // the text, which fires the watcher and runs the search for that word.
                if (needle.length() < 2) {
                    results.addView(U.tv("Popular", 13, U.MUTED, 800));
                    String[] hot = {"charger", "cctv", "repair", "earbuds", "laptop", "AMC"};
                    FlowLayout fl = new FlowLayout(U.ctx, U.dp(8));
                    for (final String h : hot) {
                        View c = U.chip(h, false);
                        c.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                q.setText(h);
                                // Keeps the cursor after the inserted word.
                                q.setSelection(h.length());
                            }
                        });
                        fl.addView(c);
                    }
                    results.addView(fl, U.m(U.lpw(), 0, 8, 0, 0));
                    return;
                }
                int count = 0;
                JSONArray cats = D.arr("cats");
                for (int i = 0; i < cats.length(); i++) {
                    final JSONObject c = cats.optJSONObject(i);
                    JSONArray items = c.optJSONArray("items");
                    // A category can add one hit for itself and more for each matching item; every
                    // one of them opens the same category.
                    if ((D.loc(c.opt("name")) + c.optString("sub")).toLowerCase().contains(needle)) {
                        results.addView(hit(c.optString("icon"), D.loc(c.opt("name")), "Category",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        category(activity, c);
                                    }
                                }));
                        count++;
                    }
                    for (int j = 0; j < items.length(); j++) {
                        final JSONArray it = items.optJSONArray(j);
                        if ((it.optString(0) + " " + it.optString(1)).toLowerCase().contains(needle)) {
                            results.addView(hit(c.optString("icon"), it.optString(0), D.loc(c.opt("name")),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            category(activity, c);
                                        }
                                    }));
                            count++;
                        }
                    }
                }
                JSONArray svcs = D.arr("services");
                for (int i = 0; i < svcs.length(); i++) {
                    final JSONObject s = svcs.optJSONObject(i);
                    if ((s.optString("title") + s.optString("sub") + s.optString("lead"))
                            .toLowerCase().contains(needle)) {
                        results.addView(hit(s.optString("icon"), s.optString("title"), "Service",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        service(activity, s);
                                    }
                                }));
                        count++;
                    }
                }
                JSONObject gds = D.obj("guides");
                Iterator<String> keys = gds.keys();
                while (keys.hasNext()) {
                    final String key = keys.next();
                    JSONObject g = gds.optJSONObject(key);
                    // Matches against the whole serialized guide, so text in any field, and key
                    // names too, can produce a hit.
                    if (g.toString().toLowerCase().contains(needle)) {
                        results.addView(hit(g.optString("icon"), g.optString("title"), "Guide",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        guide(activity, key);
                                    }
                                }));
                        count++;
                    }
                }
                JSONArray tools = D.arr("tools");
                for (int i = 0; i < tools.length(); i++) {
                    final JSONArray t = tools.optJSONArray(i);
                    // Only the label at index 2 is searched; index 0 is the id passed to tool and
                    // index 1 the icon.
                    if (t.optString(2).toLowerCase().contains(needle)) {
                        results.addView(hit(t.optString(1), t.optString(2), "Tool",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tool(activity, t.optString(0));
                                    }
                                }));
                        count++;
                    }
                }
                // Trimmed but not lowercased, so the question goes out as typed.
                final String ask = q.getText().toString().trim();
                results.addView(hit("i-spark", "Ask Acme AI: \u201c" + ask + "\u201d",
                        "Get an instant answer", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.closeAllPages();
                                activity.showTab(5);
                                activity.ai.ask(ask);
                            }
                        }));
                // count leaves out the Ask row, which is always added, so this note shows only
                // when no category, item, service, guide or tool matched.
                if (count == 0) {
                    TextView none = U.tv("No direct match. Ask Acme AI or message us.", 13.5f, U.MUTED, 500);
                    none.setPadding(0, U.dp(10), 0, 0);
                    results.addView(none);
                }
            }
        };
        q.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { run.run(); }
        });
        // First pass runs with the empty field, so the page opens on the popular chips.
        run.run();
        activity.push("Search", col);
        /* let the page settle first, then focus the field and pop the keyboard */
        q.postDelayed(new Runnable() {
            @Override
            public void run() {
                q.requestFocus();
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(q, 0);
            }
        }, 380);
    }

    public static View hit(String icon, String title, String sub, View.OnClickListener on) {
        LinearLayout row = U.row();
        row.setBackground(U.ripple(U.round(U.SURF, 14, U.LINE), 14));
        row.setPadding(U.dp(12), U.dp(10), U.dp(12), U.dp(10));
        row.addView(U.badge(icon, U.BRAND, 36));
        LinearLayout txt = U.col();
        txt.setPadding(U.dp(12), 0, 0, 0);
        txt.addView(U.one(U.tv(title, 14, U.TEXT, 700)));
        txt.addView(U.tv(sub, 12, U.MUTED, 500));
        row.addView(txt, U.wt(1));
        row.addView(U.ico("i-right", 16, U.FAINT));
        U.tap(row, on);
        // The wrapper adds 8 dp below each row as spacing, outside the ripple, so the gap is not
        // part of the tap area.
        LinearLayout wrap = U.col();
        wrap.addView(row);
        wrap.setPadding(0, 0, 0, U.dp(8));
        return wrap;
    }

    /* eye drawn by code — an almond with a pupil, plus a diagonal only
     * while open is set (the classic open / closed eye) */
    public static final class EyeIcon extends Drawable {
        boolean open = false;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int size;
        public EyeIcon(int size, int color) {
            this.size = size;
            paint.setStyle(Paint.Style.STROKE);
            // Stroke scales with size, e.g. a size of 44 px gives 4 px lines.
            paint.setStrokeWidth(size / 11f);
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Bounds are set here so the icon draws at size even when the holder never sets
            // bounds.
            setBounds(0, 0, size, size);
        }
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            float cx = b.exactCenterX(), cy = b.exactCenterY();
            Path almond = new Path();
            almond.moveTo(b.left + w * 0.06f, cy);
            // A quadratic curve reaches only half way to its control point, so with 0.62 each lid
            // peaks 0.31 of the height from the centre, 0.62 of the height between the two lids.
            almond.quadTo(cx, cy - h * 0.62f, b.right - w * 0.06f, cy);
            almond.quadTo(cx, cy + h * 0.62f, b.left + w * 0.06f, cy);
            c.drawPath(almond, paint);
            c.drawCircle(cx, cy, w * 0.14f, paint);
            if (open) c.drawLine(b.left + w * 0.16f, b.bottom - h * 0.16f,
                    b.right - w * 0.16f, b.top + h * 0.16f, paint);
        }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * Alpha and colour filter go on the one shared paint, so they apply to the almond, pupil
         * and diagonal alike.
         */
        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        /**
         * Only strokes are drawn and most pixels stay clear, so the result is never opaque.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /**
     * Receives the index of the chosen option in the array given to choice.
     */
    public interface Pick {
        void on(int idx);
    }

}
