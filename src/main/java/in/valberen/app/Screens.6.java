package in.valberen.app;

import android.graphics.drawable.GradientDrawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class Screens {

  public interface Pick {
    void on(int which);
  }

  // Touch handler for the password field's eye icon: a tap on the icon toggles masking.
  private static boolean onEyeTouch(EditText v, EyeIcon icon, View self,
    MotionEvent e) {
    int right = v.getWidth() - v.getPaddingRight();
    int iconWidth = icon.getBounds().width();
    int slop = U.dp(14);
    // Touches left of the icon, widened by a 14dp slop, return false so the field still handles
    // caret placement and selection there.
    if (e.getX() < right - iconWidth - slop) return false; // text area
    if (e.getAction() == MotionEvent.ACTION_UP) {
      boolean masked = v.getTransformationMethod() instanceof PasswordTransformationMethod;
      // The selection is read before the transformation method is swapped and then restored, so
      // the caret stays where it was after toggling.
      int selS = v.getSelectionStart(), selE = v.getSelectionEnd();
      v.setTransformationMethod(masked ? HideReturnsTransformationMethod.getInstance()
                                         : PasswordTransformationMethod.getInstance());
      // If the text was masked before the tap it is now shown, so the eye is drawn open.
      icon.open = masked;
      icon.invalidateSelf();
      v.setContentDescription(masked ? "Password shown" : "Password hidden");
      if (selS >= 0) {
        try { v.setSelection(selS, selE); } catch (Exception ignored) {}
      }
      // Reports the tap as a click so accessibility services see the toggle.
      self.performClick();
    }
    // Every event inside the icon zone is consumed, including ACTION_DOWN, so a tap on the eye
    // never moves the caret or starts a text selection.
    return true;
  }
  // ══════════════════════ LEGAL (Privacy / Terms) ══════════════════════
  public static void legal(MainActivity a, String which) {
    JSONObject l = D.obj("legal");
    JSONObject d = l.optJSONObject(which);
    LinearLayout s = body();

    LinearLayout hero = U.card();
    hero.setBackground(U.round(U.BRAND_SOFT, 18));
    hero.addView(iconRow(which.equals("privacy") ? "i-shield" : "i-list",
      d.optString("t"), d.optString("sub"), U.BRAND));
    hero.addView(U.tv("Last updated: " + d.optString("upd"), 12, U.MUTED, 600),
      U.m(U.lpw(), 50, 8, 0, 0));
    s.addView(hero);

    JSONArray secs = d.optJSONArray("s");
    for (int i = 0; i < secs.length(); i++) {
      JSONArray sec = secs.optJSONArray(i);
      // Sections are numbered from 1. Each section is [title, [points…]].
      TextView head = U.tv((i + 1) + ". " + sec.optString(0), 16, U.TEXT, 800);
      head.setPadding(0, U.dp(20), 0, U.dp(8));
      s.addView(head);
      JSONArray pts = sec.optJSONArray(1);
      for (int j = 0; j < pts.length(); j++) {
        LinearLayout r = U.row(); r.setGravity(Gravity.TOP);
        View dot = new View(a); dot.setBackground(U.round(U.BRAND, 99));
        LinearLayout.LayoutParams dlp = U.lp(U.dp(6), U.dp(6));
        r.addView(dot, U.m(dlp, 2, 8, 10, 0));
        r.addView(U.tv(pts.optString(j), 14, U.MUTED, 500), U.wt(1));
        s.addView(r, U.m(U.lpw(), 0, 0, 0, 8));
      }
    }
    TextView foot = U.tv("Questions? Call " + D.s("p1t") + " or WhatsApp us.", 13, U.FAINT, 600);
    foot.setPadding(0, U.dp(16), 0, 0);
    s.addView(foot);
    a.push(d.optString("t"), s);
  }

  // ══════════════════════ THEMING ══════════════════════
  // Black is pure black; Auto follows the phone.
  public static View themeCard(MainActivity a) {
    ViewGroup c = U.tapCard(v -> Screens.themes(a));
    LinearLayout h = U.row();
    h.addView(iconRow("i-spark", "Themes & colours", Theme.summary(), U.BRAND), U.wt(1));
    LinearLayout dots = U.row();
    // Swatches of the background, second surface and brand colours.
    int[] cols = {U.BG, U.SURF2, U.BRAND};
    for (int col : cols) {
      View dotV = new View(U.ctx); dotV.setBackground(U.round(col, 99, U.LINE));
      LinearLayout.LayoutParams lp = U.lp(U.dp(18), U.dp(18)); lp.leftMargin = U.dp(4);
      dots.addView(dotV, lp);
    }
    h.addView(dots);
    c.addView(h, U.lpw());
    return c;
  }

  /**
   * Returns 0 when v is absent, so an unknown stored value selects the first option.
   */
  public static int idx(String[] arr, String v) { for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i; return 0; }

  // Rebuilds the UI in the new colours, reopens Settings and Themes, and restores the scroll position.
  public static void reTheme(MainActivity a) {
    // The scroll offset is read before rebuild(), which replaces the views.
    final int kept;
    if (a.stack.isEmpty()) {
      kept = 0;
    } else {
      android.widget.ScrollView top = findScroll(a.stack.get(a.stack.size() - 1));
      kept = top != null ? top.getScrollY() : 0;
    }
    a.ui.postDelayed(() -> {
      a.rebuild(); a.instant = true;
      // Settings opens first so Themes lands on top with Settings beneath it. instant is cleared
      // in finally even if building a screen throws.
      try { Screens.settings(a); Screens.themes(a); } finally { a.instant = false; }
      if (!a.stack.isEmpty()) {
        final android.widget.ScrollView sy = Screens.findScroll(a.stack.get(a.stack.size() - 1));
        // Posted so the scroll happens after the new screen has been laid out; scrolling before
        // layout would be clamped to 0.
        if (sy != null) sy.post(() -> sy.scrollTo(0, kept));
      }
    }, 180);
  }

  /**
   * Depth-first search that returns the first ScrollView found, or null if there is none.
   */
  public static android.widget.ScrollView findScroll(View v) {
    if (v instanceof android.widget.ScrollView) return (android.widget.ScrollView) v;
    if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) { android.widget.ScrollView r = findScroll(g.getChildAt(i)); if (r != null) return r; } }
    return null;
  }

  public static void themes(MainActivity a) {
    LinearLayout s = body();

    // ── live preview ──
    s.addView(themePreview(), U.lpw());

    // ── look (light / dark / black / auto) ──
    LinearLayout look = U.card();
    look.addView(iconRow("i-spark", "Look", "Auto follows your phone. Black is pure black and saves battery on AMOLED screens.", U.BRAND));
    String[] mv = {"auto", "light", "dark", "black"};
    // The labels are in the same order as mv, so the tapped index maps straight to the stored
    // mode.
    look.addView(segment(new String[]{D.t("auto"), D.t("light"), D.t("dark"), "Black"}, idx(mv, Theme.mode()),
      i -> { D.P.edit().putString("theme", mv[i]).apply(); Screens.reTheme(a); }),
      U.m(U.lpw(), 0, 12, 0, 0));
    add(s, look, 12);

    // ── ready themes (one tap = coordinated look) ──
    LinearLayout pres = U.card();
    pres.addView(iconRow("i-list", "Ready themes", "One tap sets the look, colour and background together.", U.BLUE));
    LinearLayout grid = null;
    for (int i = 0; i < Theme.PRESETS.length; i++) {
      // Two tiles per row; a new row starts at every even index. With an odd count, the last tile
      // fills its row alone.
      if (i % 2 == 0) { grid = U.row(); grid.setGravity(Gravity.TOP); pres.addView(grid, U.m(U.lpw(), 0, 10, 0, 0)); }
      String[] pr = Theme.PRESETS[i];
      // Preset layout: [0] name, [1] look, [2] accent id, [3] tint as a decimal integer string.
      View tile = presetTile(pr, () -> { Theme.save(pr[1], pr[2], Integer.parseInt(pr[3])); a.toast(pr[0] + " theme"); Screens.reTheme(a); });
      LinearLayout.LayoutParams lp = U.wt(1);
      if (i % 2 == 1) lp.leftMargin = U.dp(10);
      grid.addView(tile, lp);
    }
    add(s, pres, 12);

    // ── accent presets grid ──
    LinearLayout acc = U.card();
    acc.addView(iconRow("i-star", "Accent colour", "Buttons, highlights, links and the selected tab.", U.BRAND));
    LinearLayout row = null;
    for (int i = 0; i < Theme.ACC_ID.length; i++) {
      // Five swatches per row.
      if (i % 5 == 0) { row = U.row(); row.setGravity(Gravity.CENTER); acc.addView(row, U.m(U.lpw(), 0, 12, 0, 0)); }
      final String id = Theme.ACC_ID[i];
      boolean on = id.equals(Theme.accent());
      FrameLayout dot = new FrameLayout(U.ctx);
      int col = Theme.accentColor(id, 0, U.dark);
      dot.setBackground(on ? U.round(col, 99, U.TEXT) : U.round(col, 99));
      if (on) {
        GradientDrawable ring = U.round(col, 99); ring.setStroke(U.dp(3), U.TEXT);
        dot.setBackground(ring);
        dot.addView(U.ico("i-check", 20, 0xFFFFFFFF), new FrameLayout.LayoutParams(U.dp(20), U.dp(20), Gravity.CENTER));
      }
      dot.setContentDescription(Theme.ACC_NAME[i] + (on ? ", selected" : ""));
      U.tap(dot, v -> { D.P.edit().putString("accent", id).apply(); a.toast(Theme.ACC_NAME[idx(Theme.ACC_ID, id)]); Screens.reTheme(a); });
      FrameLayout cell = new FrameLayout(U.ctx);
      cell.addView(dot, new FrameLayout.LayoutParams(U.dp(46), U.dp(46), Gravity.CENTER));
      row.addView(cell, new LinearLayout.LayoutParams(0, U.dp(54), 1));
    }
    // Theme.index returns a negative value when the saved accent is not in ACC_ID, which is shown
    // as the user's own colour.
    TextView sel = U.tv(Theme.index(Theme.accent()) >= 0 ? "Selected: " + Theme.ACC_NAME[Theme.index(Theme.accent())] : "Selected: your own colour", 13, U.MUTED, 600);
    sel.setGravity(Gravity.CENTER); sel.setPadding(0, U.dp(8), 0, 0);
    acc.addView(sel, U.lpw());
    add(s, acc, 12);

    // ── custom colour ──
    LinearLayout cu = U.card();
    cu.addView(iconRow("i-new", "Your own colour", "Slide to pick any colour. It is adjusted so text on buttons stays easy to read.", U.OK));
    // Single-element array so the listener and the button lambdas can share and change the hue.
    int[] hv = {Theme.hue()};
    View sw = new View(U.ctx); TextView hx = U.tv("", 13, U.MUTED, 700);
    Runnable paint = new Runnable() { public void run() { int cc = Theme.accentColor("custom", hv[0], U.dark); sw.setBackground(U.round(cc, 14)); hx.setText(Theme.hex(cc).toUpperCase(java.util.Locale.US)); } };
    paint.run();
    SeekBar hb = new SeekBar(U.ctx); hb.setMax(359); hb.setProgress(hv[0]);
    // 13 stops at 0, 30, … 360 degrees, with the last one clamped to 359, so the track shows the
    // full hue circle. Lightness is 0.56 in dark mode and 0.46 in light mode.
    int[] rb = new int[13]; for (int i = 0; i <= 12; i++) rb[i] = Theme.hsl(Math.min(359, i * 30), 0.78f, U.dark ? 0.56f : 0.46f);
    GradientDrawable track = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rb);
    track.setCornerRadius(U.dp(99)); track.setSize(U.dp(200), U.dp(12)); hb.setProgressDrawable(track);
    LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, U.dp(40));
    hb.setThumbTintList(android.content.res.ColorStateList.valueOf(U.TEXT));
    hb.setContentDescription("Colour slider");
    hb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Dragging only updates the preview; nothing is saved until "Use this colour" is tapped.
      public void onProgressChanged(SeekBar b, int p, boolean u) { hv[0] = p; paint.run(); }
      public void onStartTrackingTouch(SeekBar b) {} public void onStopTrackingTouch(SeekBar b) {}
    });
    cu.addView(hb, U.m(hlp, 0, 12, 0, 0));
    LinearLayout pv = U.row();
    pv.addView(sw, U.lp(U.dp(44), U.dp(44)));
    hx.setPadding(U.dp(12), 0, U.dp(12), 0); pv.addView(hx, U.wt(1));
    // Saves both the accent id "custom" and the chosen hue; the hue alone does not switch the
    // accent.
    pv.addView(U.primary("Use this colour", "i-check", v -> { D.P.edit().putString("accent", "custom").putInt("hue", hv[0]).apply(); a.toast("Your colour is on"); Screens.reTheme(a); }));
    cu.addView(pv, U.m(U.lpw(), 0, 10, 0, 0));
    add(s, cu, 12);

    LinearLayout tn = U.card();
    tn.addView(iconRow("i-img", "Background tint", "Give the background a little of your accent colour.", U.BLUE));
    // The tint is stored as the segment index: 0 Off, 1 Soft, 2 Strong.
    tn.addView(segment(new String[]{"Off", "Soft", "Strong"}, Theme.tint(), i -> { D.P.edit().putInt("tint", i).apply(); Screens.reTheme(a); }), U.m(U.lpw(), 0, 12, 0, 0));
    add(s, tn, 12);

    add(s, U.ghost("Reset to Harbor Classic", "i-redo", v -> { Theme.reset(); a.toast("Theme reset"); Screens.reTheme(a); }), 16);
    TextView note = U.tv("Your theme is saved only on this phone.", 12.5f, U.FAINT, 500);
    note.setGravity(Gravity.CENTER); note.setPadding(0, U.dp(10), 0, 0);
    s.addView(note, U.lpw());
    a.push("Themes & colours", s);
  }

  // A miniature of the UI in the current colours.
  public static View themePreview() {
    LinearLayout wrap = U.col();
    wrap.setBackground(U.round(U.BG, 20, U.LINE));
    U.pad(wrap, 14);

    // mini app bar
    LinearLayout bar = U.row();
    View dot = new View(U.ctx); dot.setBackground(U.round(U.BRAND, 99));
    bar.addView(dot, U.lp(U.dp(26), U.dp(26)));
    TextView bt = U.tv("Harbor Tech", 15, U.TEXT, 800);
    bt.setPadding(U.dp(10), 0, 0, 0);
    bar.addView(bt, U.wt(1));
    // Any summary that starts with "Custom" is shortened to just "Custom" in the pill.
    bar.addView(U.pill(Theme.summary().startsWith("Custom") ? "Custom" : Theme.summary(), U.BRAND));
    wrap.addView(bar, U.lpw());

    // mini card
    LinearLayout c = U.card();
    c.addView(U.tv("Preview", 12, U.FAINT, 700));
    c.addView(U.tv("Fast chargers, CCTV and repairs", 15, U.TEXT, 700));
    c.addView(U.tv("This is how cards, text and buttons look.", 13, U.MUTED, 500));
    LinearLayout r = U.row();
    r.addView(U.primary("Primary", null, vv -> {}), U.wt(1));
    r.addView(new View(U.ctx), U.lp(U.dp(8), 1));
    r.addView(U.ghost("Second", null, vv -> {}), U.wt(1));
    c.addView(r, U.m(U.lpw(), 0, 12, 0, 0));
    wrap.addView(c, U.m(U.lpw(), 0, 12, 0, 0));
    return wrap;
  }

  public static View presetTile(String[] pr, Runnable pick) {
    // An "auto" preset is previewed in the phone's current darkness; every look except "light"
    // counts as dark.
    int[] pal = Theme.palette("auto".equals(pr[1]) ? U.dark : !"light".equals(pr[1]), "black".equals(pr[1]), pr[2], 0, Integer.parseInt(pr[3]));
    // A tile is marked selected only when the look, accent and tint all match the saved theme.
    boolean on = pr[1].equals(Theme.mode()) && pr[2].equals(Theme.accent()) && Integer.parseInt(pr[3]) == Theme.tint();
    LinearLayout t = U.col();
    GradientDrawable b = U.round(pal[0], 16); b.setStroke(U.dp(on ? 2.5f : 1), on ? U.BRAND : U.LINE);
    t.setBackground(b); U.pad(t, 10);
    LinearLayout header = U.row();
    View dot = new View(U.ctx); dot.setBackground(U.round(pal[7], 99));
    header.addView(dot, U.lp(U.dp(14), U.dp(14)));
    View line = new View(U.ctx); line.setBackground(U.round(pal[3], 99));
    LinearLayout.LayoutParams lp = U.wt(1); lp.height = U.dp(6); lp.leftMargin = U.dp(8);
    header.addView(line, lp);
    t.addView(header, U.lpw());
    LinearLayout inner = U.col();
    inner.setBackground(U.round(pal[1], 10, pal[3]));
    U.pad(inner, 8);
    View l1 = new View(U.ctx); l1.setBackground(U.round(pal[4], 99));
    inner.addView(l1, U.lp(U.dp(60), U.dp(5)));
    View l2 = new View(U.ctx); l2.setBackground(U.round(pal[5], 99));
    inner.addView(l2, U.m(U.lp(U.dp(40), U.dp(4)), 0, 6, 0, 0));
    View btn = new View(U.ctx); btn.setBackground(U.round(pal[7], 99));
    inner.addView(btn, U.m(U.lp(ViewGroup.LayoutParams.MATCH_PARENT, U.dp(12)), 0, 8, 0, 0));
    t.addView(inner, U.m(U.lpw(), 0, 8, 0, 0));
    LinearLayout name = U.row(); name.addView(U.one(U.tv(pr[0], 13.5f, pal[4], 800)), U.wt(1));
    if (on) name.addView(U.ico("i-check", 16, pal[7]), U.lp(U.dp(16), U.dp(16)));
    t.addView(name, U.m(U.lpw(), 0, 8, 0, 0));
    t.setContentDescription(pr[0] + " theme" + (on ? ", selected" : ""));
    U.tap(t, v -> pick.run());
    return t;
  }

  // ── Segmented control ────────────────────────────────────────────────
  // The highlight under the selected option slides to the tapped option.
  // The label colours update instantly at tap time; only the highlight moves.
  public static View segment(String[] opts, int selected, Pick pick) {
    FrameLayout wrap = new FrameLayout(U.ctx);
    wrap.setBackground(U.round(U.SURF2, 14));
    wrap.setPadding(U.dp(4), U.dp(4), U.dp(4), U.dp(4));
    View hl = new View(U.ctx);
    hl.setBackground(U.round(U.BRAND, 11));
    // Starts at 0x0; the layout listener below gives it the selected option's width and the row's
    // height.
    wrap.addView(hl, new FrameLayout.LayoutParams(0, 0));
    LinearLayout r = U.row();
    // A negative selected index is treated as the first option.
    int[] cur = {Math.max(0, selected)};
    for (int i = 0; i < opts.length; i++) {
      final int k = i;
      // A smaller label size is used when there are more than three options.
      TextView opt = U.fit(U.tv(opts[i], opts.length > 3 ? 12.5f : 13.5f, i == cur[0] ? 0xFFFFFFFF : U.TEXT, 700), 1);
      opt.setGravity(Gravity.CENTER);
      opt.setPadding(U.dp(2), U.dp(11), U.dp(2), U.dp(11));
      opt.setOnClickListener(v -> {
        cur[0] = k;
        // Every child of r is one of the TextViews added in this loop, so the cast holds.
        for (int j = 0; j < r.getChildCount(); j++) ((TextView) r.getChildAt(j)).setTextColor(j == k ? 0xFFFFFFFF : U.TEXT);
        hl.animate().setStartDelay(0).setInterpolator(U.AD).translationX(r.getChildAt(k).getLeft()).setDuration(280)
          .setInterpolator(new DecelerateInterpolator(2f)).start();
        // Squashes the highlight vertically, then the next animation grows it back to full height.
        hl.setScaleY(0.86f);
        hl.animate().setStartDelay(0).setInterpolator(U.AD).scaleY(1f).setDuration(280).start();
        pick.on(k);
      });
      r.addView(opt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    wrap.addView(r, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    r.setElevation(U.dp(2));
    // Keeps the highlight sized and placed under the selected option after every layout pass.
    r.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      View on = r.getChildAt(cur[0]);
      ViewGroup.LayoutParams lp = hl.getLayoutParams();
      // setLayoutParams requests another layout, which would fire this listener again; it is only
      // called when the size actually changed, which avoids an endless relayout loop.
      if (lp.width != on.getWidth() || lp.height != r.getHeight()) {
        lp.width = on.getWidth();
        lp.height = r.getHeight();
        hl.setLayoutParams(lp);
      }
      // The translation is set on every pass so the highlight follows the selected option's left
      // edge after rotation or resizing.
      hl.setTranslationX(on.getLeft());
    });
    return wrap;
  }
}
