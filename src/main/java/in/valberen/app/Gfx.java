/*
 * Builds a settings toggle row and three self-drawing animated views: a drifting colour field, a
 * shield mark and a documents illustration. Each view gets an endless 0..1 animator from anim(),
 * and its onDraw reads the current value t and places every shape from t and the view size, so
 * each frame is computed from scratch rather than built up from the last one.
 */
package in.valberen.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Custom canvas graphics and the animated toggle. All drawing is done
 *  directly on a Canvas (paths, gradients, shadows). */
final class Gfx {

    /**
     * Receives the row's new state after each tap, once the track and thumb have been repainted.
     */
    public interface OnToggle { void on(boolean on); }
    private Gfx() {}

    /** Toggle row: badge, label and optional subtitle, and a track whose thumb
     *  slides with an overshoot when the row is tapped. */
    public static LinearLayout toggle(final MainActivity a, String icon, int accent, String label, String sub,
                               boolean on, final OnToggle cb) {
        LinearLayout r = U.row();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(U.dp(4), U.dp(8), U.dp(4), U.dp(8));
        r.addView(U.badge(icon, accent, 40));
        LinearLayout col = U.col();
        col.setPadding(U.dp(12), 0, U.dp(10), 0);
        col.addView(U.tv(label, 14.5f, U.TEXT, 800));
        if (sub != null) col.addView(U.tv(sub, 12f, U.MUTED, 500));
        r.addView(col, U.wt(1));
        // Track + thumb
        final FrameLayout track = new FrameLayout(a);
        final View thumb = new View(a); thumb.setBackground(U.round(0xffffffff, 99)); thumb.setElevation(U.dp(2));
        track.addView(thumb, new FrameLayout.LayoutParams(U.dp(22), U.dp(22), Gravity.CENTER_VERTICAL));
        // An array so the click listener and the paint runnable can share and flip the same
        // mutable state.
        final boolean[] state = {on};
        final Runnable paint = new Runnable() { public void run() {
            // The track is rebuilt on every change: the OK colour when on, and muted at 35% alpha
            // when off.
            track.setBackground(U.round(state[0] ? U.OK : U.alpha(U.MUTED, 0.35f), 99));
            // The 46dp track holds a 22dp thumb, so 3dp puts it 3dp from the left and 21dp leaves
            // 46 - 21 - 22 = 3dp on the right. The overshoot makes it bounce slightly past that
            // spot.
            thumb.animate().translationX(U.dp(state[0] ? 21 : 3)).setDuration(220).setInterpolator(new OvershootInterpolator(1.6f)).start();
        }};
        // Places the thumb before the first paint.run(), so that call animates to the spot the
        // thumb is already on and the row does not slide when first shown.
        thumb.setTranslationX(U.dp(on ? 21 : 3));
        paint.run();
        r.addView(track, U.lp(U.dp(46), U.dp(28)));
        r.setBackground(U.ripple(U.round(0x00000000, 14), 14));
        r.setContentDescription(label);
        // Order matters: the state flips first, then the row repaints, then cb gets the new value.
        // A null cb would throw here on the first tap, not when the row is built.
        r.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { state[0] = !state[0]; paint.run(); cb.on(state[0]); } });
        return r;
    }

    // ---- Animation helpers ----

    /** Endless linear 0..1 animator that invalidates the view while it is on screen. */
    public static ValueAnimator anim(final View v, long ms) {
        // The value runs linearly from 0 to 1 and restarts at 0, so onDraw code that uses sin and
        // cos of t·2π joins up seamlessly at the wrap.
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(ms); a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Frames are requested only while U.onScreen(v) holds; otherwise the animator keeps
            // running but the view is not redrawn.
            public void onAnimationUpdate(ValueAnimator x) { if (U.onScreen(v)) v.invalidate(); }
        });
        U.loop(v, a); return a;
    }

    // ---- Aurora background field (brand orbs drifting behind the UI) ----
    public static final class Aurora extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final ValueAnimator a;
        public Aurora(Context c) { super(c); a = anim(this, 14000); }
        @Override public void onDraw(Canvas c) {
            // The cast assumes the animator from anim(), whose values are Floats.
            float w = getWidth(), h = getHeight(), t = (Float) a.getAnimatedValue();
            int[] cols = {U.BRAND, U.BLUE, 0xff14b8a6};
            for (int i = 0; i < 3; i++) {
                // Adding i/3 spreads the three orbs 120° apart around the same loop.
                double ang = (t + i / 3.0) * Math.PI * 2;
                // Horizontal centre swings between 0.15w and 0.85w.
                float cx = w * (0.5f + 0.35f * (float) Math.cos(ang));
                // Vertical speed scales with (i+1)·0.5, so the orbs move at 0.5×, 1× and 1.5× the
                // loop, which keeps them from moving in lockstep.
                float cy = h * (0.45f + 0.30f * (float) Math.sin(ang * (i + 1) * 0.5));
                float r = Math.max(w, h) * 0.45f;
                // Each orb fades from the tinted colour at its centre to fully transparent at
                // radius r. Dark mode uses a stronger tint (18% against 12%).
                p.setShader(new RadialGradient(cx, cy, r, U.alpha(cols[i], U.dark ? 0.18f : 0.12f), 0, Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, r, p);
            }
            p.setShader(null);
        }
    }

    // ---- Shield with check mark (animated brand mark) ----
    /** A shield with a check mark, a pulsing glow behind it and a highlight
        sliding across it. */
    public static final class Shield extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path shield = new Path(), check = new Path();
        final ValueAnimator a; final int col;
        public Shield(Context c, int col) { super(c); this.col = col; a = anim(this, 3200); }
        @Override public void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Paths are built in a centred square of side s = min(w,h). For example, a 200×100
            // view gives s=100, ox=50 and oy=0, so the mark keeps its shape.
            float s = Math.min(w, h), ox = (w - s) / 2f, oy = (h - s) / 2f;
            shield.reset(); // rounded shield outline
            shield.moveTo(ox + 0.5f * s, oy + 0.1f * s);
            shield.lineTo(ox + 0.84f * s, oy + 0.23f * s);
            shield.cubicTo(ox + 0.84f * s, oy + 0.6f * s, ox + 0.7f * s, oy + 0.8f * s, ox + 0.5f * s, oy + 0.92f * s);
            shield.cubicTo(ox + 0.3f * s, oy + 0.8f * s, ox + 0.16f * s, oy + 0.6f * s, ox + 0.16f * s, oy + 0.23f * s);
            shield.close();
            check.reset(); // check mark on top
            check.moveTo(ox + 0.35f * s, oy + 0.5f * s);
            check.lineTo(ox + 0.46f * s, oy + 0.61f * s);
            check.lineTo(ox + 0.66f * s, oy + 0.4f * s);
        }
        @Override public void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), t = (Float) a.getAnimatedValue();
            // Soft brand glow + fill
            p.setStyle(Paint.Style.FILL);
            // The glow alpha breathes between 0.05 and 0.15 once per 3.2 s loop.
            p.setColor(U.alpha(col, 0.10f + 0.05f * (float) Math.sin(t * Math.PI * 2)));
            c.drawCircle(w / 2, h / 2, Math.min(w, h) / 2f, p);
            p.setColor(U.alpha(col, 0.90f));
            c.drawPath(shield, p);
            // sweeping highlight across the shield
            c.save(); c.clipPath(shield);
            // y runs from -0.2h to 1.2h over the loop, so the band starts and ends fully outside
            // the shield instead of popping in.
            float y = (t * 1.4f - 0.2f) * h;
            p.setShader(new LinearGradient(0, y - h * 0.15f, 0, y + h * 0.15f, 0x00ffffff, 0x77ffffff, Shader.TileMode.CLAMP));
            // The band is cut off at y+0.02h, so only the upper fading half of the gradient shows,
            // plus a sliver near its peak.
            c.drawRect(0, y - h * 0.15f, w, y + h * 0.02f, p);
            p.setShader(null); c.restore();
            // white check mark
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.min(w, h) * 0.07f);
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(0xffffffff);
            c.drawPath(check, p);
        }
    }

    // ---- Documents hero: file cards floating around a folder badge ----
    public static final class Docs extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rf = new RectF(); final Drawable folder;
        static final String[] LABELS = {"PDF", "JPG", "XLS", "DOC"};
        static final int[] COLORS = {0xffef4444, 0xff3b82f6, 0xff16a34a, 0xff6366f1};
        final ValueAnimator a;
        public Docs(Context c) { super(c); folder = U.icon("i-folder", 0xffffffff);
            tp.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); tp.setTextAlign(Paint.Align.CENTER); tp.setColor(0xffffffff);
            a = anim(this, 6000); }
        public float t() { return (Float) a.getAnimatedValue(); }
        @Override public void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f, t = t();
            p.setStyle(Paint.Style.FILL); p.setColor(U.alpha(U.BRAND, 0.07f));
            c.drawCircle(cx, cy, r * 0.98f, p);
            p.setColor(U.alpha(U.BRAND, 0.11f));
            c.drawCircle(cx, cy, r * (0.66f + 0.03f * (float) Math.sin(t * Math.PI * 4)), p);
            float iw = r * 0.36f, ih = r * 0.46f; tp.setTextSize(r * 0.13f);
            for (int i = 0; i < 4; i++) {
                // Cards sit at 45°, 135°, 225° and 315° on an ellipse of radii 0.72r and 0.66r,
                // and all of them rock by up to 0.08 rad together.
                double a0 = (i / 4.0) * Math.PI * 2 + Math.PI / 4 + 0.08 * Math.sin(t * Math.PI * 2);
                float off = r * 0.05f * (float) Math.sin(t * Math.PI * 2 + i * 0.25 * Math.PI * 2);
                float px = cx + r * 0.72f * (float) Math.cos(a0), py = cy + r * 0.66f * (float) Math.sin(a0) + off;
                c.save();
                // Even cards lean -6° and odd cards +6°, each wobbling ±8° with its own phase, all
                // around the card's own centre.
                c.rotate(-6 + 12 * (i % 2) + 8 * (float) Math.sin(t * Math.PI * 2 + i * 0.3 * Math.PI * 2), px, py);
                rf.set(px - iw / 2, py - ih / 2, px + iw / 2, py + ih / 2);
                // The shadow is cleared right after the card body, so the coloured band, the text
                // and the lines drawn with p carry no shadow.
                p.setColor(U.SURF); p.setShadowLayer(U.dp(6), 0, U.dp(2), 0x33000000); c.drawRoundRect(rf, r * 0.07f, r * 0.07f, p); p.clearShadowLayer();
                p.setColor(COLORS[i]);
                // The coloured band is rounded at the bottom. The plain rect on the next line
                // squares off its top corners from 0.12ih to 0.3ih.
                rf.set(px - iw / 2, py + ih * 0.12f, px + iw / 2, py + ih / 2); c.drawRoundRect(rf, r * 0.07f, r * 0.07f, p);
                rf.set(px - iw / 2, py + ih * 0.12f, px + iw / 2, py + ih * 0.3f); c.drawRect(rf, p);
                c.drawText(LABELS[i], px, py + ih * 0.4f, tp);
                p.setColor(U.alpha(U.MUTED, 0.35f));
                for (int l = 0; l < 3; l++) { rf.set(px - iw * 0.32f, py - ih * 0.32f + l * ih * 0.13f, px + iw * (l == 2 ? 0.1f : 0.32f), py - ih * 0.32f + l * ih * 0.13f + r * 0.025f); c.drawRoundRect(rf, 4, 4, p); }
                c.restore();
            }
            // Folder badge in the center + moving scan line
            p.setShader(new LinearGradient(cx - r * 0.4f, cy - r * 0.4f, cx + r * 0.4f, cy + r * 0.4f, U.BRAND, 0xff22b8ff, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, iw, p); p.setShader(null);
            // The icon takes a square half the badge's diameter, centred on it.
            folder.setBounds((int) cx - (int) iw / 2, (int) cy - (int) iw / 2, (int) cx + (int) iw / 2, (int) cy + (int) iw / 2); folder.draw(c);
            // ringY runs from cy - iw to cy - iw + 0.72r. Because iw = 0.36r, that is cy + iw, so
            // the line sweeps the badge's full diameter twice per loop.
            float ringY = cy - iw + (float) ((Math.sin(t * Math.PI * 4) + 1) / 2) * r * 0.72f;
            p.setColor(0x88ffffff); p.setStrokeWidth(U.dp(2)); p.setStyle(Paint.Style.STROKE);
            // iw·0.36r equals iw², so dx is the half-chord of the badge circle at ringY. max(0, …)
            // stops float rounding at the extremes from taking the root of a negative value.
            float dx = (float) Math.sqrt(Math.max(0, iw * r * 0.36f - (ringY - cy) * (ringY - cy)));
            c.drawLine(cx - dx, ringY, cx + dx, ringY, p);
            // Resets to FILL because the next frame's first fill calls assume that style.
            p.setStyle(Paint.Style.FILL);
        }
    }
}
