package in.valberen.app;
import android.graphics.Color;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builders for the app's screens. */
final class Screens {

  public interface Pick { void on(int i); }
  public interface IntCb { void on(int v); }

  // ---- reusable widgets -------------------------------------------------

  public static FlowLayout choice(final String[] opts, final int cur, final Pick pick) {
    final FlowLayout g = new FlowLayout(U.ctx, U.dp(8));
    // Starting at -1 means no chip is shown as selected.
    final int[] sel = {cur};
    for (int i = 0; i < opts.length; i++) {
      final int idx = i;
      final TextView c = U.chip(opts[i], i == cur);
      c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        sel[0] = idx;
        // Every child is restyled, so the group must hold only the chips added here.
        for (int j = 0; j < g.getChildCount(); j++) {
          TextView cc = (TextView) g.getChildAt(j);
          boolean on = j == idx;
          cc.setTextColor(on ? Color.WHITE : U.TEXT);
          cc.setBackground(on ? U.round(U.BRAND, 999) : U.round(U.SURF2, 999, U.LINE));
        }
        // gentle pop on the newly chosen chip
        c.setScaleX(0.9f); c.setScaleY(0.9f);
        // The later setInterpolator call replaces the earlier one, so the overshoot curve is the
        // one used.
        c.animate().setStartDelay(0).setInterpolator(U.AD).scaleX(1f).scaleY(1f)
            .setDuration(300).setInterpolator(new OvershootInterpolator(3f)).start();
        pick.on(idx);
      }});
      g.addView(c);
    }
    return g;
  }

  /** Editable number stepper − [value] +. Value may be typed; capped at max.
   *  Input length is limited to the digits in {@code max}. */
  public static LinearLayout numStepper(final MainActivity a, final int initial, final int min, final int max, final IntCb cb) {
    LinearLayout row = U.row();
    final int[] val = {initial};

    final EditText f = new EditText(a);
    f.setText(String.valueOf(initial));
    f.setInputType(InputType.TYPE_CLASS_NUMBER);
    // The length is the digit count of max, so max 64 allows two digits. A typed 99 still gets
    // past this filter and is clamped below.
    f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(String.valueOf(max).length())});
    f.setGravity(Gravity.CENTER);
    f.setTextSize(U.TS * 24);
    f.setTypeface(U.F8);
    f.setTextColor(U.TEXT);
    f.setHintTextColor(U.FAINT);
    f.setSelectAllOnFocus(true);
    // Show a "Done" action on the keyboard.
    f.setImeOptions(EditorInfo.IME_ACTION_DONE);
    f.setBackground(U.round(U.SURF2, 14, U.LINE));
    f.setPadding(0, 0, 0, 0);

    // Set while sync writes the text itself, so afterTextChanged skips that change instead of
    // parsing and committing it a second time.
    final boolean[] guard = {false};
    // This always reports val through cb, even when it did not change. Focus loss and Done both
    // call it, so cb can run twice for one edit.
    final Runnable sync = new Runnable() {
      public void run() {
        guard[0] = true;
        f.setText(String.valueOf(val[0]));
        f.setSelection(f.getText().length());
        guard[0] = false;
        U.pop(f);
        cb.on(val[0]);
      }
    };
    f.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
      public void onTextChanged(CharSequence s, int st, int b2, int c2) {}
      public void afterTextChanged(Editable s) {
        if (guard[0]) return;
        int v;
        // An empty or partial entry does not parse; the last good value stays in val until sync
        // restores it on Done or blur.
        try { v = Integer.parseInt(s.toString().trim()); } catch (Exception e) { return; /* mid-edit */ }
        // A value under min is left in the field without being committed, so a multi-digit number
        // can be typed. Done or blur then puts back the last committed value.
        if (v < min) return;                // let the digit be typed; commit on Done/blur
        // An entry over max is written back as max, which reports max through cb, and a toast says
        // why.
        if (v > max) { val[0] = max; sync.run(); a.toast("Maximum is " + max); return; }
        // An in-range value is committed without rewriting the field, so the cursor stays put. cb
        // fires only when the value changes.
        if (v != val[0]) { val[0] = v; cb.on(v); }
      }
    });
    // Out of the field (tap elsewhere): snap empty/invalid back to a sane value.
    f.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) { if (!hasFocus) sync.run(); }
    });
    // Done on the keypad: dismiss the keyboard and finalize.
    f.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        a.hideKeyboard();
        sync.run();
        return true;
      }
    });

    final LinearLayout minus = U.ghost("\u2212", null, new View.OnClickListener() { public void onClick(View v) {
      // The buttons move one step at a time and stop at min and max.
      if (val[0] > min) { val[0]--; sync.run(); }
    }});
    final LinearLayout plus = U.primary("+", null, new View.OnClickListener() { public void onClick(View v) {
      if (val[0] < max) { val[0]++; sync.run(); }
    }});
    bigGlyph(minus);
    bigGlyph(plus);

    row.addView(minus, U.lp(U.dp(60), U.dp(52)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, U.dp(52), 1f);
    lp.leftMargin = U.dp(10); lp.rightMargin = U.dp(10);
    row.addView(f, lp);
    row.addView(plus, U.lp(U.dp(60), U.dp(52)));
    // The tag holds the EditText so callers holding only the row can reach the field.
    row.setTag(f);
    return row;
  }

  /** The −/+ glyphs should read larger than the word labels. */
  public static void bigGlyph(ViewGroup b) {
    // Only direct TextView children are enlarged; nested views keep their size.
    for (int i = 0; i < b.getChildCount(); i++) {
      if (b.getChildAt(i) instanceof TextView) ((TextView) b.getChildAt(i)).setTextSize(U.TS * 24);
    }
  }

  /** Pushes a screen with a bottom bar to call or send on WhatsApp. */
  public static void pushWithSend(final MainActivity a, String title, LinearLayout body, TextView heroSub,
      String cta, final View.OnClickListener onSend) {
    LinearLayout root = U.col();
    root.setTag("fill");
    // A height of 0 with weight 1 lets the scroll area take all remaining space, keeping the bar
    // pinned at the bottom.
    root.addView(a.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));

    // Bottom action bar
    LinearLayout bar = U.col();
    bar.setBackgroundColor(U.SURF);
    bar.setElevation(U.dp(12));
    bar.setPadding(U.dp(16), U.dp(10), U.dp(16), U.dp(12));
    LinearLayout info = U.row();
    info.addView(U.ico("i-wa", 15, U.WA), U.lp(U.dp(15), U.dp(15)));
    TextView sub = heroSub != null ? heroSub : U.one(U.tv("Sends to Nova Techworks on WhatsApp", 12.5f, U.TEXT, 700));
    LinearLayout.LayoutParams slp = U.wt(1);
    slp.leftMargin = U.dp(8);
    info.addView(sub, slp);
    info.addView(U.tv("+91 55501 23456", 11.5f, U.MUTED, 600));
    bar.addView(info);

    LinearLayout btns = U.row();
    btns.addView(U.ghost("Call", "i-phone", new View.OnClickListener() { public void onClick(View v) { a.callSheet(); } }),
        U.lp(ViewGroup.LayoutParams.WRAP_CONTENT, U.dp(52)));
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, U.dp(52), 1);
    bp.leftMargin = U.dp(10);
    btns.addView(U.waBtn(cta, new View.OnClickListener() { public void onClick(View v) {
      a.hideKeyboard();
      a.toast("Saved in My requests. Opening WhatsApp\u2026");
      // The keyboard is hidden and the toast shown before the caller's send action runs.
      onSend.onClick(v);
    }}), bp);
    bar.addView(btns, U.m(U.lpw(), 0, 8, 0, 0));
    root.addView(bar, U.lpw());
    // slide the action bar up into place
    bar.setTranslationY(U.dp(120));
    // The later calls win: the bar waits 250 ms, then decelerates into place.
    bar.animate().setStartDelay(0).setInterpolator(U.AD).translationY(0f)
        .setStartDelay(250)
        .setDuration(420).setInterpolator(new DecelerateInterpolator(2)).start();
    a.push(title, root);
  }

  // ---- wizards ----------------------------------------------------------

  public static void wizard(final MainActivity a, String key) {
    final JSONObject spec = D.obj("wizards").optJSONObject(key);
    LinearLayout body = body();
    // header art
    LinearLayout top = U.row();
    top.addView(new Fx.Orbit(a, spec.optString("art"), U.BRAND), U.lp(U.dp(84), U.dp(84)));
    TextView lead = U.p(spec.optString("lead"));
    lead.setPadding(U.dp(14), 0, 0, 0);
    top.addView(lead, U.wt(1));
    body.addView(top);

    final Map<String, String> answers = new HashMap<String, String>();
    final LinearLayout summary = U.col();
    // The array lets the listeners below refer to refresh before it is assigned.
    final Runnable[] refresh = new Runnable[1];
    refresh[0] = new Runnable() { public void run() {
      summary.removeAllViews();
      JSONArray lines = spec.optJSONArray("summary");
      for (int i = 0; i < lines.length(); i++) {
        String t = D.fill(lines.optString(i), answers);
        LinearLayout r = U.row();
        r.setGravity(Gravity.TOP);
        View bullet = new View(a); bullet.setBackground(U.round(U.BRAND, 99));
        r.addView(bullet, U.m(U.lp(U.dp(6), U.dp(6)), 0, 8, 10, 0));
        r.addView(U.tv(t, 14, U.TEXT, 600), U.wt(1));
        summary.addView(r, U.m(U.lpw(), 0, i == 0 ? 0 : 6, 0, 0));
      }
    } };

    JSONArray fields = spec.optJSONArray("fields");
    for (int i = 0; i < fields.length(); i++) {
      // Each field is [kind, label, answer key, options or hint, default option]. Only the kind
      // "seg" builds chips; any other kind builds a text input.
      JSONArray f = fields.optJSONArray(i);
      TextView lab = U.tv(f.optString(1), 14, U.TEXT, 800);
      lab.setPadding(0, U.dp(18), 0, U.dp(8));
      body.addView(lab);
      final String key2 = f.optString(2);
      boolean seg = f.optString(0).equals("seg");
      if (seg) {
        final String[] opts = D.strings(f.optJSONArray(3)).toArray(new String[0]);
        // A default that is not among the options gives -1, so no chip starts selected and the
        // answer starts empty.
        int defIdx = Arrays.asList(opts).indexOf(f.optString(4));
        answers.put(key2, defIdx >= 0 ? opts[defIdx] : "");
        body.addView(choice(opts, defIdx, new Pick() { public void on(int x) {
          answers.put(key2, opts[x]); refresh[0].run(); } }));
      } else {
        answers.put(key2, "");
        final TextView in = input(a, f.optString(3), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        in.addTextChangedListener(new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
          public void onTextChanged(CharSequence s, int st, int b2, int c2) {}
          public void afterTextChanged(Editable s) { answers.put(key2, s.toString()); refresh[0].run(); }
        });
        body.addView(in);
      }
    }
    LinearLayout out = U.card();
    out.setBackground(U.round(U.BRAND_SOFT, 18));
    TextView ot = U.tv(spec.optString("outTitle"), 13, U.BRAND, 800);
    ot.setPadding(0, 0, 0, U.dp(10));
    out.addView(ot);
    out.addView(summary);
    add(body, out, 20);
    // This fills the summary once with the starting answers; after that it is rebuilt on every
    // chip pick and keystroke.
    refresh[0].run();

    if (spec.optString("note").length() > 0) {
      TextView note = U.tv(spec.optString("note"), 12.5f, U.MUTED, 500);
      note.setPadding(U.dp(4), U.dp(10), U.dp(4), 0);
      body.addView(note);
    }
    pushWithSend(a, spec.optString("title"), body, null, spec.optString("cta"),
        new View.OnClickListener() { public void onClick(View v) {
          StringBuilder sb = new StringBuilder();
          JSONArray ls = spec.optJSONArray("summary");
          // The sent text and the saved request are rebuilt from the summary templates with the
          // answers at the moment Send is tapped.
          for (int i = 0; i < ls.length(); i++) sb.append("\u2022 ").append(D.fill(ls.optString(i), answers)).append("\n");
          D.addRequest(spec.optString("type"), sb.toString().trim());
          a.wa("Hi Nova Techworks, " + spec.optString("waTitle") + "\n\n" + sb.toString().trim());
        }});
  }

  // ---- my requests ------------------------------------------------------

  public static void myReq(final MainActivity a) {
    LinearLayout body = body();
    JSONArray reqs = D.list("reqs");
    // After the empty state the loop adds nothing, so the screen shows only the placeholder.
    if (reqs.length() == 0) {
      body.addView(empty("i-copy", "No requests yet", "Quotes, repair and AMC requests you send appear here."));
    }
    // Locale.US keeps month and AM/PM text in English whatever the device language is.
    DateFormat fmt = new SimpleDateFormat("d MMM yyyy, h:mm a", Locale.US);
    for (int i = 0; i < reqs.length(); i++) {
      final JSONObject o = reqs.optJSONObject(i);
      LinearLayout c = U.card();
      LinearLayout top = U.row();
      top.addView(U.pill(o.optString("type"), U.BRAND));
      // The at field is read as epoch milliseconds.
      TextView when = U.tv(fmt.format(new Date(o.optLong("at"))), 12, U.FAINT, 600);
      when.setGravity(Gravity.END);
      top.addView(when, U.wt(1));
      c.addView(top);
      TextView t = U.tv(o.optString("text"), 13.5f, U.TEXT, 500);
      t.setPadding(0, U.dp(10), 0, U.dp(8));
      c.addView(t);
      TextView again = U.tv("Send again on WhatsApp \u2192", 13, U.WA, 800);
      again.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        a.wa("Hi Nova Techworks, " + o.optString("type") + " request:\n" + o.optString("text"));
      }});
      c.addView(again);
      add(body, c, 10);
    }
    a.push("My requests", body);
  }

  // ---- charger finder ---------------------------------------------------

  public static void charger(final MainActivity a) {
    LinearLayout body = body();
    body.addView(U.p("Pick your phone. We show the right port, charger and cable."));
    final JSONObject phones = D.obj("phones");
    final List<String> names = new ArrayList<String>();
    // Chip indices follow the key order returned by phones, so names maps a picked index back to
    // the phone.
    for (Iterator<String> it = phones.keys(); it.hasNext(); ) names.add(it.next());
    final LinearLayout result = U.card();

    final Pick show = new Pick() { public void on(int idx) {
      result.removeAllViews();
      final String name = names.get(idx);
      // Each phone entry is [port, charger, cable].
      JSONArray arr = phones.optJSONArray(name);
      TextView head = U.h(name, 18);
      head.setPadding(0, 0, 0, U.dp(10));
      result.addView(head);
      String[][] rows = {
          {"i-mob", "Port", arr.optString(0)},
          {"i-spark", "Charger", arr.optString(1)},
          {"i-wifi", "Cable", arr.optString(2)}};
      for (int i = 0; i < rows.length; i++) {
        String[] r = rows[i];
        LinearLayout line = iconRow(r[0], r[2], r[1], i == 0 ? U.BLUE : i == 1 ? U.BRAND : U.c("#a855f7"));
        result.addView(line, U.m(U.lpw(), 0, i == 0 ? 0 : 12, 0, 0));
        U.enter(line, i);
      }
      result.addView(U.waBtn(D.t("askAvail"), new View.OnClickListener() { public void onClick(View v) {
        a.wa("Hi Nova Techworks, I need a charger for " + name + ". Suggested: "
            + phones.optJSONArray(name).optString(1) + " with " + phones.optJSONArray(name).optString(2) + ". Is it available?");
      }}), U.m(U.lpw(), 0, 16, 0, 0));
    }};
    add(body, choice(names.toArray(new String[0]), 0, show), 14);
    add(body, result, 16);
    // The first phone is rendered at once, matching chip 0 being preselected.
    show.on(0);
    a.push("Charger finder", body);
  }

  // ---- cctv storage calculator -----------------------------------------

  public static View calcView(final MainActivity a) {
    ViewGroup c = U.card();
    final JSONObject rate = D.obj("calcRate");
    // res, tb and the two segment label lists must stay in the same order, because segment indices
    // select from these arrays.
    final String[] res = {"2", "4", "5", "8"};
    final int[] tb = {1, 2, 4, 8};
    // The slots are the camera count, resolution index and disk index. They start at 4 cameras,
    // 2MP and 1 TB to match the widgets' defaults.
    final int[] s = {4, 0, 0}; // cams, res idx, disk idx
    final TextView out = U.tv("0", 46, U.BRAND, 800);
    final Runnable upd = new Runnable() { public void run() {
      // If calcRate has no entry for the resolution label, 21 per camera is used. With 4 cameras
      // at that rate the total is 84.
      double mbPerHr = (double) s[0] * (rate.optInt(res[s[1]], 21));
      // Each TB counts as 1000. For 1 TB at 84 per hour this is 1000 / 84 = 11.9, which rounds to
      // 12. The result is never below 1.
      int days = Math.max(1, (int) Math.round((tb[s[2]] * 1000d) / (mbPerHr)));
      U.countUp(out, days, 0, "", 0);
    }};
    c.addView(U.tv("Cameras", 13.5f, U.TEXT, 800));
    c.addView(U.tv("Cameras (type 1 to 64)", 12, U.MUTED, 600));
    View camIn = numStepper(a, 4, 1, 64, new IntCb() { public void on(int n) { s[0] = n; upd.run(); } });
    camIn.setPadding(0, U.dp(8), 0, 0);
    c.addView(camIn);
    TextView t3 = U.tv("Resolution", 13.5f, U.TEXT, 800); t3.setPadding(0, U.dp(14), 0, U.dp(8));
    c.addView(t3);
    c.addView(segment(new String[]{"2MP", "4MP", "5MP", "8MP"}, 0, new Pick() { public void on(int i) { s[1] = i; upd.run(); } }));
    TextView t4 = U.tv("Hard disk", 13.5f, U.TEXT, 800); t4.setPadding(0, U.dp(14), 0, U.dp(8));
    c.addView(t4);
    c.addView(segment(new String[]{"1 TB", "2 TB", "4 TB", "8 TB"}, 0, new Pick() { public void on(int i) { s[2] = i; upd.run(); } }));
    LinearLayout res2 = U.col();
    res2.setGravity(Gravity.CENTER_HORIZONTAL);
    res2.setBackground(U.round(U.BRAND_SOFT, 16));
    res2.setPadding(U.dp(14), U.dp(14), U.dp(14), U.dp(14));
    res2.addView(out);
    TextView cap = U.tv("days of continuous recording (H.265, approx.)", 13, U.TEXT, 700);
    cap.setGravity(Gravity.CENTER);
    res2.addView(cap);
    TextView note = U.tv("Motion-only recording can last 2\u20133\u00d7 longer. Estimate only.", 12, U.MUTED, 500);
    note.setGravity(Gravity.CENTER);
    res2.addView(note);
    c.addView(res2, U.m(U.lpw(), 0, 16, 0, 0));
    upd.run();
    return c;
  }

  public static void calc(final MainActivity a) {
    LinearLayout body = body();
    body.addView(U.p("See how many days of CCTV recording fit on your hard disk. Real days vary with motion, resolution and settings."));
    add(body, calcView(a), 14);
    add(body, U.primary("Plan my CCTV and get a quote", "i-cam", new View.OnClickListener() { public void onClick(View v) { planner(a); } }), 16);
    a.push("Storage calculator", body);
  }

  // ---- live cctv demo ---------------------------------------------------

  public static void live(final MainActivity a) {
    LinearLayout body = body();
    body.addView(U.p("This is how your cameras look in the mobile app \u2014 live, with recording and night modes."));
    JSONArray cams = D.arr("liveCams");
    // The cameras are kept here so one mode change can be applied to all of them.
    final Fx.Cam[] arr = new Fx.Cam[cams.length()];
    View[] views = new View[cams.length()];
    for (int i = 0; i < cams.length(); i++) {
      JSONArray c = cams.optJSONArray(i);
      final Fx.Cam cam = new Fx.Cam(a, c.optString(0), c.optString(1));
      arr[i] = cam;
      FrameLayout wrap = new FrameLayout(a);
      wrap.addView(cam, new FrameLayout.LayoutParams(-1, U.dp(120)));
      views[i] = wrap;
    }
    add(body, U.grid(2, views, 8), 14);
    TextView t = U.tv("Camera mode", 13.5f, U.TEXT, 800);
    t.setPadding(0, U.dp(16), 0, U.dp(8));
    body.addView(t);
    body.addView(segment(new String[]{"Day", "Night IR", "ColorVu"}, 0, new Pick() {
      // The mode index follows the segment order: Day, Night IR, ColorVu.
      public void on(int i) { for (Fx.Cam cm : arr) cm.setMode(i); } }));
    body.addView(U.section("What you get", null, null));
    ViewGroup feats = U.card();
    JSONArray fl = D.arr("liveFeatures");
    String[] ic = {"i-cam", "i-spark", "i-clock", "i-vol", "i-shield", "i-mob"};
    for (int i = 0; i < fl.length(); i++) {
      JSONArray f = fl.optJSONArray(i);
      // The icons repeat in a cycle when there are more than six features, and the tint alternates
      // by row.
      feats.addView(iconRow(ic[i % ic.length], f.optString(0), f.optString(1), i % 2 == 0 ? U.BLUE : U.BRAND),
          U.m(U.lpw(), 0, i == 0 ? 0 : 14, 0, 0));
    }
    body.addView(feats);
    add(body, U.waBtn(D.t("getQuote"), new View.OnClickListener() { public void onClick(View v) { wizard(a, "quote"); } }), 16);
    a.push("Live CCTV demo", body);
  }

}
