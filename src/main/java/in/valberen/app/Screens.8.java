package in.valberen.app;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Screens {

    /** =================================================================== CCTV PLANNER */

    public interface Pick { void on(int i); }

    /**
     * Builds the CCTV planner screen. Place, camera count, quality, days and extras all feed one
     * upd pass, which refreshes the preview, the summary and the recommendation. The footer
     * buttons send or copy the latest result.
     */
    public static void planner(MainActivity a) {
        LinearLayout l = body();
        l.addView(U.p(D.t("plannerSub") +
                ". Pick your place, type how many cameras you need and send it to us. We reply on WhatsApp with the best price."));

        JSONObject p = D.obj("planner");
        // Holds the untranslated place keys. Labels are translated only for display and in
        // outgoing text.
        String[] places = D.strings(p.optJSONArray("places")).toArray(new String[0]);
        // Place labels as shown to the user
        String[] placesAsShown = new String[places.length];
        for (int i = 0; i < places.length; i++) placesAsShown[i] = D.t(places[i]);
        JSONArray days = p.optJSONArray("days");
        String[] dayLabels = new String[days.length()];
        for (int i = 0; i < dayLabels.length; i++) dayLabels[i] = days.optInt(i) + " days";
        String[] calcKeys = {"2", "4", "5", "8"};
        String[] qualityNames  = {"2MP HD", "4MP", "5MP", "8MP 4K"};
        String[] extraList = {"Audio recording", "Colour night vision", "Wi-Fi cameras", "Alarm / siren", "TV / monitor", "Mobile live view"};
        // Positions match extraList. The spec text reads extras[0] to extras[4] by index, so
        // reordering either array changes the wording.
        boolean[] extras = {false, true, false, false, false, true};

        // Holds indexes: place, camera count, days option and quality. The place, quality and days
        // defaults must match the initial selections passed to choice and segment below. The days
        // default picks the second option when there are two or more.
        int[] sel = {0, 4, Math.min(1, days.length() - 1), 0}; // place, cams, days, quality
        // One-element holders let the anonymous handlers below write values that other handlers
        // read, because captured locals must be effectively final.
        String[] plannerResult = {"", ""}; // [0]=equipment text, [1]=extras text (for handlers)

        // Preview of the system for this place + camera count; upd below updates it in place.
        Fx.Plan preview = new Fx.Plan(a);
        add(l, preview, 14);

        EditText nameIn = input(a, "Your name (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText areaIn = input(a, "Area / city (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        TextView summary = U.one(U.tv("", 13f, U.TEXT, 800));

        // recommendation panel (filled by upd)
        LinearLayout result = U.card();
        result.setBackground(U.round(U.BRAND_SOFT, 18f));

        Runnable upd = new Runnable() {
            public void run() {
                // Each call rebuilds the whole result panel from scratch, so nothing from an
                // earlier selection is left behind.
                result.removeAllViews();
                int cams = sel[1];
                int dayCount = days.optInt(sel[2]);
                // calcKeys is indexed by the same sel[3] as qualityNames, so both arrays must stay
                // aligned. The value 21 is used when the rate object has no entry for that key.
                double rate = D.C.optJSONObject("calcRate").optDouble(calcKeys[sel[3]], 21);

                // Rounds the camera count up to the next channel size: 5 cameras give 8 channels
                // and 17 give 32. Since the count is held to 1..64, the final 64 always fits.
                int ch = cams <= 4 ? 4 : cams <= 8 ? 8 : cams <= 16 ? 16 : cams <= 32 ? 32 : 64;
                // Storage need is cameras × rate × days / 1000. For example, 4 cameras at the
                // default rate 21 for 30 days gives 2520 / 1000 = 2.52 TB.
                double needTb = cams * rate * dayCount / 1000.0;
                String disk = null;
                double diskSize = 0;
                int[] presets = {1, 2, 4, 6, 8, 10, 12, 16};
                // Takes the first preset at or above the need, so 2.52 TB becomes 4 TB. Presets
                // must stay in ascending order or a smaller disk could be picked.
                for (int pr : presets) { if (pr >= needTb) { disk = pr + " TB"; diskSize = pr; break; } }
                // Above 16 TB, the need is split over 8 TB disks. For example, 20 TB gives
                // ceil(2.5) = 3, shown as "3 × 8 TB" with diskSize 24.
                if (disk == null) {
                    int n = (int) Math.ceil(needTb / 8);
                    disk = n + " × 8 TB"; diskSize = n * 8;
                }

                String place = places[sel[0]];
                String durability = qualityNames[sel[3]];
                // Compares the raw place key, not the shown label, so the check does not depend on
                // translation.
                String mount = place.equals("home_") ? "Indoor + outdoor, " : "Weather-proof, ";

                // Update the preview for the current place + camera count.
                preview.set(sel[0], cams);

                // summary line
                summary.setText(cams + " cameras · " + disk + " · " + dayCount + " days");

                ViewGroup chips = U.row();
                double[][] vals = {{cams, 0}, {diskSize, 0}, {ch, 0}};
                String[] unit = {"", " TB", ""};
                String[] lab = {"Cameras", "Storage", "Channels"};
                for (int i = 0; i < 3; i++) {
                    LinearLayout c = U.col();
                    c.setGravity(Gravity.CENTER);
                    c.setBackground(U.round(U.SURF, 14f));
                    c.setPadding(0, U.dp(12f), 0, U.dp(12f));
                    TextView big = U.tv("0", 22f, i == 1 ? U.BLUE : U.BRAND, 800);
                    big.setGravity(Gravity.CENTER);
                    c.addView(big);
                    TextView sub = U.tv(lab[i], 11.5f, U.MUTED, 600);
                    sub.setGravity(Gravity.CENTER);
                    c.addView(sub);
                    LinearLayout.LayoutParams lp = U.wt(1f);
                    if (i > 0) lp.leftMargin = U.dp(8f);
                    chips.addView(c, lp);
                    // The count-ups are staggered 60 ms apart, so the three chips start one after
                    // another.
                    U.countUp(big, vals[i][0], 0, unit[i], i * 60L);
                }
                result.addView(chips);

                // recommended components as icon rows, built from the real selection
                TextView reqTitle = U.tv(D.t("recommended"), 13f, U.BRAND, 800);
                reqTitle.setPadding(0, U.dp(16f), 0, U.dp(10f));
                result.addView(reqTitle);

                String vis = extras[1] ? "colour night vision" : "IR night vision";
                String[][] specs = {
                        {"i-cam", cams + " × " + durability + " cameras", mount + vis + (extras[0] ? ", with audio" : "") + (extras[2] ? ", Wi-Fi" : "")},
                        {"i-pc", ch + "-channel " + (place.equals("factory") || extras[2] || sel[3] >= 2 ? "NVR" : "DVR/NVR"),
                                (ch - cams > 0 ? "Room to add " + (ch - cams) + " more cameras later" : "All channels used. Ask us for the next size up to add more later")},
                        {"i-clock", disk + " surveillance hard disk", "About " + dayCount + " days of recording (needs ~" + String.format(Locale.US, "%.1f", needTb) + " TB)"},
                        {"i-mob", "Power supply, cabling and live view", "Mobile app setup by our team" + (extras[3] ? ", plus alarm / siren" : "") + (extras[4] ? ", plus monitor" : "")},
                };
                StringBuilder planEq = new StringBuilder();
                // The mobile row is replaced by a generic installation line in the sent and copied
                // text.
                for (String[] s : specs) planEq.append("\n• ").append(s[0].equals("i-mob") ? "Installation, power supply and cabling" : s[1]);
                StringBuilder planExtras = new StringBuilder();
                for (int i = 0; i < extraList.length; i++) if (extras[i]) { if (planExtras.length() > 0) planExtras.append(", "); planExtras.append(extraList[i]); }
                // hand the latest plan to the send and copy buttons
                plannerResult[0] = planEq.toString();
                plannerResult[1] = planExtras.toString();
                // The bound 4 must equal the number of rows in specs.
                for (int i = 0; i < 4; i++) {
                    LinearLayout row = iconRow(specs[i][0], specs[i][1], specs[i][2],
                            i % 2 == 0 ? U.BRAND : U.BLUE);
                    result.addView(row, U.m(U.lpw(), 0, i == 0 ? 0 : 12, 0, 0));
                    U.enter(row, i);
                }
            }
        };

        // place picker
        TextView plabel = U.tv(D.t("place"), 14f, U.TEXT, 800);
        plabel.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(plabel);
        l.addView(choice(placesAsShown, 0, new Pick() { public void on(int i) { sel[0] = i; upd.run(); } }));

        // ---- Camera count: type any number, or use the − / + buttons (1 to 64) ----
        TextView cl = U.tv(D.t("cams") + "  (type 1 to 64)", 14f, U.TEXT, 800);
        cl.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(cl);

        ViewGroup step = U.row();
        final EditText camEdit = new EditText(a);
        camEdit.setText(String.valueOf(sel[1]));
        camEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Two digits allow at most 99. The over-64 branch below handles 65 to 99.
        camEdit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2) });
        camEdit.setGravity(Gravity.CENTER);
        camEdit.setTextSize(U.TS * 26f);
        camEdit.setTypeface(U.F8);
        camEdit.setTextColor(U.TEXT);
        camEdit.setHintTextColor(U.FAINT);
        camEdit.setHint("4");
        camEdit.setSelectAllOnFocus(true);
        camEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        camEdit.setBackground(U.round(U.SURF2, 14f, U.LINE));
        camEdit.setPadding(0, 0, 0, 0);
        // Set while setCams writes the box, so the watcher skips its own write-back instead of
        // treating it as typing.
        final boolean[] ours = {false};              // so we can change the text without looping
        final Runnable setCams = new Runnable() {    // write the value back into the box + refresh
            public void run() {
                ours[0] = true;
                camEdit.setText(String.valueOf(sel[1]));
                camEdit.setSelection(camEdit.getText().length());
                ours[0] = false;
                U.pop(camEdit);
                upd.run();
            }
        };
        // Typing a number updates the preview and the result; empty or invalid values are ignored.
        camEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Skips the text change caused by setCams.
                if (ours[0]) return;
                int v;
                try { v = Integer.parseInt(s.toString().trim()); } catch (Exception e) { return; }
                // Empty, non-numeric or zero input leaves sel[1] unchanged. The box is restored to
                // the last valid count when focus leaves.
                if (v < 1) return;                       // wait for a number bigger than zero
                // Clamps to 64 and rewrites the box, so "99" is shown as "64".
                if (v > 64) { sel[1] = 64; setCams.run(); a.toast("Up to 64 cameras. For more, call us."); return; }
                // Avoids rebuilding the panel when the number did not change.
                if (v == sel[1]) return;
                sel[1] = v;
                upd.run();
            }
        });
        // When you tap Done or leave the box, write the number back and refresh.
        camEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // On blur, the box is rewritten with the committed count, so an empty box shows the
            // last valid number again.
            public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) setCams.run(); }
        });
        camEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent e) {
                a.hideKeyboard();
                setCams.run();
                // Returns true for every action id, so the keyboard's default handling is always
                // consumed.
                return true;
            }
        });

        final LinearLayout minus = U.ghost("−", null, new View.OnClickListener() {
            // The − and + buttons keep the count within 1..64, the same range as typing.
            public void onClick(View v) { if (sel[1] > 1) { sel[1]--; setCams.run(); } }
        });
        final LinearLayout plus = U.primary("+", null, new View.OnClickListener() {
            public void onClick(View v) { if (sel[1] < 64) { sel[1]++; setCams.run(); } }
        });
        bigGlyph(minus); bigGlyph(plus);

        step.addView(minus, U.lp(U.dp(64f), U.dp(56f)));
        LinearLayout.LayoutParams pEdit = new LinearLayout.LayoutParams(0, U.dp(56f), 1);
        pEdit.leftMargin = U.dp(10f); pEdit.rightMargin = U.dp(10f);
        step.addView(camEdit, pEdit);
        step.addView(plus, U.lp(U.dp(64f), U.dp(56f)));
        l.addView(step);

        int[] quick = {2, 4, 6, 8, 12, 16, 24, 32};
        String[] quickL = new String[quick.length];
        for (int i = 0; i < quick.length; i++) quickL[i] = String.valueOf(quick[i]);
        HorizontalScrollView qs = new HorizontalScrollView(a);
        qs.setHorizontalScrollBarEnabled(false);
        ViewGroup qr = U.row();
        for (int i = 0; i < quick.length; i++) {
            final int q = quick[i];
            View cell = U.chip(q + " cams", false);
            // The keyboard is hidden first, so the box loses focus before the quick value is
            // written.
            cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { a.hideKeyboard(); sel[1] = q; setCams.run(); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.leftMargin = U.dp(8f);
            qr.addView(cell, lp);
        }
        qs.addView(qr);
        add(l, qs, 10);

        TextView q = U.tv("Camera quality", 14f, U.TEXT, 800);
        q.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(q);
        l.addView(segment(qualityNames, 0, new Pick() { public void on(int i) { sel[3] = i; upd.run(); } }));

        TextView d = U.tv(D.t("days"), 14f, U.TEXT, 800);
        d.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(d);
        l.addView(segment(dayLabels, sel[2], new Pick() { public void on(int i) { sel[2] = i; upd.run(); } }));

        TextView exTitle = U.tv("Extras (tap to add)", 14f, U.TEXT, 800);
        exTitle.setPadding(0, U.dp(16f), 0, U.dp(8f));
        l.addView(exTitle);
        ViewGroup ex = new FlowLayout(a, U.dp(8f));
        for (int i = 0; i < extraList.length; i++) {
            final int idx = i;
            final TextView c = U.chip((extras[i] ? "✓ " : "+ ") + extraList[i], extras[i]);
            c.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    extras[idx] = !extras[idx];
                    c.setText((extras[idx] ? "✓ " : "+ ") + extraList[idx]);
                    c.setTextColor(extras[idx] ? 0xFFFFFFFF : U.TEXT);
                    c.setBackground(extras[idx] ? U.round(U.BRAND, 999f) : U.round(U.SURF2, 999f, U.LINE));
                    c.setScaleX(0.9f);
                    c.setScaleY(0.9f);
                    // The later setInterpolator call wins, so the chip uses the overshoot bounce.
                    c.animate().setStartDelay(0).setInterpolator(U.AD).scaleX(1).scaleY(1).setDuration(300)
                            .setInterpolator(new OvershootInterpolator(3)).start();
                    upd.run();
                }
            });
            ex.addView(c);
        }
        l.addView(ex);

        add(l, result, 18);

        TextView nl = U.tv("Your details", 14f, U.TEXT, 800);
        nl.setPadding(0, U.dp(18f), 0, U.dp(8f));
        l.addView(nl);
        l.addView(nameIn);
        add(l, areaIn, 10);

        // where does this go? be explicit so people don't think it's lost
        ViewGroup where = U.card();
        LinearLayout ww = U.row();
        ww.setGravity(Gravity.TOP);
        ww.addView(U.badge("i-wa", U.WA, 42));
        LinearLayout wt = U.col();
        wt.setPadding(U.dp(12f), 0, 0, 0);
        wt.addView(U.tv("Where does my quotation go?", 14.5f, U.TEXT, 800));
        wt.addView(U.tv("Tap \"Send quotation\" below. WhatsApp opens with your plan already typed, addressed to Acme Security (+91 90000 00000). Just press send in WhatsApp. We reply with the price, open 8 AM – 10 PM.", 13f, U.MUTED, 500), U.m(U.lpw(), 0, 4, 0, 0));
        wt.addView(U.tv("A copy is saved in My requests in this app.", 12.5f, U.OK, 700), U.m(U.lpw(), 0, 6, 0, 0));
        ww.addView(wt, U.wt(1f));
        where.addView(ww);
        add(l, where, 16);

        // ---- footer: slim summary + send actions that stay on screen ----
        View.OnClickListener go = new View.OnClickListener() {
            public void onClick(View v) {
                // Commits any half-typed value and reruns upd, so plannerResult matches the box
                // before the message is built.
                a.hideKeyboard(); setCams.run();
                int cams = sel[1], dayCount = days.optInt(sel[2]);
                String nm = nameIn.getText().toString().trim();
                String ar = areaIn.getText().toString().trim();
                StringBuilder msg = new StringBuilder("Hi Acme Security, I want a CCTV quotation.");
                if (!nm.isEmpty()) msg.append("\n• Name: ").append(nm);
                if (!ar.isEmpty()) msg.append("\n• Area: ").append(ar);
                msg.append("\n• Place: ").append(D.t(places[sel[0]]));
                msg.append("\n• Cameras: ").append(cams).append(" × ").append(qualityNames[sel[3]]);
                msg.append("\n• Recording: ").append(dayCount).append(" days");
                if (!plannerResult[1].isEmpty()) msg.append("\n• Extras: ").append(plannerResult[1]);
                msg.append("\n\nSuggested setup:").append(plannerResult[0]);
                // The request is saved before WhatsApp opens, so it is kept even if the user never
                // presses send.
                D.addRequest("CCTV quotation", cams + " × " + qualityNames[sel[3]] + " · " + dayCount + " days · " + D.t(places[sel[0]]) + (plannerResult[1].isEmpty() ? "" : " · " + plannerResult[1]));
                a.toast("Saved in My requests. Opening WhatsApp…");
                a.wa(msg.toString());
            }
        };

        // The action bar does not scroll with the form; it sits at the bottom edge like a sticky footer.
        LinearLayout actions = U.col();
        actions.setBackground(U.round(U.SURF, 0f));
        actions.setElevation(U.dp(12f));
        actions.setPadding(U.dp(16f), U.dp(10f), U.dp(16f), U.dp(12f));

        LinearLayout sumRow = U.row();
        sumRow.addView(U.ico("i-cam", 16, U.BRAND), U.lp(U.dp(16f), U.dp(16f)));
        LinearLayout.LayoutParams sp = U.wt(1f);
        sp.leftMargin = U.dp(8f);
        sumRow.addView(summary, sp);
        sumRow.addView(U.tv("to +91 90000 00000", 11.5f, U.MUTED, 600));
        actions.addView(sumRow);

        ViewGroup btns = U.row();
        btns.addView(U.ghost("Call", "i-phone", new View.OnClickListener() { public void onClick(View v) { a.callSheet(); } }), U.lp(-2, U.dp(52f)));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0, U.dp(52f), 1);
        gp.leftMargin = U.dp(10f);
        btns.addView(U.waBtn("Send quotation", go), gp);
        actions.addView(btns, U.m(U.lpw(), 0, 8, 0, 0));

        // "Copy" lets people paste their plan anywhere else
        add(l, U.ghost("Copy quotation text", "i-copy", new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the summary and plannerResult as left by the last upd run. This handler
                // does not call setCams.
                StringBuilder sb = new StringBuilder("CCTV quotation – ").append(summary.getText());
                sb.append("\nPlace: ").append(D.t(places[sel[0]]));
                if (!plannerResult[1].isEmpty()) sb.append("\nExtras: ").append(plannerResult[1]);
                sb.append(plannerResult[0]);
                a.copy(sb.toString());
            }
        }), 12);

        // The first run fills the summary, preview and result panel, and sets plannerResult before
        // any button can read it.
        upd.run();

        LinearLayout stack = U.col();
        stack.setTag("fill");
        // Zero height with weight 1 gives the scroll area the remaining space, which keeps the
        // action bar pinned below it.
        stack.addView(a.scroll(l), new LinearLayout.LayoutParams(-1, 0, 1));
        stack.addView(actions, U.lpw());

        // slide the action bar up into place
        actions.setTranslationY(U.dp(120f));
        // The bar starts 120 dp below its place. The later calls win, so it waits 250 ms and
        // slides up with the decelerate curve over 420 ms.
        actions.animate().setStartDelay(0).setInterpolator(U.AD).translationY(0)
                .setStartDelay(250).setDuration(420)
                .setInterpolator(new DecelerateInterpolator(2)).start();

        a.push(D.t("planner"), stack);
    }

}
