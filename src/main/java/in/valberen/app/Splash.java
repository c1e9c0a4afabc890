/*
 * Builds a full-screen overlay on the activity's root holding a glow, an animated 3D tablet logo,
 * a title, a slogan, a loading bar and a footer, then dissolves it and runs a callback. show
 * recolours the system bars and starts an endless clock animator. That animator writes Logo3D's
 * tilt, scale, lift and sheen fields from the elapsed time. finish is scheduled after TOTAL ms, or
 * runs on a tap after 1.2 s. It drives the logo's zoom field, fades the overlay, then cancels the
 * animators, restores the bars, detaches the overlay and runs done. Logo3D redraws from those
 * fields each frame, projecting stacked rounded rectangles through a Camera.
 */
package in.valberen.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Splash {

    /**
     * The 520 ms fade that finish starts after a 250 ms delay comes on top of this, so without a
     * tap done runs about 3870 ms after show.
     */
    static final long TOTAL = 3100; // splash + cinematic intro duration (ms)

    /** Splash intro: the 3D logo spins in off-axis and settles (gentle
     *  Y-sway + idle bob + recurring shine sweep); when finished, the tablet
     *  zooms toward the viewer and the splash dissolves. Returns
     *  immediately; done runs after. */
    public static void show(final MainActivity act, Runnable done) {
        final FrameLayout root = act.root;
        final FrameLayout ov = new FrameLayout(act);
        ov.setBackgroundColor(0xFF050A18);
        // Being clickable also lets the click listener set below skip the intro.
        ov.setClickable(true); // swallow touches while the splash/intro plays
        // The elevation draws the overlay above root children that have lower elevation.
        ov.setElevation(U.dp(60));

        // soft circular ambient glow
        View glow = new View(act);
        android.graphics.drawable.GradientDrawable gg =
                new android.graphics.drawable.GradientDrawable();
        gg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        gg.setGradientType(android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT);
        // The radius is half of the 380dp view, so the gradient fades out at its edge.
        gg.setGradientRadius(U.dp(190));
        gg.setColors(new int[]{ 0x73F26B1D, 0x22F26B1D, 0x00F26B1D });
        glow.setBackground(gg);
        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                U.dp(380), U.dp(380), Gravity.CENTER);
        glp.bottomMargin = U.dp(110); // sit behind the icon, not the type
        ov.addView(glow, glp);

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        // 3D brand mark (asset logo drawn on the face when present)
        final Logo3D logo = new Logo3D(act);
        col.addView(logo, new LinearLayout.LayoutParams(U.dp(240), U.dp(240)));

        android.text.SpannableString brand = new android.text.SpannableString("Maple Services");
        // Characters 6 to 13 of the 14-character title, its second word, are coloured and
        // italicised.
        brand.setSpan(new android.text.style.ForegroundColorSpan(0xFF4D8BFF), 6, 14,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        brand.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), 6, 14,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView title = new TextView(act);
        title.setText(brand);
        title.setTextSize(34);
        title.setTextColor(0xFFEAF1FF);
        title.setTypeface(android.graphics.Typeface.SERIF);
        title.setGravity(Gravity.CENTER);
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT in these layout params.
        col.addView(title, new LinearLayout.LayoutParams(-2, -2));

        // slogan
        TextView tag = U.tv(
                "Mobile · Computer · Audio · CCTV — Sample Road, Example City", 12, 0xB3F6EFE7, 500);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(U.dp(20), U.dp(6), U.dp(20), 0);
        col.addView(tag, new LinearLayout.LayoutParams(-2, -2));

        // thin loading bar
        FrameLayout barBox = new FrameLayout(act);
        barBox.setBackground(U.round(0x1FFFFFFF, 2));
        final View barFill = new View(act);
        android.graphics.drawable.GradientDrawable bf = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF22D3EE, 0xFF1F5EFF});
        bf.setCornerRadius(U.dp(2));
        barFill.setBackground(bf);
        // The fill starts 0 wide; the fill animator widens it to the box's 190dp.
        barBox.addView(barFill, new FrameLayout.LayoutParams(0, -1));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(U.dp(190), U.dp(3));
        blp.topMargin = U.dp(22);
        col.addView(barBox, blp);

        ov.addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        TextView foot = U.tv("Version " + D.VERSION + "  ·  Safe & private  ·  No ads",
                11, 0x80FFFFFF, 500);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        flp.bottomMargin = U.dp(28);
        ov.addView(foot, flp);

        root.addView(ov, new FrameLayout.LayoutParams(-1, -1));

        // brand-coloured system bars while the splash shows, restored after
        final Window win = act.getWindow();
        // The original colours and UI flags are kept so restoreBars can put them back.
        final int sc0 = win.getStatusBarColor(), nc0 = win.getNavigationBarColor();
        final int flags0 = win.getDecorView().getSystemUiVisibility();
        try {
            win.setStatusBarColor(0xFF050A18);
            win.setNavigationBarColor(0xFF050A18);
            // Clearing all visibility flags shows the bars, undoing any fullscreen or immersive
            // flags.
            win.getDecorView().setSystemUiVisibility(0); // visible, brand-coloured bars
        } catch (Throwable ignored) {}
        final Runnable restoreBars = new Runnable() { public void run() {
            try {
                win.setStatusBarColor(sc0);
                win.setNavigationBarColor(nc0);
                win.getDecorView().setSystemUiVisibility(flags0);
            } catch (Throwable ignored) {}
        }};

        // ---- continuous animation: intro once, then settle + idle loops ----
        final long t0 = android.os.SystemClock.uptimeMillis();
        ValueAnimator clock = ValueAnimator.ofFloat(0f, 1f);
        // The duration and infinite repeat only keep update callbacks coming each frame until
        // cancel is called.
        clock.setDuration(100000);
        clock.setRepeatCount(ValueAnimator.INFINITE);
        clock.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                float t = (android.os.SystemClock.uptimeMillis() - t0) / 1000f;
                if (t < 1.5f) {
                    // one clean turn-in: quick spin that settles as it zooms in
                    float k = t / 1.5f;
                    // Exponential ease-out. Example: at t=0.75 s, k=0.5 and e=1-2^-5=0.969, giving
                    // tiltY -16.9°, tiltX 8.7° and scale 0.978; at k=1 the values are 0°, 8° and
                    // 1.
                    float e = k >= 1f ? 1f : (float) (1 - Math.pow(2, -10 * k));
                    logo.tiltY = -540f * (1f - e);
                    logo.tiltX = 30f - 22f * e;
                    logo.scale = 0.3f + 0.7f * e;
                    // Alpha reaches 1 at k=0.4, that is 0.6 s in.
                    logo.setAlpha(Math.min(1f, k * 2.5f));
                } else {
                    float s = t - 1.5f;
                    // Sways ±22° on a 3.2 s period. The min factor ramps the sway in over 0.5 s
                    // from 0° at s=0, so tiltY carries on from the intro's final 0°.
                    logo.tiltY = -22f * (float) Math.sin((s / 3.2f) * Math.PI * 2 - Math.PI / 2)
                            * Math.min(1f, s * 2f);
                    // Rocks tiltX between 4° and 10° on the same 3.2 s period.
                    logo.tiltX = 7f - 3f * (float) Math.sin((s / 3.2f) * Math.PI * 2);
                    logo.scale = 1f;
                    // Bobs between 0 and 8dp, in phase with the sway and starting at 0.
                    logo.lift = (float) (Math.sin((s / 3.2f) * Math.PI * 2 - Math.PI / 2) + 1) * U.dp(4);
                }
                // periodic diagonal shine sweep across the front face
                float ph = (t - 0.9f) % 2.6f;
                logo.sheenX = (t > 0.9f && ph < 1.56f) ? (-0.3f + ph) : -2f;
                logo.invalidate();
            }
        });
        clock.start();

        // brand + slogan rise in, then the loading bar fills across the intro
        title.setAlpha(0f); title.setTranslationY(U.dp(16));
        // The start delays are staggered at 500, 700 and 800 ms, so the title, slogan and bar
        // appear one after another.
        title.animate().alpha(1).translationY(0).setStartDelay(500).setDuration(900)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        tag.setAlpha(0f); tag.setTranslationY(U.dp(16));
        tag.animate().alpha(1).translationY(0).setStartDelay(700).setDuration(900)
                .setInterpolator(new DecelerateInterpolator(2f)).start();
        barBox.setAlpha(0f); barBox.animate().alpha(1).setStartDelay(800).setDuration(500).start();
        final ValueAnimator fill = ValueAnimator.ofFloat(0f, 1f);
        // The fill runs from 600 ms to 2800 ms, ending before the 3100 ms finish.
        fill.setStartDelay(600); fill.setDuration(2200);
        fill.setInterpolator(new DecelerateInterpolator(1.4f));
        fill.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) barFill.getLayoutParams();
                // The width is 190dp times the eased fraction; e.g. 0.5 gives 95dp.
                lp.width = Math.round(U.dp(190) * (float) a.getAnimatedValue());
                barFill.setLayoutParams(lp);
            }
        });
        fill.start();

        // ---- closing zoom: pull the 3D logo toward the viewer, then
        // dissolve the overlay ----
        final boolean[] gone = {false};
        final Runnable finish = new Runnable() { public void run() {
            if (gone[0]) return;
            gone[0] = true;
            // pull-back: the tablet swells out of the screen toward the viewer
            ValueAnimator zoomIn = ValueAnimator.ofFloat(0f, 1f);
            zoomIn.setDuration(650);
            // Accelerating makes the push toward the viewer speed up to the end.
            zoomIn.setInterpolator(new android.view.animation.AccelerateInterpolator(1.6f));
            zoomIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    // Zoom runs from 0 to 1; place turns it into a camera shift of up to 260dp
                    // toward the viewer.
                    logo.zoom = (Float) a.getAnimatedValue();
                    logo.invalidate();
                }
            });
            zoomIn.start();
            // The fade starts 250 ms into the 650 ms zoom and ends at 770 ms.
            ov.animate().alpha(0f).setStartDelay(250).setDuration(520)
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator an) {
                            // The clock repeats forever, so it has to be cancelled here or it
                            // would keep updating the logo after removal.
                            clock.cancel(); fill.cancel();
                            restoreBars.run();
                            try { root.removeView(ov); } catch (Throwable ignored) {}
                            if (done != null) try { done.run(); } catch (Throwable ignored) {}
                        }
                    }).start();
        }};
        ov.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // only skippable once the intro has properly played
                if (android.os.SystemClock.uptimeMillis() - t0 > 1200) finish.run();
            }
        });
        // This fires finish at TOTAL even if nobody taps; the gone flag makes a call after an
        // earlier tap return at once.
        act.ui.postDelayed(finish, TOTAL);
    }

    /** 3D brand mark: a thick tablet that rotates in on X/Y, a visible side/
     *  bottom thickness, a specular face gradient, a periodic shine sweep and
     *  a floating soft ground shadow — drawn with the Camera projection. */
    public static final class Logo3D extends View {
        /**
         * The defaults match the clock's state at t=0, so a frame drawn before the first update
         * looks the same. A sheenX of -1 is outside the drawn range.
         */
        float tiltX = 30, tiltY = -540, scale = 0.3f, lift = 0, sheenX = -1f, zoom = 0f;
        final android.graphics.Camera cam = new android.graphics.Camera();
        final android.graphics.Matrix m = new android.graphics.Matrix();
        final android.graphics.Paint side = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint face = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint bmpP = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        final android.graphics.Paint shine = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint shad = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Bitmap bmp = U.bmp("logo-mark"); // null when the asset is missing

        /**
         * Renders the view through a hardware layer.
         */
        public Logo3D(Context c) { super(c); setLayerType(View.LAYER_TYPE_HARDWARE, null); }

        /** Apply the rotation state to the canvas around screen point (cx,cy),
         *  lifting the whole object toward the viewer by `z`. */
        private void place(android.graphics.Canvas cv, float cx, float cy, float z) {
            cam.save();
            // A z location of -14 places the camera farther away than the default -8, which
            // flattens the perspective distortion.
            cam.setLocation(0, 0, -14);
            // closing zoom pulls the object toward the viewer (3D push-in)
            cam.translate(0, 0, -zoom * U.dp(260));
            cam.rotateX(tiltX);
            cam.rotateY(tiltY);
            // Because this comes after the rotations, each slice's z offset runs along the
            // tablet's own rotated depth axis.
            cam.translate(0, 0, z);
            cam.getMatrix(m);
            cam.restore();
            // The pre- and post-translates make the projection pivot on (cx,cy) instead of the
            // canvas origin.
            m.preTranslate(-cx, -cy);
            m.postTranslate(cx, cy);
            // Scale and lift are applied in screen space after the projection, so rotation does
            // not change them.
            m.postScale(scale, scale, cx, cy);
            m.postTranslate(0, -lift);
            cv.concat(m);
        }

        @Override public void onDraw(android.graphics.Canvas cv) {
            float w = getWidth(), h = getHeight();
            // The tablet is 62% of the view's smaller side; e.g. a 240dp view gives a tablet about
            // 149dp wide.
            float size = Math.min(w, h) * 0.62f;
            float cx = w / 2f, cy = h / 2f;
            android.graphics.RectF rect =
                    new android.graphics.RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
            float r = size * 0.23f;          // tablet corner radius
            float thick = size * 0.115f;     // visible thickness

            // floating ground shadow
            shad.setShader(new android.graphics.RadialGradient(cx, cy + size * 0.78f,
                    size * 0.42f, 0x99000000, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            cv.save();
            // The circle is squashed to 22% of its height into a flat ellipse below the tablet. It
            // is drawn before place is used, so it stays flat while the tablet turns.
            cv.scale(1f, 0.22f, cx, cy + size * 0.78f);
            cv.drawCircle(cx, cy + size * 0.78f, size * 0.42f, shad);
            cv.restore();

            // pick the page-facing side (front face vs back) for depth cues
            boolean front = (Math.cos(Math.toRadians(tiltY)) * Math.cos(Math.toRadians(tiltX))) >= 0;

            // ---- body thickness as depth slices (back -> front) ----
            final int SLICES = 16;
            side.setShader(new android.graphics.LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                    new int[]{0xFF4D8BFF, 0xFF1F4FD8, 0xFF0B1F66}, null,
                    android.graphics.Shader.TileMode.CLAMP));
            for (int i = 0; i <= SLICES; i++) {
                // The order is chosen so slices farther from the viewer are painted first and
                // nearer ones cover them.
                float z = front ? (SLICES - i) * thick / SLICES : i * thick / SLICES;
                cv.save();
                place(cv, cx, cy, z);
                cv.drawRoundRect(rect, r, r, side);
                cv.restore();
            }

            if (front) {
                // ---- front face: soft specular gradient + periodic shine ----
                cv.save();
                // A z of -1 puts the face just in front of the nearest slice at 0, so it covers
                // the stack.
                place(cv, cx, cy, -1f);
                face.setShader(new android.graphics.LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                        0xFFF5F8FF, 0xFFDDE7FA, android.graphics.Shader.TileMode.CLAMP));
                cv.drawRoundRect(rect, r, r, face);
                // The clock's parked value of -2 falls outside this range, which hides the sweep.
                if (sheenX > -1f && sheenX < 1.6f) {
                    // Over one sweep, sheenX from -0.3 to 1.26 moves the band's centre from 0.3
                    // tablet-widths left of the tablet to past its right edge.
                    float sx = rect.left + sheenX * size;
                    shine.setShader(new android.graphics.LinearGradient(sx - size * 0.25f, rect.top,
                            sx + size * 0.25f, rect.top + size * 0.35f,
                            new int[]{0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF}, null,
                            android.graphics.Shader.TileMode.CLAMP));
                    cv.drawRoundRect(rect, r, r, shine);
                }
                cv.restore();

                // ---- brand mark, raised on the face (parallax) ----
                if (bmp != null) {
                    cv.save();
                    // Raising the mark 1.6 times the thickness in front of the face makes it shift
                    // against the face as the tablet turns.
                    place(cv, cx, cy, -thick * 1.6f);
                    float mw = size * 0.84f;
                    // The height follows the bitmap's aspect ratio at 84% of the tablet width.
                    float mh = bmp.getHeight() * mw / bmp.getWidth();
                    android.graphics.RectF dst = new android.graphics.RectF(
                            cx - mw / 2, cy - mh / 2 + size * 0.02f,
                            cx + mw / 2, cy + mh / 2 + size * 0.02f);
                    // A null source rectangle draws the whole bitmap scaled into dst.
                    cv.drawBitmap(bmp, null, dst, bmpP);
                    cv.restore();
                }
            }
        }
    }
}
