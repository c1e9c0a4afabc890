package in.valberen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Layered 3D parallax photo stage.
 * Shows the photo matching the current page, shifted/rotated by device tilt
 * (game rotation vector, or the accelerometer as fallback) or by touch/drag.
 * Every sub-layer (bokeh, floor glow, reflection, glass plate, photo, HUD,
 * light sweep, drifting dust) moves at a different depth, so tilting the
 * phone makes the image feel physically 3D.
 */
public class Stage3D extends View implements SensorEventListener {
  // Page name -> asset photo.
  static final HashMap<String, String> PHOTO = new HashMap<>();
  static {
    PHOTO.put("home",     "img/v8-hero-cctv.webp");
    PHOTO.put("cctv",     "img/v8-cctv-kit.webp");
    PHOTO.put("install",  "img/v8-cctv-kit.webp");
    PHOTO.put("amc",      "img/v8-cctv-kit.webp");
    PHOTO.put("mobile",   "img/v8-mobile-float.webp");
    PHOTO.put("computer", "img/v8-computer-bench.webp");
    PHOTO.put("network",  "img/v8-computer-bench.webp");
    PHOTO.put("audio",    "img/v8-audio-plinth.webp");
    PHOTO.put("services", "img/services.webp");
    PHOTO.put("about",    "img/store1.webp");
    PHOTO.put("contact",  "img/contact.webp");
    PHOTO.put("get",      "img/v8-mobile-float.webp");
  }

  static final HashMap<String, Bitmap> CACHE = new HashMap<>();

  /** Loads an asset bitmap once and caches it; returns null if it can't be decoded. */
  public static Bitmap load(Context c, String path) {
    // The cache is static and keyed by asset path, so every stage showing the same photo shares
    // one decoded bitmap. A failed decode is not cached and is tried again next time.
    Bitmap b = CACHE.get(path);
    if (b != null) return b;
    try {
      InputStream is = c.getAssets().open(path);
      android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
      o.inPreferredConfig = Bitmap.Config.ARGB_8888;
      b = android.graphics.BitmapFactory.decodeStream(is, null, o);
      is.close();
      if (b != null) CACHE.put(path, b);
    } catch (Exception ignored) {}
    return b;
  }

  final Bitmap bmp;
  final String name;
  final boolean still;
  final Camera cam = new Camera();
  final Matrix mx = new Matrix();
  final Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint hud = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
  final RectF card = new RectF();
  final android.graphics.Rect src = new android.graphics.Rect();
  final android.graphics.Path clip = new android.graphics.Path();

  long t0 = System.nanoTime();
  float rx, ry;          // current rotation (deg)
  float tRx, tRy;        // target rotation
  float vx, vy;          // spring velocity
  float lastT;           // previous frame time (s), for dt
  float touchX, touchY;  // -1..1
  float sensX, sensY;    // -1..1
  float basePitch = Float.NaN, baseRoll = Float.NaN;
  boolean touching;
  boolean dragged;
  float downX, downY;
  SensorManager sm;

  // Background bokeh - softly drifting coloured lights at several depths
  static final int BOKEH = 11;
  final float[] bx = new float[BOKEH], by = new float[BOKEH], bz = new float[BOKEH];
  final float[] bs = new float[BOKEH];
  final Paint bok = new Paint(Paint.ANTI_ALIAS_FLAG);

  // Drifting dust particles - depth layer drawn in front of the plate
  static final int DUST = 18;
  final float[] px = new float[DUST], py = new float[DUST], pz = new float[DUST];
  final Paint slab = new Paint(Paint.ANTI_ALIAS_FLAG), rim = new Paint(Paint.ANTI_ALIAS_FLAG),
      dot = new Paint(Paint.ANTI_ALIAS_FLAG);
  float[] R = new float[9], ori = new float[3];
  // Reflection fade mask, screen-blended glare, blurred inner edge
  final Paint fade = new Paint(Paint.ANTI_ALIAS_FLAG), glare = new Paint(Paint.ANTI_ALIAS_FLAG),
      inner = new Paint(Paint.ANTI_ALIAS_FLAG);

  public Stage3D(Context c, String name) {
    super(c);
    fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    glare.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    this.name = name;
    // Unknown page names fall back to the home photo.
    String p = PHOTO.containsKey(name) ? PHOTO.get(name) : "img/v8-hero-cctv.webp";
    this.bmp = load(c, p);
    float dur = 1f;
    try { dur = android.provider.Settings.Global.getFloat(c.getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f);} catch (Exception ignored) {}
    // A zero animator scale is treated as reduced motion: no sensors, sway, intro, sweep, scan,
    // twinkle or continuous redraw.
    this.still = (dur == 0f);
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
    setContentDescription("Photo of " + name + " at Larkfield Electronics - tilt or touch to look around");
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    shade.setColor(0x55000000);
    // Seeding with the page name gives each page the same dust and bokeh layout every time. The
    // dust loop draws from the generator first, so swapping the two loops would change both
    // layouts.
    Random rnd = new Random(name.hashCode());
    for (int i = 0; i < DUST; i++) {
      px[i] = rnd.nextFloat(); py[i] = rnd.nextFloat(); pz[i] = 0.3f + rnd.nextFloat() * 0.7f;
    }
    for (int i = 0; i < BOKEH; i++) {
      bx[i] = rnd.nextFloat();           // 0..1 of width
      by[i] = rnd.nextFloat() * 0.8f;    // 0..0.8 of height
      bz[i] = 0.2f + rnd.nextFloat() * 0.8f;   // far..near
      bs[i] = 0.07f + rnd.nextFloat() * 0.15f; // radius in min-dim
    }
    setClickable(true);                 // both touch AND a11y click are handled explicitly
  }

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The listener is registered on attach and removed on detach, so an off-screen stage does not
    // keep the sensor running.
    if (still) return;                 // reduced motion: static parallax only, no tilt listener
    try {
      sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
      Sensor g = (sm == null) ? null : sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
      // This falls back to the accelerometer when no game rotation vector sensor exists.
      if (g == null && sm != null) g = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      if (g != null) sm.registerListener(this, g, SensorManager.SENSOR_DELAY_UI);
    } catch (Exception ignored) {}
  }
  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    try { if (sm != null) sm.unregisterListener(this); } catch (Exception ignored) {}
  }

  @Override public void onSensorChanged(SensorEvent e) {
    // Rotation vector gives orientation directly; with a bare accelerometer,
    // subtract a resting 0.6g baseline from the pitch axis.
    float pitch, roll;
    if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      // Dividing by 9.81 turns m/s² into multiples of g. That makes both sensor paths feed values
      // of about the same size into the same baseline and gain.
      roll = -e.values[0] / 9.81f;
      pitch = e.values[1] / 9.81f - 0.6f;
    } else {
      SensorManager.getRotationMatrixFromVector(R, e.values);
      SensorManager.getOrientation(R, ori);                // radians: [azimuth, pitch, roll]
      pitch = ori[1];
      roll = ori[2];
    }
    // The first reading becomes the neutral pose. After that, each event moves it 1% toward the
    // current reading, so a tilt that is held slowly drifts back to centre.
    if (Float.isNaN(basePitch)) { basePitch = pitch; baseRoll = roll; }  // capture neutral once
    basePitch += (pitch - basePitch) * 0.01f;                            // then track drift
    baseRoll += (roll - baseRoll) * 0.01f;
    // With a gain of 1.6, an offset of 0.625 (radians, or g for the accelerometer) saturates at
    // ±1.
    sensX = clamp((roll - baseRoll) * 1.6f, -1f, 1f);
    sensY = clamp((pitch - basePitch) * 1.6f, -1f, 1f);
  }
  @Override public void onAccuracyChanged(Sensor s, int a) {}

  @Override public boolean onTouchEvent(MotionEvent e) {
    int act = e.getActionMasked();
    if (act == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); dragged = false; }
    if (act == MotionEvent.ACTION_MOVE && Math.hypot(e.getX() - downX, e.getY() - downY) > U.dp(10f)) dragged = true;
    if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE) {
      touching = true;
      // Math.max(1, ...) avoids dividing by zero before layout.
      touchX = clamp((e.getX() / Math.max(1, getWidth())) * 2f - 1f, -1f, 1f);
      touchY = clamp((e.getY() / Math.max(1, getHeight())) * 2f - 1f, -1f, 1f);
      ViewParent parent = getParent();
      // The parent may keep intercepting until a move leaves the middle 20% of the width. That
      // lets a mostly vertical scroll that starts near the centre still reach the parent.
      if (parent != null) parent.requestDisallowInterceptTouchEvent(act == MotionEvent.ACTION_MOVE && Math.abs(touchX) > 0.2f);
      invalidate();
      return true;
    }
    if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
      touching = false;
      // A press that moved more than 10 dp counts as a look-around, not a click.
      if (act == MotionEvent.ACTION_UP && !dragged) performClick();
    }
    return super.onTouchEvent(e);
  }

  @Override public boolean performClick() {
    return super.performClick();      // talkback / switch-access double-tap
  }

  /** Crop the bitmap to the card aspect at 90% size, then nudge the window by parallax. */
  public void fitSrc(float cw, float ch) {
    float imgAspect = (float) bmp.getWidth() / bmp.getHeight();
    float cardAspect = cw / ch;
    int cropW, cropH;
    if (imgAspect > cardAspect) {
      cropH = bmp.getHeight();
      cropW = (int) (cropH * cardAspect);
    } else {
      cropW = bmp.getWidth();
      cropH = (int) (cropW / cardAspect);
    }
    // take a window of 90% and offset it with parallax
    int sw = (int) (cropW * 0.9f), sh = (int) (cropH * 0.9f);
    // The offset spans the whole bitmap slack, not just the crop. For example, a 1600x900 bitmap
    // on an 800x600 card gives a 1200x900 crop and a 1080x810 window with 520 px of slack: ry 0
    // gives left 260, ry 12 gives 520, ry -12 gives 0.
    int left = (int) (ry / 12f * (bmp.getWidth() - sw) / 2f + (bmp.getWidth() - sw) / 2f);   // horizontal parallax by spring ry
    // rx works with the opposite sign to ry. With 90 px of vertical slack, rx 0 gives top 45 and
    // rx 9 gives top 0.
    int top = (int) ((bmp.getHeight() - sh) / 2f - rx / 9f * (bmp.getHeight() - sh) / 2f);   // vertical parallax by spring rx
    // Beyond ±12 degrees of ry (or ±9 of rx) the offset leaves the slack. The max here pins it at
    // 0, and the min below clips the far edge, so src can come out smaller than sw by sh.
    left = Math.max(0, left);
    top = Math.max(0, top);
    src.set(left, top, Math.min(bmp.getWidth(), left + sw), Math.min(bmp.getHeight(), top + sh));
  }

  @Override public void onDraw(Canvas c) {
    int w = getWidth(), h = getHeight();
    if (w == 0 || h == 0) return;

    // Target angles from input; idle sway gives life; gentle intro arc lands in place.
    float t = (System.nanoTime() - t0) / 1e9f;
    float sway = still ? 0f : (float) Math.sin(t * 0.5f) * 0.9f;          // idle sway
    float sway2 = still ? 0f : (float) Math.cos(t * 0.37) * 0.6f;
    // Touch replaces the sensor fully while a finger is down. The ±1.2 clamp lets the sway push
    // past full sensor range, giving up to ±12 degrees of pitch and ±16.8 degrees of yaw.
    float useX = touching ? touchX : clamp(sensX + sway, -1.2f, 1.2f);
    float useY = touching ? touchY : clamp(sensY + sway2, -1.2f, 1.2f);
    // The intro starts at -60 degrees of yaw at t 0, reaches -7.5 at t 0.6 (cubic ease-out), and
    // is 0 from 1.2 s on.
    float intro = still ? 0f : (t > 1.20f ? 0f : (float) Math.pow(1f - t / 1.20f, 3) * -60f); // slow landing arc
    tRx = -useY * 10f;                                       // pitch
    tRy = useX * 14f + intro;                                // yaw

    // Spring chase -> rx/ry. The spring advances by real elapsed time, not by
    // assuming every invalidate arrives at the display cadence.
    float dt = Math.min(0.05f, Math.max(0.001f, t - lastT));         // clamp so a stall can't explode/freeze the spring
    lastT = t;
    // Damped spring: stiffness 70, damping 11 (below critical damping, 2*sqrt(70) ~ 16.7).
    float k = 70f, d = 11f;
    // Semi-implicit Euler: velocity is updated first, then position uses the new velocity. Damping
    // 11 is below critical (about 16.7), so the card overshoots slightly before settling.
    vx = vx + ((tRx - rx) * k - vx * d) * dt;
    vy = vy + ((tRy - ry) * k - vy * d) * dt;
    rx = rx + vx * dt;
    ry = ry + vy * dt;

    // Card geometry with breathing room (vignette around it)
    float pad = Math.min(w, h) * 0.07f;
    float footer = Math.min(h * 0.16f, U.dp(70f));          // floor strip under the card for glow and reflection
    card.set(pad, pad * 0.8f, w - pad, h - pad * 0.6f - footer);
    float cw = card.width(), ch = card.height();
    float radius = U.dp(18f);

    // ---- Background bokeh: drifting coloured lights at several depths ----
    for (int i = 0; i < BOKEH; i++) {
      float depth = bz[i];                                    // nearer = moves more
      float r = bs[i] * Math.min(w, h) * (0.8f + depth * 0.6f);
      // The shift per degree is (1.25 - depth), which is 1.05 at depth 0.2 and 0.25 at depth 1.0.
      float cx = bx[i] * w - ry * (1.25f - depth) * U.dp(3f) + (still ? 0 : (float) Math.sin(t * 0.11f + i * 2.1f) * U.dp(10f));
      float cy = by[i] * h + rx * (1.25f - depth) * U.dp(3f) + (still ? 0 : (float) Math.cos(t * 0.09f + i) * U.dp(8f));
      // The tint constants carry no alpha byte, so OR-ing in a shifted alpha sets the opacity, and
      // the last stop is fully transparent.
      int tint = (i % 3 == 0) ? 0x22D3EE : (i % 3 == 1) ? 0x4D8BFF : 0x1F5EFF;
      int dark = U.dark ? 0x70 : 0x4A;
      float pulse = still ? 1f : (float) Math.pow(0.5 + 0.5 * Math.sin(t * 0.45f + i * 1.7f), 1.6);
      int a = (int) (dark * (0.55f + 0.45f * pulse));
      int core = (a * 62 / 100) << 24;
      int mid  = (a * 80 / 100) << 24;
      // The ring is stronger than the core, with alpha 125% against 62%. For a dark theme with a
      // of 112, the edge gets 140, which stays under the 255 cap.
      int edge = Math.min(255, a * 125 / 100) << 24;
      bok.setShader(new android.graphics.RadialGradient(cx, cy, r, new int[]{core | tint, mid | tint, edge | tint, tint}, new float[]{0f, 0.7f, 0.9f, 1f}, Shader.TileMode.CLAMP));
      c.drawCircle(cx, cy, r, bok);
    }
    bok.setShader(null);

    // ---- Floor glow: flattened blue oval under the glass plate ----
    glow.setShader(new android.graphics.RadialGradient(w / 2f - ry * 2.2f, card.bottom + footer * 0.25f, cw * (0.5f + Math.abs(ry) / 200f), U.dark ? 0x661F5EFF : 0x441F5EFF, 0, Shader.TileMode.CLAMP));
    c.save();
    // Scaling by 0.18 about the glow centre squashes the circle into a flat floor ellipse.
    c.scale(1f, 0.18f, w / 2f, card.bottom + footer * 0.25f);        // flatten the oval
    c.drawCircle(w / 2f - ry * 2.2f, card.bottom + footer * 0.25f, cw * 0.55f, glow);
    c.restore();

    // ---- Build the tilt matrix (same one the plate uses) ----
    cam.save();
    // -14 puts the eye farther back than the default -8, which keeps the perspective stretch mild
    // at the largest tilts (about ±12 degrees pitch and ±17 degrees yaw).
    cam.setLocation(0, 0, -14f);
    cam.rotateX(rx);
    cam.rotateY(ry);
    cam.getMatrix(mx);
    cam.restore();
    // Camera rotates about the origin, so the view centre is moved to the origin before the tilt
    // and back after it; without this the card would swing around its top-left corner.
    mx.preTranslate(-w / 2f, -h / 2f);
    mx.postTranslate(w / 2f, h / 2f);

    // ---- Reflective floor: mirrored copy of the photo, drawn first. ----
    if (bmp != null && footer > U.dp(20f)) {
      // The offscreen layer lets the DST_IN fade erase only the reflection, not the bokeh and glow
      // already drawn. Its bounds also keep the mirror from showing above the card bottom.
      int saved = c.saveLayer(0, card.bottom, w, h, null);
      c.save();
      c.concat(mx);
      // The scale runs in the card's untilted space before mx, so the mirrored card starts 6 dp
      // below card.bottom and tilts together with the plate.
      c.scale(1f, -1f, 0f, card.bottom + U.dp(3f));   // mirror around the footer line
      clip.reset();  clip.addRoundRect(card, radius, radius, android.graphics.Path.Direction.CW);  // still on the rounded mount
      c.clipPath(clip);
      fitSrc(cw, ch);
      bp.setAlpha(U.dark ? 95 : 80);
      c.drawBitmap(bmp, src, card, bp);
      bp.setAlpha(255);
      c.restore();
      // Fade the reflection out quickly into the background (DST_IN)
      fade.setShader(new android.graphics.LinearGradient(0, card.bottom, 0, card.bottom + footer, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP));
      c.drawRect(0, card.bottom, w, h, fade);
      c.restoreToCount(saved);
    }

    // ---- Glass plate: seven short Z slices, back-to-front ----
    slab.setStyle(Paint.Style.FILL);
    // Slices are painted from back to front (painter's order) because the canvas has no depth
    // test. Slice 7 sits deepest and is opaque; slices 6 down to 1 run from alpha 230 to 180.
    for (int s = 7; s >= 1; s--) {
      android.graphics.Matrix ms = new android.graphics.Matrix();
      cam.save();
      cam.setLocation(0, 0, -14f);
      cam.translate(0, 0, s * 3.2f);                   // back slices stack deeper
      cam.rotateX(rx);
      cam.rotateY(ry);
      cam.getMatrix(ms);
      cam.restore();
      ms.preTranslate(-w / 2f, -h / 2f);
      ms.postTranslate(w / 2f, h / 2f);
      c.save();
      c.concat(ms);
      int base = (s == 7) ? 0xFF081233 : (U.dark ? 0xFF0F2257 : 0xFF1F4FD8);
      slab.setColor(base);
      slab.setAlpha(s == 7 ? 255 : 170 + s * 10);
      c.drawRoundRect(card, radius, radius, slab);
      c.restore();
    }

    // ---- Front photo face (crisp bitmap) + glass reflections, inside the mount ----
    c.save();
    c.concat(mx);
    clip.reset();  clip.addRoundRect(card, radius, radius, android.graphics.Path.Direction.CW);
    c.clipPath(clip);

    if (bmp != null) {
      fitSrc(cw, ch);
      c.drawBitmap(bmp, src, card, bp);
    } else {
      shade.setColor(0xFF0C121B);
      c.drawRect(card, shade);
    }

    // Soft moving highlight (driven by ry) + bottom shade for text legibility
    float hx = card.left + (0.5f + ry / 24f) * cw, hy = card.top + (0.3f - rx / 18f) * ch;
    shine.setShader(new android.graphics.RadialGradient(hx, hy, cw * 0.7f, 0x30FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
    c.drawRect(card, shine);
    shade.setShader(new android.graphics.LinearGradient(0, card.top + ch * 0.55f, 0, card.bottom, 0x00000000, 0x66000000, Shader.TileMode.CLAMP));
    c.drawRect(card, shade);
    shade.setShader(null);

    // Specular sheet following the tilt; screen blending preserves the photo.
    float axis = 0.5f + ry / 28f - rx / 40f;
    float gl = (axis - 0.35f) * cw + card.left;
    glare.setShader(new android.graphics.LinearGradient(gl, card.top, (axis + 0.35f) * cw + card.left, ch * 0.6f + card.top, new int[]{0x00FFFFFF, 0x00FFFFFF, 0x3CD8ECFF, 0x12FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.38f, 0.5f, 0.56f, 1f}, Shader.TileMode.CLAMP));
    c.drawRect(card, glare);
    // Light sweep: crosses the card in 1.6 s, once every 6.5 s.
    if (!still) {
      // cycle is below 1 only during the first 1.6 s of each 6.5 s period. Over that time the band
      // moves from half a card left of the card to half a card past its right edge.
      float cycle = t % 6.5f / 1.6f;
      if (cycle < 1.0f) {
        float start = cycle * cw * 2f + (card.left - cw * 0.5f);
        glare.setShader(new android.graphics.LinearGradient(start, card.top, 0.35f * cw + start, card.bottom, new int[]{0x00FFFFFF, 0x4DFFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        c.drawRect(card, glare);
      }
    }
    glare.setShader(null);

    // Photo lives in an inset window, so a blurred dark stroke falls gently
    // inward without blurring the Bitmap pixels themselves.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // The filter is created once and then reused on every frame.
      if (inner.getMaskFilter() == null) {
        inner.setStyle(Paint.Style.STROKE);
        inner.setStrokeWidth(U.dp(14f));
        inner.setColor(0x66000814);
        inner.setMaskFilter(new android.graphics.BlurMaskFilter(U.dp(10f), android.graphics.BlurMaskFilter.Blur.NORMAL));
      }
      c.drawRoundRect(card, radius, radius, inner);
    }

    // ---- CCTV-style HUD ----
    float arm = U.dp(18f);
    float hm = U.dp(12f);
    float l = card.left + hm, r = card.right - hm, tPos = card.top + hm, bPos = card.bottom - hm;
    hud.setStyle(Paint.Style.STROKE);
    hud.setStrokeWidth(U.dp(2f));
    hud.setColor(0xFF2AD4FF);                          // cyan
    hud.setShader(null);
    c.drawLine(l, tPos, l + arm, tPos, hud); c.drawLine(l, tPos, l, tPos + arm, hud); // corner brackets
    c.drawLine(r, tPos, r - arm, tPos, hud); c.drawLine(r, tPos, r, tPos + arm, hud);
    c.drawLine(l, bPos, l + arm, bPos, hud); c.drawLine(l, bPos, l, bPos - arm, hud);
    c.drawLine(r, bPos, r - arm, bPos, hud); c.drawLine(r, bPos, r, bPos - arm, hud);

    // scan line sweeping down
    if (!still) {
      float sp = (t % 3.2f) / 3.2f;                    // 0..1 over 3.2s
      // The scan line stays between 8% and 92% of the card height.
      float sy = card.top + ch * (0.08f + sp * 0.84f);
      hud.setStyle(Paint.Style.FILL);
      hud.setShader(new android.graphics.LinearGradient(l, 0, r, 0, new int[]{0x002AD4FF, 0xCC2AD4FF, 0x002AD4FF}, null, Shader.TileMode.CLAMP));
      c.drawRect(l, sy - U.dp(1f), r, sy + U.dp(1f), hud);
      hud.setShader(null);
    }

    // REC dot + timestamp (top-right)
    boolean recOn = still || ((int) (t * 1.4f) % 2 == 0);
    hud.setStyle(Paint.Style.FILL);
    hud.setColor(recOn ? 0xFFFF3B3B : 0x55FF3B3B);    // blink
    c.drawCircle(r - U.dp(100f), tPos + U.dp(14f), U.dp(3.5f), hud);
    hud.setColor(0xFF2AD4FF);
    hud.setTextSize(U.dp(10.5f));
    hud.setTypeface(android.graphics.Typeface.MONOSPACE);
    // Locale.US keeps the clock digits ASCII in every locale.
    String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    c.drawText("REC " + ts, r - U.dp(92f), tPos + U.dp(18f), hud);

    rim.setStyle(Paint.Style.STROKE);
    rim.setStrokeWidth(U.dp(1.6f));
    rim.setShader(new android.graphics.LinearGradient(card.left + (0.5f - ry / 30f) * cw, card.top, card.right - (0.5f + ry / 30f) * cw, card.bottom, new int[]{0xFF7CF3FF, 0xFF4D8BFF, 0x331F5EFF}, null, Shader.TileMode.CLAMP));
    c.drawRoundRect(card, radius, radius, rim);
    rim.setShader(null);
    c.restore();

    // ---- Foreground dust: parallax by depth, bobbing vertically ----
    dot.setStyle(Paint.Style.FILL);
    for (int i = 0; i < DUST; i++) {
      float depth = pz[i];
      float drift = (still ? 0 : (float) Math.sin((depth * 0.5f + 0.3f) * t + i) * U.dp(6f));
      float dotX = px[i] * w + ry * depth * U.dp(2.2f);
      float dotY = py[i] * h - rx * depth * U.dp(2.2f) + drift;
      // The radius runs from 0.8 for far dust to 2.6 for near dust, given to U.dp.
      float dotR = U.dp(0.8f + 1.8f * depth);
      dot.setColor((i % 3 == 0) ? 0xFF22D3EE : 0xFF7AA8FF);
      // Alpha runs from 60 for the farthest dust to 180 for the nearest.
      dot.setAlpha((int) (60 + 120 * depth * (still ? 1f : (0.6f + 0.4f * (float) Math.abs(Math.sin(t * 0.8f + i)))))); // fainter far, breathing twinkle
      c.drawCircle(dotX, dotY, dotR, dot);
    }

    // In reduced motion no frame is scheduled, so the view redraws only when touched.
    if (!still) postInvalidateOnAnimation();          // keep the idle sway alive
  }

  public static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
