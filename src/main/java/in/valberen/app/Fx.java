/*
 * Builds the app's decorative animated widgets: two factory methods that return composed views
 * with endless ValueAnimators, and nested View subclasses that paint themselves on a Canvas every
 * frame. Most of them hold a ValueAnimator whose update listener writes a progress field (t,
 * phase, off, shown, grow or pos) and calls invalidate, so onDraw only reads that field to place
 * shapes. Several hand their animator to U.loop instead of starting it. Shaders that depend on
 * size are rebuilt in onSizeChanged, and onDraw copes with them being null. Hero composes Dots
 * with two ImageViews that swap roles on a posted timer and on horizontal flings.
 */
package in.valberen.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

// EFFECTS  –  every reusable animated view

final class Fx {

    // Pulsing live dot. color = solid dot color (ring auto-translucent).
    public static View pulse(Context c, int color, int size) {
        // Ring and dot share one size and centre; the frame is twice that size to leave room for
        // the ring as it grows.
        FrameLayout f = new FrameLayout(c);
        View ring = new View(c);
        ring.setBackground(U.round(U.alpha(color, 0.35f), 99));
        View dot = new View(c);
        dot.setBackground(U.round(color, 99));
        int s = U.dp(size);
        f.addView(ring, new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
        f.addView(dot, new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
        f.setLayoutParams(U.lp(s * 2, s * 2));

        // Over each 1600 ms cycle p runs 0 to 1 with deceleration. The ring scales from 1 to 2.1
        // while fading from 1 to 0, so at p = 0.5 it is 1.55x at half opacity; the dot itself
        // never moves.
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(1600);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new DecelerateInterpolator(1.4f));
        a.addUpdateListener(v -> {
            float p = (float) v.getAnimatedValue();
            ring.setScaleX(1f + p * 1.1f);
            ring.setScaleY(1f + p * 1.1f);
            ring.setAlpha(1f - p);
        });
        // The animator is not started here; it is handed to U.loop together with the frame.
        U.loop(f, a);
        return f;
    }

    // Three-dot "typing/thinking" indicator.
    public static LinearLayout typing(Context c) {
        LinearLayout row = U.row();
        row.setBackground(U.round(U.SURF, 18, U.LINE));
        row.setPadding(U.dp(16), U.dp(14), U.dp(16), U.dp(14));
        // Three dots, each with a right margin, so the padding plus margins set the pill's width.
        for (int i = 0; i < 3; i++) {
            View d = new View(c);
            d.setBackground(U.round(U.FAINT, 99));
            LinearLayout.LayoutParams lp = U.lp(U.dp(7), U.dp(7));
            lp.rightMargin = U.dp(5);
            row.addView(d, lp);
            // Phase offsets of 0, 0.18 and 0.36 of a cycle make the dots rise one after another.
            final float ph = i * 0.18f;
            ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
            a.setDuration(1000);
            a.setRepeatCount(ValueAnimator.INFINITE);
            a.setInterpolator(new LinearInterpolator());
            a.addUpdateListener(v -> {
                // Shifts progress back by the phase and wraps it into [0,1). The +1 keeps the left
                // side non-negative, because Java's % keeps the sign of its left operand. Example:
                // third dot, value 0.1, gives (0.1 - 0.36 + 1) % 1 = 0.74, which falls in the
                // resting part.
                float p = ((float) v.getAnimatedValue() - ph + 1f) % 1f;
                // Half a sine over the first 60% of the cycle (peak 1 at p = 0.3), then flat at 0
                // for the remaining 40%.
                float lift = p < 0.6f ? (float) Math.sin(p / 0.6f * Math.PI) : 0f;
                // Lift of 0..1 maps to an upward shift of up to U.dp(5) and alpha from 0.4 to 1.
                d.setTranslationY(-U.dp(5) * lift);
                d.setAlpha(0.4f + 0.6f * lift);
            });
            U.loop(d, a);
        }
        return row;
    }

    // ===== Plan: top-down building footprint with camera field-of-view cones =====
    public static final class Plan extends View {
        /**
         * n is the camera count and place picks the room layout (0, 1 and 2 are explicit; any
         * other value gets the fourth). grow scales cone reach, and phase is the loop angle in
         * radians.
         */
        int n = 4, place = 0;
        float grow = 1f, phase = 0f;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path tmp = new Path();
        final android.graphics.Matrix cm = new android.graphics.Matrix();
        final RectF o = new RectF(), arc = new RectF(), bgR = new RectF();
        /**
         * The cone gradient is defined on a unit radius at the origin; onDraw scales and
         * translates it to each camera through a local matrix, so one shader serves every cone.
         */
        RadialGradient cone = new RadialGradient(0, 0, 1f, 0x99ff8a3d, 0x00ff8a3d, Shader.TileMode.CLAMP);
        LinearGradient bgShader;
        ValueAnimator loop, grower;

        public Plan(Context c) {
            super(c);
            // Phase goes from 0 to 2π every 5.2 s; the view is only invalidated while
            // U.onScreen(this) is true.
            loop = ValueAnimator.ofFloat(0f, (float) Math.PI * 2f);
            loop.setDuration(5200); loop.setRepeatCount(ValueAnimator.INFINITE);
            loop.setInterpolator(new LinearInterpolator());
            loop.addUpdateListener(v -> { phase = (float) v.getAnimatedValue();
                if (U.onScreen(this)) invalidate(); });
            U.loop(this, loop);
        }
        @Override public void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The background gradient spans the current size, so it is rebuilt here; until the
            // first size change onDraw fills with whatever colour the paint holds.
            bgShader = new LinearGradient(0, 0, w, h, Color.parseColor("#0f2347"),
                    Color.parseColor("#14305f"), Shader.TileMode.CLAMP);
        }
        /**
         * The new values are stored before the early return, so calling again with the same pair
         * neither restarts nor cancels the animation. On a change, any running grower is cancelled
         * and grow goes from 0.25 to 1 with overshoot over 520 ms, so the cones briefly exceed
         * full reach.
         */
        public void set(int place, int n) {
            boolean changed = place != this.place || n != this.n;
            this.place = place; this.n = n;
            if (!changed) return;
            if (grower != null) grower.cancel();
            grower = ValueAnimator.ofFloat(0.25f, 1f);
            grower.setDuration(520); grower.setInterpolator(new android.view.animation.OvershootInterpolator(1.4f));
            grower.addUpdateListener(v -> { grow = (float) v.getAnimatedValue(); invalidate(); });
            grower.start();
        }
        @Override public void onMeasure(int wSpec, int hSpec) {
            // Width follows the spec's size and height is always U.dp(200), whatever the parent
            // asks.
            setMeasuredDimension(MeasureSpec.getSize(wSpec), U.dp(200));
        }
        @Override public void onDraw(Canvas c) {
            float W = getWidth(), H = getHeight(), den = U.dens;

            // background
            p.setStyle(Paint.Style.FILL);
            // The shader is cleared right after the background, so the later fills use plain
            // colours.
            if (bgShader != null) p.setShader(bgShader);
            bgR.set(0, 0, W, H); c.drawRoundRect(bgR, 20 * den, 20 * den, p); p.setShader(null);

            // grid (plan)
            p.setColor(0x14ffffff); p.setStrokeWidth(1f * den);
            // Grid lines every 16 * den, starting one step in from the edge.
            for (float x = 16 * den; x < W; x += 16 * den) c.drawLine(x, 0, x, H, p);
            for (float y = 16 * den; y < H; y += 16 * den) c.drawLine(0, y, W, y, p);

            // building footprint (padded)
            float px = W * 0.14f, py = H * 0.20f;
            // Footprint spans 14–86% of width and 20–84% of height. For a 400x200 view that is
            // 56..344 by 40..168, i.e. 288x128.
            o.set(px, py, W * 0.86f, H * 0.84f);
            // interior rooms by layout type
            float[][] div;
            // Each row is {left, top, right, bottom} as fractions of the footprint. In layout 0,
            // for example, the first room covers the left 55% and top 55%. Layout 2 leaves gaps
            // between rooms (0.30 to 0.35, 0.45 to 0.60), which show as bare floor.
            if (place == 0) div = new float[][]{ {0,0,.55f,.55f},{.55f,0,1,.55f},{0,.55f,.35f,1},{.35f,.55f,1,1} };
            else if (place == 1) div = new float[][]{ {0,0,1,.7f},{0,.7f,.6f,1},{.6f,.7f,1,1} };
            else if (place == 2) div = new float[][]{ {0,0,.3f,.45f},{.35f,0,.65f,.45f},{.7f,0,1,.45f},{0,.6f,.45f,1},{.55f,.6f,1,1} };
            else div = new float[][]{ {0,0,.62f,1},{.62f,0,1,.5f},{.62f,.5f,1,1} };
            p.setStyle(Paint.Style.FILL); p.setColor(0x22ffffff);
            c.drawRoundRect(o, 8 * den, 8 * den, p);
            // Room strokes go over the translucent fill, and the thicker outer outline is drawn
            // last so it covers room edges that touch the wall.
            p.setStyle(Paint.Style.STROKE); p.setColor(0x88b9cdf2); p.setStrokeWidth(1.4f * den);
            for (float[] d : div) c.drawRect(o.left + d[0] * o.width(), o.top + d[1] * o.height(),
                    o.left + d[2] * o.width(), o.top + d[3] * o.height(), p);
            p.setStrokeWidth(2.4f * den); p.setColor(0xddd6e4ff);
            c.drawRoundRect(o, 8 * den, 8 * den, p);

            // cameras along the perimeter, each with a sweeping FOV cone
            float per = 2 * (o.width() + o.height());
            float cx = o.centerX(), cy = o.centerY();
            // Reach is a share of the smaller side: 0.34 for up to 8 cameras, 0.26 for 9–16, 0.20
            // above 16, times grow. A 400x200 view with 4 cameras at full grow gives 200 * 0.34 =
            // 68 px.
            float reach = Math.min(W, H) * (n > 16 ? 0.20f : n > 8 ? 0.26f : 0.34f) * grow;
            for (int i = 0; i < n; i++) {
                // Camera i sits in the middle of its equal share of the perimeter, and t is its
                // distance along the walls. With the 288x128 footprint and n = 4, per = 832:
                // camera 0 has t = 104 (top edge, x = 160) and camera 1 has t = 312 (right edge,
                // 24 below the top).
                float t = (i + 0.5f) / n * per, dx, dy;
                if (t < o.width()) { dx = o.left + t; dy = o.top; }
                else if (t < o.width() + o.height()) { dx = o.right; dy = o.top + (t - o.width()); }
                else if (t < 2 * o.width() + o.height()) { dx = o.right - (t - o.width() - o.height()); dy = o.bottom; }
                else { dx = o.left; dy = o.bottom - (t - 2 * o.width() - o.height()); }
                // Aim points at the footprint centre, swung by up to ±0.32 rad through a sine of
                // phase. Each camera is offset by 1.3 rad so the cones don't swing in unison. The
                // result is converted to degrees for arcTo.
                float aim = (float) Math.toDegrees(Math.atan2(cy - dy, cx - dx) + Math.sin(phase + i * 1.3) * 0.32);
                float sweep = 64f;
                // cone (radial fade)
                p.setStyle(Paint.Style.FILL);
                // setScale replaces the whole matrix, so no reset is needed between cameras. The
                // max(1, …) keeps the scale non-zero when reach is 0.
                cm.setScale(Math.max(1f, reach), Math.max(1f, reach)); cm.postTranslate(dx, dy);
                cone.setLocalMatrix(cm); p.setShader(cone);
                arc.set(dx - reach, dy - reach, dx + reach, dy + reach);
                // A wedge from the camera point along a 64° arc centred on aim, closed back to the
                // camera.
                tmp.reset(); tmp.moveTo(dx, dy); tmp.arcTo(arc, aim - sweep / 2, sweep); tmp.close();
                c.drawPath(tmp, p); p.setShader(null);
                // camera node
                p.setColor(0xffffffff); c.drawCircle(dx, dy, 5.5f * den, p);
                p.setColor(Color.parseColor("#1f5eff")); c.drawCircle(dx, dy, 3.5f * den, p);
            }

            // blinking live badge
            boolean blink = Math.sin(phase * 4f) > 0;
            p.setColor(blink ? Color.parseColor("#ef4444") : 0x66ef4444);
            c.drawCircle(18 * den, 18 * den, 4f * den, p);
            p.setColor(0xffffffff); p.setTextSize(11f * den); p.setTypeface(U.F7);
            p.setLetterSpacing(0.12f); c.drawText("LIVE PLAN", 28 * den, 22 * den, p); p.setLetterSpacing(0f);
            // Singular label only when n is exactly 1.
            String cnt = n + (n == 1 ? " camera" : " cameras");
            // Measured after the size change, so the count sits right-aligned with a 16 * den
            // margin.
            p.setTextSize(12f * den); c.drawText(cnt, W - p.measureText(cnt) - 16 * den, 22 * den, p);
        }
    }

    // Day progress bar with a knob; green-to-brand fill when open.
    public static final class DayBar extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rb = new RectF();
        /**
         * frac is the target fill fraction; shown is the fraction drawn now, which the animator
         * moves toward frac.
         */
        float frac, shown;
        final boolean open;
        ValueAnimator animator;
        public DayBar(Context c, float frac, boolean open) { super(c); this.frac = frac; this.open = open; }
        @Override public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (animator != null) animator.cancel();
            // After detachment the bar is drawn full with no sweep.
            shown = frac; // instant if ever reshown
        }
        // Animate the fill sweeping in on the first attach only.
        @Override public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // A non-null animator means the bar was attached before, so it snaps to frac instead
            // of sweeping again.
            if (animator != null) { shown = frac; invalidate(); return; }
            // Sweeps from 0 to frac over 1.2 s after a 250 ms delay.
            animator = ValueAnimator.ofFloat(0f, frac);
            animator.setDuration(1200); animator.setStartDelay(250);
            animator.setInterpolator(new DecelerateInterpolator(2f));
            animator.addUpdateListener(v -> { shown = (float) v.getAnimatedValue(); invalidate(); });
            animator.start();
        }
        @Override public void onMeasure(int wSpec, int hSpec) {
            setMeasuredDimension(MeasureSpec.getSize(wSpec), U.dp(22));
        }
        @Override public void onDraw(Canvas c) {
            // pad is the track thickness, and y centres the track vertically.
            float W = getWidth(), H = getHeight(), pad = U.dp(8), y = (H - pad) / 2f;
            p.setColor(U.SURF2); rb.set(0, y, W, y + pad); c.drawRoundRect(rb, pad, pad, p);
            // The gradient spans the full width, so a short fill shows only the start colour. When
            // closed, both stops are FAINT and the fill is flat. A new shader is built on every
            // draw.
            p.setShader(new LinearGradient(0, 0, W, 0, open ? U.OK : U.FAINT, open ? U.BRAND : U.FAINT, Shader.TileMode.CLAMP));
            // The fill is at least pad wide, so a zero fraction still shows a rounded cap.
            rb.set(0, y, Math.max(pad, W * shown), y + pad); c.drawRoundRect(rb, pad, pad, p); p.setShader(null);
            // The knob centres on the fill's end, held at least pad / 2 from the left edge.
            float kx = Math.max(pad / 2f, W * shown);
            p.setColor(0xffffffff);
            c.drawCircle(kx, H / 2f, U.dp(8), p);
            p.setColor(open ? U.BRAND : U.FAINT); c.drawCircle(kx, H / 2f, U.dp(5), p);
        }
    }

    // Horizontal marquee tagline that scrolls continuously.
    public static final class Ticker extends View {
        final String text; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float off = 0, tw; ValueAnimator animator;
        public Ticker(Context c, String text) {
            super(c); this.text = text;
            p.setTypeface(U.F7); p.setTextSize(U.dp(13)); p.setColor(U.TEXT);
            // At least 1 so the draw loop always advances and the duration stays positive.
            tw = Math.max(1, p.measureText(text));
            // For example, text 200 dp wide (tw / U.dens = 200) scrolls one copy in 4400 ms;
            // anything under about 45 dp is held at 1000 ms.
            animator = ValueAnimator.ofFloat(0f, 1f); animator.setDuration(Math.max(1000, (long) (tw * 22 / U.dens))); // 22 ms per dp of text
            animator.setRepeatCount(ValueAnimator.INFINITE); animator.setInterpolator(new LinearInterpolator());
            // off runs from 0 to tw every cycle. Copies are exactly tw apart, so the jump from tw
            // back to 0 is seamless.
            animator.addUpdateListener(v -> { off = (float) v.getAnimatedValue() * tw; if (U.onScreen(this)) invalidate(); });
            U.loop(this, animator);
        }
        @Override public void onMeasure(int w, int h) { setMeasuredDimension(MeasureSpec.getSize(w), U.dp(38)); }
        @Override public void onDraw(Canvas c) {
            // Ascent is negative, so this baseline centres the glyph box vertically.
            float y = getHeight() / 2f - (p.descent() + p.ascent()) / 2f;
            float start = -off;
            // Lays copies end to end from -off until past the right edge, leaving no gap between
            // repeats.
            for (float x = start; x < getWidth(); x += tw) c.drawText(text, x, y, p);
        }
    }

    // ===== Round icon badge: soft aura, rotating dashed orbit ring, three circling nodes =====
    public static final class Orbit extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Drawable ic;
        final int color; float t = 0;
        ValueAnimator animator; LinearGradient core; DashPathEffect dash;
        public Orbit(Context c, String iconName, int color) {
            // The icon is tinted white to stand out on the coloured core.
            super(c); this.color = color; ic = U.icon(iconName, 0xffffffff);
            // Dashes of U.dp(6) on and U.dp(8) off for the orbit ring.
            dash = new DashPathEffect(new float[]{U.dp(6), U.dp(8)}, 0);
            // One 9 s cycle turns the dashed ring once counter-clockwise and carries the nodes
            // once around.
            animator = ValueAnimator.ofFloat(0f, 1f); animator.setDuration(9000);
            animator.setRepeatCount(ValueAnimator.INFINITE); animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(v -> { t = (float) v.getAnimatedValue();
                if (U.onScreen(this)) invalidate(); });
            U.loop(this, animator);
        }
        @Override public void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
            // The gradient runs diagonally across the core's bounding square, from color to
            // U.alpha's result with the alpha byte forced to opaque.
            core = new LinearGradient(cx - r * 0.45f, cy - r * 0.45f, cx + r * 0.45f, cy + r * 0.45f,
                    color, U.alpha(color, 0.75f) | 0xff000000, Shader.TileMode.CLAMP);
        }
        @Override public void onDraw(Canvas c) {
            float W = getWidth(), H = getHeight(), cx = W / 2f, cy = H / 2f, r = Math.min(W, H) / 2f;
            p.setStyle(Paint.Style.FILL); p.setColor(U.alpha(color, 0.08f)); c.drawCircle(cx, cy, r * 0.98f, p);     // soft aura
            // The radius breathes between 0.67r and 0.73r, twice per cycle.
            p.setColor(U.alpha(color, 0.12f)); c.drawCircle(cx, cy, r * (0.7f + 0.03f * (float) Math.sin(t * Math.PI * 4)), p); // breathing
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(U.dp(1.5f)); p.setColor(U.alpha(color, 0.35f));
            // save/rotate/restore confines the rotation to the ring; the dash effect is cleared
            // right after so the nodes are solid.
            p.setPathEffect(dash); c.save(); c.rotate(-t * 360f, cx, cy); c.drawCircle(cx, cy, r * 0.86f, p); c.restore();  // dashed orbit ring
            p.setPathEffect(null); p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 3; i++) {                                                                              // 3 circling nodes
                // Nodes sit 120° apart on the ring's radius and all advance by t, so they complete
                // one lap per cycle.
                double a = (i / 3.0 + t) * Math.PI * 2;
                p.setColor(i == 0 ? U.BRAND : i == 1 ? U.BLUE : 0xff14b8a6);
                c.drawCircle(cx + (float) Math.cos(a) * r * 0.86f, cy + (float) Math.sin(a) * r * 0.86f, U.dp(5), p);
            }
            // Before the first size change core is null, so the core falls back to a flat colour.
            if (core != null) p.setShader(core); else p.setColor(color);                                                // core
            c.drawCircle(cx, cy, r * 0.45f, p); p.setShader(null);
            // The icon occupies a square of side r * 0.42 centred on the core. Integer truncation
            // can shift it by a pixel.
            ic.setBounds((int) cx - (int) (r * 0.42f) / 2, (int) cy - (int) (r * 0.42f) / 2,
                    (int) cx + (int) (r * 0.42f) / 2, (int) cy + (int) (r * 0.42f) / 2); ic.draw(c);
        }
    }

    // ===== CCTV button: gradient core with camera icon, expanding rings and a live dot =====
    public static final class CctvButton extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Drawable ic = U.icon("i-cam", 0xffffffff);
        LinearGradient gradient;
        ValueAnimator animator;
        /**
         * on only enlarges the core by 4%; the rings and dot animate either way.
         */
        boolean on; float t = 0;
        public CctvButton(Context c) {
            super(c);
            animator = ValueAnimator.ofFloat(0f, 1f); animator.setDuration(1800);
            animator.setRepeatCount(ValueAnimator.INFINITE); animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(v -> { t = (float) v.getAnimatedValue();
                if (U.onScreen(this)) invalidate(); });
            U.loop(this, animator);
        }
        public void setOn(boolean v) { on = v; invalidate(); }
        @Override public void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            gradient = new LinearGradient(0, 0, w, h, U.c("#e5484d"), U.BRAND, Shader.TileMode.CLAMP);
        }
        @Override public void onDraw(Canvas c) {
            // The core uses 80% of half the smaller side, leaving room for rings that grow to
            // 1.22r (about 98% of half the side).
            float W = getWidth(), H = getHeight(), cx = W / 2f, cy = H / 2f, r = Math.min(W, H) / 2f * 0.80f;
            // expanding recording rings
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(U.dp(2));
            for (int i = 0; i < 2; i++) {
                // Two rings half a cycle apart; each grows from r to 1.22r while its alpha falls
                // from 0.45 to 0. At t = 0.7 one ring is at phase 0.7 and the other at 0.2.
                float ph = (t + i * 0.5f) % 1f;
                p.setColor(U.alpha(U.c("#e5484d"), 0.45f * (1f - ph)));
                c.drawCircle(cx, cy, r * (1f + ph * 0.22f), p);
            }
            // core, slightly larger when on
            p.setStyle(Paint.Style.FILL);
            float breathe = on ? 1.04f : 1f;
            // White is the fill while gradient is still null, because a set shader would override
            // the paint colour.
            p.setColor(0xffffffff);
            p.setShader(gradient); c.drawCircle(cx, cy, r * breathe, p); p.setShader(null);
            // CCTV glyph
            ic.setBounds((int) cx - (int) (r * 0.95f) / 2, (int) cy - (int) (r * 0.95f) / 2,
                    (int) cx + (int) (r * 0.95f) / 2, (int) cy + (int) (r * 0.95f) / 2); ic.draw(c);
            // tiny live dot
            float pulse = 0.55f + 0.45f * (float) Math.abs(Math.sin(t * Math.PI * 2));
            float dx = cx + r * 0.72f, dy = cy - r * 0.72f; // top-RIGHT tiny live badge (glyph in center)
            // A surface-coloured disc behind the green dot separates it from the core.
            p.setColor(U.SURF); c.drawCircle(dx, dy, U.dp(5.5f), p);
            p.setColor(U.alpha(U.c("#22c55e"), pulse));
            c.drawCircle(dx, dy, U.dp(3.8f), p);
        }
    }

    // ===== Simulated CCTV feed: panning image, scanlines, scan sweep, vignette and REC overlay =====
    // mode: 0 plain · 1 night/IR (greyscale, green tint) · 2 ColorVu (vivid colour)
    public static final class Cam extends View {
        String label; Bitmap bmp;
        final Paint pImg = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Matrix mx = new android.graphics.Matrix();
        /**
         * Used only from onDraw to stamp the overlay with the current time.
         */
        final SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss", Locale.US);
        ValueAnimator animator; int mode = 0; float t = 0;
        LinearGradient scanSh; RadialGradient vig; final RectF rr = new RectF(), box = new RectF();
        final Path clip = new Path(); final android.graphics.Matrix sm = new android.graphics.Matrix();
        /**
         * ts caches the formatted stamp; tsAt is the whole second it was formatted for.
         */
        String ts = ""; long tsAt = 0;     // real wall-clock stamp, refreshed once per second

        public Cam(Context c, String assetName, String label) {
            super(c); this.label = label;
            bmp = U.bmp(assetName); setLayerType(LAYER_TYPE_HARDWARE, null);
            // One 4 s cycle drives the pan, zoom, scan sweep and REC blink.
            animator = ValueAnimator.ofFloat(0f, 1f); animator.setDuration(4000);
            animator.setRepeatCount(ValueAnimator.INFINITE); animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(v -> { t = (float) v.getAnimatedValue();
                if (U.onScreen(this)) invalidate(); });
            U.loop(this, animator);
        }

        @Override public void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The clip path is the whole view with rounded corners, rebuilt for each size.
            float r = U.dp(14); rr.set(0, 0, w, h); clip.reset(); clip.addRoundRect(rr, r, r, Path.Direction.CW);
            // In local space the band runs 30 dp from transparent up top to faint white at y = 0.
            // onDraw translates it to sy, so the bright edge leads the sweep.
            scanSh = new LinearGradient(0, -U.dp(30), 0, 0, 0x00ffffff, 0x33ffffff, Shader.TileMode.CLAMP);
            // The vignette radius is 75% of the larger side, kept at least 1 because a
            // RadialGradient needs a positive radius.
            vig = new RadialGradient(w / 2f, h / 2f, Math.max(1f, Math.max(w, h) * 0.75f), 0x00000000, 0x88000000, Shader.TileMode.CLAMP);
        }

        // 0 plain · 1 NIGHT/IR (greyscale + green) · 2 ColorVu (vivid colour)
        public void setMode(int mode) {
            // Mode 1 desaturates, then scales the channels with green boosted most and adds small
            // offsets. Mode 2 raises saturation to 1.45, then brightens slightly. postConcat
            // applies each scale after its saturation step. Mode 0 removes the filter; any other
            // value leaves cm at identity, but a filter is still set.
            this.mode = mode;
            android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
            if (mode == 1) {
                cm.setSaturation(0f);
                cm.postConcat(new android.graphics.ColorMatrix(new float[]{ 1.25f,0,0,0,10, 0,1.35f,0,0,18, 0,0,1.25f,0,10, 0,0,0,1,0 }));
            } else if (mode == 2) {
                cm.setSaturation(1.45f);
                cm.postConcat(new android.graphics.ColorMatrix(new float[]{ 1.10f,0,0,0,8, 0,1.10f,0,0,8, 0,0,1.05f,0,4, 0,0,0,1,0 }));
            }
            pImg.setColorFilter(mode == 0 ? null : new android.graphics.ColorMatrixColorFilter(cm));
            invalidate();
        }

        @Override public void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // Nothing is drawn until the view has a width and onSizeChanged has built the shaders.
            if (w == 0 || scanSh == null) return;
            // Everything up to the matching restore is clipped to the rounded rectangle.
            c.save(); c.clipPath(clip);
            c.drawColor(0xff0a0f1a);
            if (bmp != null) {
                // Cover scaling: the larger ratio makes the bitmap fill both axes, then a
                // 1.04–1.08 zoom oscillates. A 400x225 view over an 800x600 bitmap gives 0.5; at t
                // = 0.25 that becomes 0.54 (432x324).
                float fs = Math.max(w / (float) bmp.getWidth(), h / (float) bmp.getHeight()) * (1.06f + 0.02f * (float) Math.sin(t * Math.PI * 2));
                // Centred on both axes, plus a horizontal drift of ±U.dp(4) in step with the zoom.
                float dx = (w - bmp.getWidth() * fs) / 2f + (float) Math.sin(t * Math.PI * 2) * U.dp(4);
                float dy = (h - bmp.getHeight() * fs) / 2f;
                mx.reset(); mx.setScale(fs, fs); mx.postTranslate(dx, dy);
                c.drawBitmap(bmp, mx, pImg);
            }
            p.setColor(0x10ffffff); p.setStrokeWidth(1f);
            // Faint one-pixel scanlines every U.dp(3).
            for (int y = 0; y < h; y += U.dp(3)) c.drawLine(0, y, w, y, p);
            // sy travels from top to bottom once per cycle, and the band is drawn just above it.
            float sy = h * t; sm.setTranslate(0, sy); scanSh.setLocalMatrix(sm);
            p.setShader(scanSh); c.drawRect(0, sy - U.dp(30), w, sy, p); p.setShader(null);
            p.setShader(vig); c.drawRect(rr, p); p.setShader(null);
            // (int)(t * 8) alternates parity, giving four on/off blinks per 4 s cycle, each half a
            // second.
            boolean blink = ((int) (t * 8) % 2 == 0);
            p.setColor(0x99000000); box.set(U.dp(8), U.dp(8), U.dp(62), U.dp(28)); c.drawRoundRect(box, U.dp(6), U.dp(6), p);
            p.setColor(blink ? 0xffff3b3b : 0x55ff3b3b); c.drawCircle(U.dp(18), U.dp(18), U.dp(4.5f), p);
            p.setColor(0xffffffff); p.setTextSize(U.dp(10.5f)); p.setTypeface(U.F8); c.drawText("REC", U.dp(27), U.dp(22), p);
            p.setTextSize(U.dp(10)); p.setTypeface(U.F7);
            String lbl = label + (mode == 1 ? " · IR" : mode == 2 ? " · ColorVu" : "");
            // The box hugs the label: it starts at U.dp(8) and ends U.dp(18) + lw, so the text at
            // U.dp(13) has U.dp(5) of padding on each side.
            float lw = p.measureText(lbl); p.setColor(0x99000000); box.set(U.dp(8), h - U.dp(28), U.dp(18) + lw, h - U.dp(8));
            c.drawRoundRect(box, U.dp(6), U.dp(6), p);
            p.setColor(0xffffffff); c.drawText(lbl, U.dp(13), h - U.dp(14), p);
            long real = System.currentTimeMillis();   // real wall clock, not a fake date
            // Reformats once a second has passed since tsAt, or when nothing has been formatted
            // yet. tsAt is floored to the whole second so refreshes track the clock: real =
            // 12345678 gives tsAt = 12345000, and the next format comes at 12346000 or later.
            if (real - tsAt >= 1000 || ts.isEmpty()) { ts = fmt.format(new java.util.Date(real)); tsAt = real - real % 1000; }
            float tw = p.measureText(ts); p.setColor(0xddffffff); c.drawText(ts, w - tw - U.dp(10), U.dp(22), p);
            if (mode != 1) { // gentle focus reticle (skip in NIGHT)
                // The reticle drifts between 17% and 53% of the width; the style goes back to FILL
                // afterwards so later draws are filled.
                float ax = w * (0.35f + 0.18f * (float) Math.sin(t * Math.PI * 2)), ay = h * 0.38f;
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(U.dp(1.6f)); p.setColor(0xcc22e07a);
                c.drawRect(ax, ay, ax + w * 0.16f, ay + h * 0.34f, p); p.setStyle(Paint.Style.FILL);
            }
            // Matches the save before clipPath, dropping the rounded clip.
            c.restore();
        }
    }

    // Dot indicator with the active dot widened (pill) and a smooth slide.
    public static final class Dots extends View {
        final int n; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF r = new RectF();
        float pos = 0, from = 0; int sel = 0; ValueAnimator animator;
        /**
         * n is held at 1 or more so want() and onDraw always have a pill to draw.
         */
        public Dots(Context c, int n) { super(c); this.n = Math.max(1, n); p.setColor(0xffffffff); }
        /**
         * Width of n − 1 dots, one pill and n − 1 gaps; for n = 4 that is 3d + pill + 3g. onDraw
         * adds one trailing gap beyond this, which draws nothing.
         */
        public int want() { int d = U.dp(6), pill = U.dp(20), g = U.dp(5); return (n - 1) * d + pill + (n - 1) * g; }
        public void select(int idx) {
            // Starts from the current pos, even mid-slide, so an interrupted animation continues
            // without a jump. pos eases to sel over 300 ms.
            if (animator != null) animator.cancel();
            from = pos; sel = idx;
            animator = ValueAnimator.ofFloat(0f, 1f); animator.setDuration(300); animator.setInterpolator(new DecelerateInterpolator(2f));
            animator.addUpdateListener(v -> { pos = from + (sel - from) * (float) v.getAnimatedValue(); invalidate(); });
            animator.start();
        }
        @Override public void onDraw(Canvas c) {
            float d = U.dp(6), pill = U.dp(20), g = U.dp(5), H = getHeight(), x = 0;
            for (int i = 0; i < n; i++) {
                // Weight t is 1 when pos equals i and falls linearly to 0 one index away, setting
                // width from d to pill and alpha from 0.55 to 1. At pos = 1.25, dot 1 has t = 0.75
                // and dot 2 has 0.25. The weights sum to 1, so the total width stays constant.
                float t = Math.max(0f, 1f - Math.abs(pos - i)), w = d + (pill - d) * t;
                p.setAlpha(Math.round(255 * (0.55f + 0.45f * t)));
                r.set(x, (H - d) / 2f, x + w, (H + d) / 2f); c.drawRoundRect(r, d / 2f, d / 2f, p);
                x += w + g;
            }
        }
    }

    // ============ Hero: swipeable cross-dissolve carousel ============
    public static final class Hero extends FrameLayout {
        /**
         * Each slide is an array of [image name, title, subtitle]. idx is the current slide, and
         * front is true while slideA is the visible image.
         */
        final JSONArray slides; int idx = 0; boolean front = true;
        final ImageView slideA, slideB; final TextView title, sub; final LinearLayout dots;
        final Dots dotView; final GestureDetector gd;
        /**
         * Reposts itself every 4.5 s whether or not it advanced; it only advances while U.FG and
         * U.onScreen(Hero.this) are true.
         */
        final Runnable tick = new Runnable() { public void run() {
            if (U.FG && U.onScreen(Hero.this)) go(idx + 1, 1);
            postDelayed(this, 4500);          // 4.5 s slide cadence
        } };

        public Hero(Context c, JSONArray slides) {
            super(c); this.slides = slides;
            U.clip(this, 22);

            // Both images start with the same placeholder; slideA is added last, so it is on top
            // and matches front = true.
            slideA = U.img("contact", 0); slideB = U.img("contact", 0);
            addView(slideB, new LayoutParams(-1, -1)); addView(slideA, new LayoutParams(-1, -1));

            View shade = new View(c);
            // Darkens toward the bottom so the white title and subtitle stay readable over any
            // image.
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{ 0x00000000, 0x55000000, 0xEE000000 }));
            addView(shade, new LayoutParams(-1, -1));

            LinearLayout texts = U.col();
            texts.setPadding(U.dp(18), 0, U.dp(18), U.dp(30));
            title = U.tv("", 20, 0xffffffff, 800);
            sub = U.tv("", 13.5f, 0xddffffff, 500);
            title.setShadowLayer(U.dp(6), 0, U.dp(1), 0x99000000);
            sub.setShadowLayer(U.dp(4), 0, U.dp(1), 0x99000000);
            texts.addView(title); texts.addView(sub);
            addView(texts, new LayoutParams(-1, -2, Gravity.BOTTOM));

            dots = U.row();
            dots.setPadding(U.dp(18), 0, 0, U.dp(14));
            // Dot count follows the slide count, and want() sizes the strip to fit.
            dotView = new Dots(c, slides.length());
            dots.addView(dotView, U.lp(dotView.want(), U.dp(6)));
            addView(dots, new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));

            gd = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown is needed for the detector to see the rest of the
                // gesture and report flings.
                public boolean onDown(MotionEvent e) { return true; }
                public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                    if (Math.abs(vx) > Math.abs(vy)) {
                        // Only mostly horizontal flings count: left (vx < 0) goes to the next
                        // slide, right to the previous one. restart pushes the next auto-advance 6
                        // s out.
                        restart(); go(idx + (vx < 0 ? 1 : -1), vx < 0 ? 1 : -1); return true;
                    } return false;
                }
            });
            // The first slide is shown in place with dir 0, so the text doesn't slide in.
            show(0, slideA, 0);
        }

        /**
         * Feeds events to the detector but never intercepts, so children still receive touches
         * while flings are still detected.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent e) { gd.onTouchEvent(e); return false; }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // While the finger moves, the parent is asked not to intercept, so a scrolling
            // container can't take the swipe; any other action releases that request.
            getParent().requestDisallowInterceptTouchEvent(e.getAction() == MotionEvent.ACTION_MOVE);
            return gd.onTouchEvent(e);
        }
        /**
         * Removing first prevents two tick chains running after a detach and reattach.
         */
        @Override public void onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(tick); postDelayed(tick, 4500); }
        @Override public void onDetachedFromWindow() { super.onDetachedFromWindow(); removeCallbacks(tick); }
        public void restart() { removeCallbacks(tick); postDelayed(tick, 6000); }

        public void show(int i, ImageView iv, int dir) {
            // Reads entry i as [image, title, subtitle] and loads its bitmap into the given view.
            JSONArray s = slides.optJSONArray(i);
            Bitmap b = U.bmp(s.optString(0)); iv.setImageBitmap(b);
            iv.setScaleX(1f); iv.setScaleY(1f);
            // A slow zoom from 1 to 1.09 over 6 s; the later setInterpolator call is the one that
            // applies, so it runs linearly.
            iv.animate().setStartDelay(0).setInterpolator(U.AD)
                    .scaleX(1.09f).scaleY(1.09f)
                    .setDuration(6000).setInterpolator(new LinearInterpolator()).start();
            title.setText(s.optString(1)); sub.setText(s.optString(2));
            // Cancels and resets the text so a quick second swipe starts from a clean state.
            title.animate().cancel(); sub.animate().cancel();
            title.setAlpha(1); sub.setAlpha(1); title.setTranslationX(0); sub.setTranslationX(0);
            if (dir != 0) {                       // slide-in cross animation
                // The texts start offset toward the direction of travel (30 and 40 dp) and
                // transparent, then slide in staggered. The later setStartDelay values (120 and
                // 200 ms) win.
                title.setTranslationX(U.dp(30) * dir); title.setAlpha(0f);
                sub.setTranslationX(U.dp(40) * dir); sub.setAlpha(0f);
                title.animate().setStartDelay(0).setInterpolator(U.AD)
                        .translationX(0).alpha(1).setDuration(450).setStartDelay(120).setInterpolator(new DecelerateInterpolator(2f)).start();
                sub.animate().setStartDelay(0).setInterpolator(U.AD)
                        .translationX(0).alpha(1).setDuration(450).setStartDelay(200).setInterpolator(new DecelerateInterpolator(2f)).start();
            }
            // Moves the dot pill to this slide.
            dotView.select(i);
        }

        public void go(int i, int dir) {
            // Wraps the index into [0, n): with n = 5, i = −1 gives (−1 % 5 + 5) % 5 = 4, and i =
            // 5 gives 0.
            int n = slides.length(); i = (i % n + n) % n; idx = i; // dir: +1 next, -1 prev
            // The incoming image is whichever one is behind now; flipping front swaps the roles
            // for the next call.
            ImageView inIv = front ? slideB : slideA, outIv = front ? slideA : slideB;
            front = !front;
            // Cancelled before show(), so the zoom that show() starts on the incoming image runs.
            inIv.animate().cancel();
            show(i, inIv, dir);                  // set content BEFORE the dissolve
            // bringToFront puts the incoming image above the outgoing one. The shade, texts and
            // dots are collected first (bringToFront changes child indices), then raised again in
            // order so they stay on top.
            inIv.bringToFront();
            ArrayList<View> chrome = new ArrayList<>();   // keep the chrome on top
            for (int k = 0; k < getChildCount(); k++)
                if (getChildAt(k) != slideA && getChildAt(k) != slideB) chrome.add(getChildAt(k));
            for (View v : chrome) v.bringToFront();
            // Cancelling the outgoing zoom freezes it at its current scale during the dissolve.
            outIv.animate().cancel();
            // The incoming image fades in from 0 while sliding from 18% of the width toward its
            // place. The outgoing one moves 10% the other way and dims to 0.4, both over 650 ms.
            inIv.setAlpha(0f); inIv.setTranslationX(getWidth() * 0.18f * dir);
            inIv.animate().setStartDelay(0).setInterpolator(U.AD).alpha(1).translationX(0)
                    .setDuration(650).setInterpolator(new DecelerateInterpolator(2f)).start();
            outIv.animate().setStartDelay(0).setInterpolator(U.AD).translationX(-getWidth() * 0.10f * dir).alpha(0.4f).setDuration(650).start();
        }
    }
}
