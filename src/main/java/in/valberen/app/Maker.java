/*
 * Turns a parsed doc into a poster or letter image or PDF, then caches, saves, shares or opens the
 * resulting file. make parses the text with Doc, bytes picks a renderer, and isPoster decides
 * between the two layouts. A poster is planned by planPoster into a PosterPlan, then painted by
 * drawPoster. A letter is turned by planDoc into measured Op objects, which image paints onto one
 * tall bitmap and pdf splits across A4 pages. Planning and drawing read the same size constants,
 * so the two must advance y by matching amounts.
 */
package in.valberen.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Renders parsed docs as poster or letter images and PDFs on an Android
 * Canvas, and saves, shares or opens the resulting files.
 */
final class Maker {

    // Canvas width for posters and letters.
    static final int W = 1080;
    // Height of one letter page in canvas px (roughly the A4 ratio at 1080 px wide).
    static final int PAGE_H = 1527;

    // Letter layout.
    static final int PAD = 70;
    /**
     * HEAD is the height of the letter's top band and FOOT the height of its bottom band; page
     * content is laid out between them.
     */
    static final int HEAD = 250;
    static final int FOOT = 110;
    /**
     * Letter text column width: 1080 - 2 × 70 = 940 px.
     */
    static final int CW = W - PAD * 2;

    /** Theme palettes (three gradient stops, then the accent) keyed by occasion. */
    static final Object[][] THEMES = {
        {"diwali|deepavali|dipawali|દિવાળી|दिवाली|lakshmi|dhanteras|bhai ?(dooj|bij)|labh pancham|saal mubarak|vikram samvat|નવું વર્ષ",
         new String[]{"#3b0a0a", "#7c2d12", "#b45309", "#fde68a"}},
        {"christmas|xmas|santa|ક્રિસમસ|क्रिसमस",
         new String[]{"#052e16", "#14532d", "#7f1d1d", "#fde68a"}},
        {"new year|happy 20\\d\\d|નવા વર્ષ|नया साल|नव वर्ष",
         new String[]{"#0f172a", "#1e1b4b", "#4c1d95", "#fcd34d"}},
        {"holi|dhuleti|હોળી|होली",
         new String[]{"#581c87", "#be185d", "#f97316", "#fef08a"}},
        {"navratri|garba|dussehra|dasara|vijayadashami|નવરાત્રી|नवरात्रि|durga",
         new String[]{"#7f1d1d", "#c2410c", "#d97706", "#fef3c7"}},
        {"raksha|rakhi|રક્ષા|रक्षा",
         new String[]{"#831843", "#be185d", "#ea580c", "#fde68a"}},
        {"ganesh|ganpati|vinayak|ગણેશ|गणेश",
         new String[]{"#7c2d12", "#c2410c", "#ca8a04", "#fef9c3"}},
        {"janmashtami|krishna|કૃષ્ણ|कृष्ण",
         new String[]{"#172554", "#1d4ed8", "#0e7490", "#fde68a"}},
        {"eid|ramadan|ramzan|ईद",
         new String[]{"#022c22", "#065f46", "#0f766e", "#fde68a"}},
        {"uttarayan|makar|sankranti|kite|ઉત્તરાયણ|मकर",
         new String[]{"#0c4a6e", "#0369a1", "#ea580c", "#fef08a"}},
        {"independence|republic|15 august|26 january|swatantra|gantantra",
         new String[]{"#9a3412", "#1e3a8a", "#166534", "#ffffff"}},
        {"birthday|anniversary|congrat|wedding|shaadi|lagn",
         new String[]{"#4a044e", "#86198f", "#db2777", "#fde68a"}}
    };
    // Fallback theme when no occasion matches.
    static final String[] BRAND = {"#0b1220", "#1e1b4b", "#7c2d12", "#fdba74"};

    /**
     * Tests each THEMES pattern in array order against the text, case-insensitively, and the first
     * match wins. "Happy Diwali and new year" takes the Diwali palette because that entry comes
     * before the new-year one. With no match it falls back to BRAND. The result holds four colors:
     * indexes 0–2 are gradient stops and index 3 is the accent.
     */
    public static int[] theme(String text) {
        String[] pick = BRAND;
        for (Object[] entry : THEMES) {
            if (Pattern.compile((String) entry[0], Pattern.CASE_INSENSITIVE).matcher(text).find()) {
                pick = (String[]) entry[1];
                break;
            }
        }
        // Every palette entry is a #rrggbb string, so Color.parseColor turns each into an opaque
        // ARGB int.
        int[] c = new int[pick.length];
        for (int i = 0; i < pick.length; i++) c[i] = Color.parseColor(pick[i]);
        return c;
    }

    /** All prose of a parsed doc; picks the poster theme. */
    public static String allText(Doc.Parsed d) {
        // Joins the title and each block's non-null text with single spaces. A null title would
        // make the StringBuilder constructor throw.
        StringBuilder b = new StringBuilder(d.title);
        for (Doc.Block x : d.body) if (x.text != null) b.append(' ').append(x.text);
        return b.toString();
    }

    /** ≤12 blocks and ≤900 chars of text (a table counts as 999) make a poster;
     *  anything longer is a letter/report. */
    public static boolean isPoster(Doc.Parsed d) {
        int n = 0;
        // A table block (kind == 't') adds 999, which is over the 900 limit by itself, so any doc
        // with a table becomes a letter.
        for (Doc.Block x : d.body) n += x.kind == 't' ? 999 : (x.text == null ? 0 : x.text.length());
        // Ten 80-char paragraphs give n = 800 with 10 blocks, so the doc is a poster. Thirteen
        // short blocks fail the block count and make a letter whatever their length.
        return d.body.size() <= 12 && n <= 900;
    }

    // ── typography ──────────────────────────────────────────────────────────

    /** The app's loaded face for a weight, or the system default when it is missing. */
    public static Typeface face(int weight, boolean it) {
        // Weights of 800 and up, 700–799, 500–699 and below 500 each pick their own face.
        Typeface base = weight >= 800 ? U.F8
            : weight >= 700 ? U.F7
            : weight >= 500 ? U.F5 : U.F4;
        // When the chosen face is null, weights of 700 and up fall back to the system bold face
        // and the rest to the system default.
        if (base == null) base = weight >= 700 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        return it ? Typeface.create(base, Typeface.ITALIC) : base;
    }

    public static Paint paint(int weight, float size, int color, boolean it) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(face(weight, it));
        p.setTextSize(size);
        p.setColor(color);
        // The negative skew slants the glyphs in addition to the ITALIC style, so the text leans
        // even when the face has no true italic.
        if (it) p.setTextSkewX(-0.18f);
        return p;
    }

    /** Word-wrap that also breaks an over-long token. */
    public static List<String> wrap(Paint p, String s, float maxW) {
        List<String> lines = new ArrayList<>();
        // A null string is treated as empty. Leading whitespace yields an empty first token, which
        // the loop skips.
        String[] words = (s == null ? "" : s).split("\\s+");
        String line = "";
        for (String word : words) {
            if (word.isEmpty()) continue;
            String attempt = line.isEmpty() ? word : line + " " + word;
            // A word is always accepted onto an empty line, even when it is wider than maxW; the
            // loop below then splits it.
            if (p.measureText(attempt) <= maxW || line.isEmpty()) {
                line = attempt;
            } else {
                lines.add(line);
                line = word;
            }
            // While the line is too wide and longer than 4 chars, cut moves down from length-1 to
            // the longest prefix that fits. That prefix is emitted and the rest stays as the
            // current line, so the next word can join it. A 30-char token where about 12 chars fit
            // becomes 12 + 12 + 6.
            while (p.measureText(line) > maxW && line.length() > 4) {
                int cut = line.length() - 1;
                while (cut > 1 && p.measureText(line, 0, cut) > maxW) cut--;
                lines.add(line.substring(0, cut));
                line = line.substring(cut);
            }
        }
        if (!line.isEmpty()) lines.add(line);
        // Callers always get at least one line, so empty text still occupies one row.
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    /** Draw with y as the top of the text rather than the baseline. */
    public static void text(Canvas c, String s, float x, float y, Paint p) {
        // ascent() is negative, so subtracting it moves the baseline down. With an ascent of -70
        // and y = 100, the text is drawn at baseline 170.
        c.drawText(s, x, y - p.ascent(), p);
    }

    /**
     * Builds a w × h rounded rectangle at (x, y) with the same corner radius on both axes.
     */
    public static Path rr(float x, float y, float w, float h, float r) {
        Path pr = new Path();
        pr.addRoundRect(new RectF(x, y, x + w, y + h), r, r, Path.Direction.CW);
        return pr;
    }

    // ── brand mark ──────────────────────────────────────────────────────────

    public static void logo(Canvas c, Bitmap logo, float x, float y, float size, float radius, boolean shadow) {
        // The white rounded tile is always drawn, with a shadow when asked. When logo is null, the
        // tile is all that appears.
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Color.WHITE);
        if (shadow) bg.setShadowLayer(30, 0, 8, 0x59000000);
        c.drawPath(rr(x, y, size, size, radius), bg);
        if (logo == null) return;
        Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BitmapShader sh = new BitmapShader(logo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix mx = new Matrix();
        // Scales the bitmap independently on each axis to fill the square, so the aspect ratio is
        // not kept. It is then translated, so drawing the same rounded path clips the image to the
        // tile's corners.
        mx.setScale(size / logo.getWidth(), size / logo.getHeight());
        mx.postTranslate(x, y);
        sh.setLocalMatrix(mx);
        lp.setShader(sh);
        c.drawPath(rr(x, y, size, size, radius), lp);
    }

    public static Bitmap logoBmp() {
        // Any failure, including Errors, yields null. The poster then shows a bare white tile, and
        // docHeader skips the logo.
        try { return U.bmp("splash-logo"); } catch (Throwable t) { return null; }
    }

    // ── poster ──────────────────────────────────────────────────────────────

    /** A laid-out poster body line, measured once so the plan carries its height. */
    public static final class Line {
        /**
         * big marks a heading line, sign marks a sign-off line drawn italic in the accent color,
         * and gap adds 14 px above the line.
         */
        String text;
        boolean big, sign, gap;
    }

    public static final class PosterPlan {
        /**
         * Built by planPoster and read by drawPoster. height sets the bitmap height and, once
         * scaled, the PDF page height.
         */
        int[] themeColors;
        int body;            // body font px
        int lineHeight;
        List<String> titleLines;
        List<Line> lines = new ArrayList<>();
        int bodyH;           // total body text height
        int height;          // total page height
    }

    /**
     * Matches a sign-off phrase, or a leading hyphen, en dash or em dash, at the start of a block.
     */
    static final Pattern SIGN = Pattern.compile("^(from|with (love|warm|best)|regards|warm (wishes|regards)|-|–|—)", Pattern.CASE_INSENSITIVE);

    public static PosterPlan planPoster(Doc.Parsed d, String sourceText) {
        PosterPlan m = new PosterPlan();
        // The raw source text is matched together with the parsed text, so an occasion word that
        // appears only in the source still picks the palette.
        m.themeColors = theme(allText(d) + " " + (sourceText == null ? "" : sourceText));
        // Title and body wrap width is 860 px, leaving 110 px on each side.
        int TW = W - 220;
        Paint bigTitle = paint(800, 92, 0, false);
        m.titleLines = wrap(bigTitle, d.title, TW);
        // Docs with four blocks or fewer get 46 px body text; larger ones get 40 px.
        m.body = d.body.size() <= 4 ? 46 : 40;
        int ord = 0;
        for (Doc.Block x : d.body) {
            // A table block contributes an empty line; other blocks use their text.
            String t = x.kind == 't' ? "" : x.text;
            boolean sign = SIGN.matcher(t).find();
            boolean head = x.kind == 'h';
            // Numbered list items get a running number, while other list items get a bullet. A
            // sign-off list item gets neither and leaves the count alone. Any non-list block
            // resets the count, so a paragraph between numbered items restarts them at 1.
            if (x.kind == 'l' && !sign) t = (x.numbered ? (++ord) + ". " : "• ") + t; else ord = x.kind == 'l' ? ord : 0;
            // The dash is stripped only after sign detection, so "— Team" is still a sign-off but
            // is drawn as "Team".
            t = t.replaceFirst("^[-–—]\\s*", "");
            // Color 0 is used only for measuring. These weights and sizes must match the paints
            // drawPoster builds, or the wrapped lines would not fit the widths they were measured
            // for.
            Paint bp = head ? paint(700, 50, 0, false) : paint(sign ? 600 : 500, m.body, 0, sign);
            for (int i = 0; i < wrap(bp, t, TW).size(); i++) {
                Line ln = new Line();
                ln.text = wrap(bp, t, TW).get(i);
                ln.big = head; ln.sign = sign;
                // The first line of each block, and every sign-off line, gets the extra gap above
                // it.
                ln.gap = i == 0 || sign;
                m.lines.add(ln);
            }
        }
        // Body rows are spaced at 62 or 56 px, depending on the body size.
        m.lineHeight = m.body + 16;
        int h = 0;
        // The heights added here (66 per heading line, 14 per gap, 18 per sign-off) are exactly
        // the y steps drawPoster takes, so bodyH is the height the body will occupy.
        for (Line ln : m.lines) h += (ln.big ? 66 : m.lineHeight) + (ln.gap ? 14 : 0) + (ln.sign ? 18 : 0);
        m.bodyH = h;
        // Example: 2 title lines and a 338 px body give 340 + 110 + 208 + 338 + 80 + 180 = 1256,
        // so the minimum of 1350 applies.
        m.height = Math.max(1350, 340 + 110 + m.titleLines.size() * 104 + m.bodyH + 80 + 180);
        return m;
    }

    public static void drawPoster(Canvas c, PosterPlan m, Bitmap logo) {
        final int H = m.height;
        int[] th = m.themeColors;
        // themeColors must hold four entries; index 3 is the accent used for specks, the title and
        // sign-off lines.
        final int acc = th[3];

        // background gradient
        Paint bg = new Paint();
        // The gradient runs diagonally from the top-left to 40% across at the bottom, with the
        // middle stop at 55%.
        bg.setShader(new LinearGradient(0, 0, W * 0.4f, H, new int[]{th[0], th[1], th[2]}, new float[]{0, 0.55f, 1}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, bg);
        // soft radial glows
        float[][] glows = {{0.15f, 0.12f, 300}, {0.88f, 0.30f, 360},
                           {0.20f, 0.85f, 340}, {0.82f, 0.92f, 260}};
        // Each glow is a translucent radial wash. Its center is a fraction of W and H, and its
        // third value is the radius in px.
        for (float[] gl : glows) {
            Paint gp = new Paint();
            gp.setShader(new RadialGradient(gl[0] * W, gl[1] * H, gl[2], 0x4DFFD68C, 0x00FFD68C, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, W, H, gp);
        }
        // sparkle specks
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A fixed linear congruential sequence seeded with 7 gives the same 70 specks on every
        // render, so image and PDF match. Each speck consumes four values: alpha 0.25–0.85, x, y,
        // and radius 1.5–5 px.
        int sd = 7;
        for (int i = 0; i < 70; i++) {
            sd = (int) ((sd * 9301L + 49297) % 233280); float sa = 0.25f + sd / 233280f * 0.6f;
            sd = (int) ((sd * 9301L + 49297) % 233280); float sx = sd / 233280f * W;
            sd = (int) ((sd * 9301L + 49297) % 233280); float sy = sd / 233280f * H;
            sd = (int) ((sd * 9301L + 49297) % 233280); float sr = 1.5f + sd / 233280f * 3.5f;
            dot.setColor(U.alpha(acc, sa));
            c.drawCircle(sx, sy, sr, dot);
        }
        // frame + scallop
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG); ring.setStyle(Paint.Style.STROKE);
        ring.setColor(0x8CFDE68A); ring.setStrokeWidth(3);
        // Two rounded frames are drawn, inset 34 px and 50 px from the edges.
        c.drawPath(rr(34, 34, W - 68, H - 68, 36), ring);
        ring.setColor(0x40FDE68A); ring.setStrokeWidth(1.5f);
        c.drawPath(rr(50, 50, W - 100, H - 100, 28), ring);
        Path wave = new Path();
        for (int x = 60; x <= W - 60; x += 4) {
            // Traces two full sine periods across x = 60..1020, phased by -π/2 so it starts at a
            // trough. At x = 60, sin = -1, giving y = 84 - 14 = 70; the wave stays within 70–98.
            float yy = (float) (70 + 14 + 14 * Math.sin(((x - 60) / (double) (W - 120)) * Math.PI * 4 - Math.PI / 2));
            if (x == 60) wave.moveTo(x, yy); else wave.lineTo(x, yy);
        }
        ring.setColor(0x73FDE68A); ring.setStrokeWidth(2);
        c.drawPath(wave, ring);
        final int[] beadColors = {0xFFFBBF24, 0xFFF97316, 0xFFFDE68A, 0xFFF43F5E, 0xFF34D399};
        // Places 17 beads at 16 equal steps along the same wave, 8 px lower, each with a radial
        // halo and a solid 6 px core; the five colors repeat.
        for (int i = 0; i < 17; i++) {
            float bx = 60 + i * (W - 120) / 16f;
            float by = (float) (70 + 14 + 14 * Math.sin((i / 16.0) * Math.PI * 4 - Math.PI / 2)) + 8;
            Paint bl = new Paint(Paint.ANTI_ALIAS_FLAG);
            bl.setShader(new RadialGradient(bx, by, 22, beadColors[i % 5], 0x00000000, Shader.TileMode.CLAMP));
            c.drawCircle(bx, by, 22, bl);
            dot.setColor(beadColors[i % 5]);
            c.drawCircle(bx, by, 6, dot);
        }

        // brand mark
        logo(c, logo, W / 2f - 80, 130, 160, 34, true);

        // measure content, then place it in the space between logo and footer
        int afterTitle = m.titleLines.size() * 104 + 60 + m.bodyH;
        // Top of the footer pill: 170 px above the bottom edge.
        int brandY = H - 80 - 90;
        float bodyTop = 330;
        float free = H - 210 - bodyTop;
        // Content is pushed down by half the slack below y 330, capped at 160. Example: H 1350
        // gives free = 810; with a content height of 668 the slack is 142, so bodyTop becomes 401.
        if (free > afterTitle) bodyTop += Math.min(160, (free - afterTitle) / 2f);

        Paint tp = paint(800, 92, acc, false);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setShadowLayer(18, 0, 4, 0x59000000);
        float y = bodyTop;
        // The 104 px title step matches the per-title-line height planPoster counts.
        for (String l : m.titleLines) { text(c, l, W / 2f, y, tp); y += 104; }

        Paint accent = new Paint();
        accent.setColor(U.alpha(acc, 0.8f));
        // A 180 px wide rule sits 14–18 px below the last title line, and the body then starts 60
        // px down.
        c.drawRect(W / 2f - 90, y + 14, W / 2f + 90, y + 18, accent);
        y += 60;

        // Gap, then sign-off offset, then line height: the same order and amounts planPoster
        // summed.
        for (Line ln : m.lines) {
            if (ln.gap) y += 14;
            if (ln.sign) y += 18;
            Paint lp = ln.big ? paint(700, 50, acc, false)
                : paint(ln.sign ? 600 : 500, m.body, ln.sign ? acc : Color.WHITE, ln.sign);
            lp.setTextAlign(Paint.Align.CENTER);
            text(c, ln.text, W / 2f, y, lp);
            y += ln.big ? 66 : m.lineHeight;
        }

        // footer pill
        Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pill.setColor(0x4D000000);
        // The 96 px tall pill has a 48 px radius, which makes its ends semicircles.
        c.drawPath(rr(90, brandY, W - 180, 96, 48), pill);
        ring.setColor(0x80FDE68A); ring.setStrokeWidth(2);
        c.drawPath(rr(90, brandY, W - 180, 96, 48), ring);
        Paint bt = paint(800, 32, Color.WHITE, false); bt.setTextAlign(Paint.Align.CENTER);
        text(c, "NORTHWIND STUDIO", W / 2f, brandY + 14, bt);
        Paint at = paint(600, 24, acc, false); at.setTextAlign(Paint.Align.CENTER);
        text(c, "Example Road, Sample City · +91 90000 00001 · +91 90000 00002", W / 2f, brandY + 56, at);
    }

    // ── letter/report ───────────────────────────────────────────────────────

    /** A laid out block; draw() paints it once a y is known. Keeping measurement
     *  separate from paint lets the pager break between any two blocks. */
    public interface Op { int h(); int before(); void draw(Canvas c, float y); }

    /**
     * Maps each block to measured ops. Headings are 40 px bold on a 52 px line with 24 px before.
     * List items are 32 px on a 44 px line, 8 before, indented 10. Tables go through table. Kind
     * 'c' is monospace, one op run per source line. Anything else is a paragraph on a 46 px line
     * with 14 before.
     */
    public static List<Op> planDoc(Doc.Parsed d) {
        List<Op> ops = new ArrayList<>();
        int ord = 0;
        for (Doc.Block b : d.body) {
            if (b.kind == 'h') {
                lines(ops, b.text, paint(800, 40, 0xFF0F172A, false), 52, 24, 0);
            } else if (b.kind == 'l') {
                // Numbered items count up; a bullet item resets the count. Together with the reset
                // below for non-list blocks, the kinds numbered, numbered, bullet, numbered print
                // 1, 2, •, 1.
                ord = b.numbered ? ord + 1 : 0;
                String p = b.numbered ? ord + ". " : "•  ";
                lines(ops, p + b.text, paint(500, 32, 0xFF1E293B, false), 44, 8, 10);
            } else if (b.kind == 't') {
                table(ops, b.rows);
            } else if (b.kind == 'c') {
                Paint mono = paint(500, 28, 0xFF334155, false);
                // The monospace face replaces the one paint() chose, so the weight argument has no
                // effect here.
                mono.setTypeface(Typeface.MONOSPACE);
                for (String ln : b.text.split("\n")) lines(ops, ln.isEmpty() ? " " : ln, mono, 40, 0, 0);
            } else {
                lines(ops, b.text, paint(500, 32, 0xFF334155, false), 46, 14, 0);
            }
            if (b.kind != 'l') ord = 0;
        }
        return ops;
    }

    /**
     * Adds one op per wrapped line, each LH tall. Only the first line carries the before spacing,
     * so block spacing is applied once even when the pager splits a block between lines. The
     * indent both narrows the wrap width and shifts x.
     */
    public static void lines(List<Op> ops, final String s, Paint p, final int LH, final int before, final int indent) {
        List<String> ls = wrap(p, s, CW - indent);
        for (int i = 0; i < ls.size(); i++) {
            final String line = ls.get(i);
            final int bf = i == 0 ? before : 0;
            ops.add(new Op() {
                public int h() { return LH; }
                public int before() { return bf; }
                public void draw(Canvas c, float y) { text(c, line, PAD + indent, y, p); }
            });
        }
    }

    public static void table(List<Op> ops, List<List<String>> rows) {
        // Only the first 60 rows are used. The column count is the widest of those rows, at least
        // 1, and all columns share CW equally.
        int cols = 1;
        List<List<String>> head = rows.subList(0, Math.min(rows.size(), 60));
        for (List<String> r : head) cols = Math.max(cols, r.size());
        final float cw = CW / (float) cols;
        Paint hp = paint(700, 27, Color.WHITE, false);
        Paint cp = paint(500, 27, 0xFF0F172A, false);
        for (int ri = 0; ri < head.size(); ri++) {
            List<String> row = head.get(ri);
            final Paint pp = ri == 0 ? hp : cp;
            final List<List<String>> cells = new ArrayList<>();
            int lines = 1;
            for (int ci = 0; ci < cols; ci++) {
                // Rows shorter than cols get empty cells. Each cell wraps 24 px narrower than its
                // column, leaving 12 px padding per side. With 4 columns, cw = 235 and cells wrap
                // at 211.
                List<String> l = wrap(pp, ci < row.size() ? row.get(ci) : "", cw - 24);
                cells.add(l);
                lines = Math.max(lines, l.size());
            }
            // Row height follows the tallest cell. A row whose longest cell wraps to 3 lines is 3
            // × 36 + 24 = 132 px.
            final int RH = lines * 36 + 24;
            // Only the header row (row 0) gets 18 px of spacing above it.
            final int bf = ri == 0 ? 18 : 0;
            // These copies are final so the anonymous Op can capture per-row values.
            final int zebra = ri;
            final int nc = cols;
            ops.add(new Op() {
                public int h() { return RH; }
                public int before() { return bf; }
                public void draw(Canvas c, float y) {
                    Paint fill = new Paint();
                    // Row 0 gets the dark header fill behind its white bold text; after it, odd
                    // rows are white and even rows light.
                    fill.setColor(zebra == 0 ? 0xFF1E1B4B : (zebra % 2 == 1 ? Color.WHITE : 0xFFF1F5F9));
                    c.drawRect(PAD, y, PAD + CW, y + RH, fill);
                    Paint sk = new Paint();
                    sk.setStyle(Paint.Style.STROKE);
                    sk.setColor(0xFFCBD5E1);
                    sk.setStrokeWidth(1);
                    c.drawRect(PAD, y, PAD + CW, y + RH, sk);
                    for (int ci = 0; ci < nc; ci++) {
                        List<String> cl = cells.get(ci);
                        for (int i = 0; i < cl.size(); i++) text(c, cl.get(i), PAD + ci * cw + 12, y + 12 + i * 36, pp);
                        // Separators are drawn at inner column boundaries only; the outer edges
                        // come from the stroked rectangle.
                        if (ci > 0) c.drawLine(PAD + ci * cw, y, PAD + ci * cw, y + RH, sk);
                    }
                }
            });
        }
    }

    /**
     * Paints the HEAD band on a letter's first page. A logo shifts the text column 140 px right of
     * PAD, and the title wraps to whatever width remains.
     */
    public static void docHeader(Canvas c, Doc.Parsed d, Bitmap logo) {
        Paint bg = new Paint();
        bg.setShader(new LinearGradient(0, 0, W, HEAD, new int[]{0xFF0B1220, 0xFF1E1B4B, 0xFFC2410C}, new float[]{0, 0.6f, 1}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, HEAD, bg);
        float x = PAD;
        if (logo != null) { logo(c, logo, PAD, 46, 110, 24, false); x = PAD + 140; }
        text(c, "NORTHWIND STUDIO", x, 52, paint(800, 26, 0xFFFDBA74, false));
        Paint tp = paint(800, 50, Color.WHITE, false);
        List<String> tl = wrap(tp, d.title, W - x - PAD);
        // Keeping two title lines at most keeps the date inside the band: with two lines it starts
        // at 98 + 116 = 214, below which 24 px text still fits inside 250.
        if (tl.size() > 2) tl = tl.subList(0, 2);
        for (int i = 0; i < tl.size(); i++) text(c, tl.get(i), x, 90 + i * 58, tp);
        text(c, Doc.today(), x, 98 + tl.size() * 58, paint(500, 24, 0xBFFFFFFF, false));
    }

    /**
     * height is the page or bitmap height, and the FOOT band is drawn at its bottom. A non-null
     * page label is appended to the contact line.
     */
    public static void docFooter(Canvas c, int height, String page) {
        Paint fill = new Paint();
        fill.setColor(0xFF0B1220);
        c.drawRect(0, height - FOOT, W, height, fill);
        Paint bt = paint(800, 28, Color.WHITE, false); bt.setTextAlign(Paint.Align.CENTER);
        text(c, "NORTHWIND STUDIO", W / 2f, height - 92, bt);
        Paint at = paint(600, 22, 0xFFFDBA74, false); at.setTextAlign(Paint.Align.CENTER);
        text(c, "Example Road, Sample City · +91 90000 00001 · +91 90000 00002 · northwind.example"
            + (page == null ? "" : "  ·  " + page), W / 2f, height - 50, at);
    }

    // ── rasters ─────────────────────────────────────────────────────────────

    public static Bitmap image(Doc.Parsed d, String sourceText) {
        // The logo is loaded once per render and passed to every header or poster draw.
        Bitmap logo = logoBmp();
        if (isPoster(d)) {
            PosterPlan m = planPoster(d, sourceText);
            Bitmap out = Bitmap.createBitmap(W, m.height, Bitmap.Config.ARGB_8888);
            drawPoster(new Canvas(out), m, logo);
            return out;
        }
        // A letter goes on one bitmap, capped at 8000 px tall.
        List<Op> ops = planDoc(d);
        // Total height is the sum of each op's before and h, plus 480 px of room for the header,
        // footer and margins.
        int content = 0;
        for (Op o : ops) content += o.before() + o.h();
        content += 480; // room for header, footer and margins
        // The bitmap is at least 1350 px and at most 8000 px tall; a content estimate of 12000 px
        // gives 8000.
        int total = Math.min(8000, Math.max(1350, content));
        Bitmap out = Bitmap.createBitmap(W, total, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(Color.WHITE);
        docHeader(c, d, logo);
        // Body starts 40 px below the header band, at y 290.
        float y = HEAD + 40;
        for (Op o : ops) {
            y += o.before();
            // Drawing stops at the first op that would cross into the footer margin, and every
            // later op is left off the bitmap.
            if (y + o.h() > total - FOOT - 30) break; // keep the footer above the cut
            o.draw(c, y); y += o.h();
        }
        docFooter(c, total, null);
        return out;
    }

    /** Builds a PDF: one page for a poster, A4 pages with a "Page x of y"
     *  footer for a letter that spans more than one page. */
    public static byte[] pdf(Doc.Parsed d, String sourceText) throws IOException {
        // The PdfDocument is closed in the finally block whether rendering succeeds or throws.
        PdfDocument pdf = new PdfDocument();
        Bitmap logo = logoBmp();
        try {
            if (isPoster(d)) {
                PosterPlan m = planPoster(d, sourceText);
                // The page is 595 pt wide, and the poster height is scaled by 595/1080. A 1350 px
                // poster becomes a round(743.75) = 744 pt page.
                PdfDocument.Page p = pdf.startPage(new PdfDocument.PageInfo.Builder(595, Math.round(m.height * (595f / W)), 1).create());
                Canvas c = p.getCanvas();
                // Scaling the canvas lets drawPoster keep using 1080 px wide coordinates.
                c.scale(595f / W, 595f / W);
                drawPoster(c, m, logo);
                pdf.finishPage(p);
            } else {
                // Lay out every op up front so the page count is known before any
                // page is begun.
                List<Op> ops = planDoc(d);
                List<List<Op>> pageOps = new ArrayList<>();
                List<Op> bucket = new ArrayList<>();
                // Page 1 content runs from y 290 down to 1527 - 110 - 30 = 1387.
                float y = HEAD + 40, bottom = PAGE_H - FOOT - 30; // doc px
                pageOps.add(bucket);
                for (Op o : ops) {
                    // The first op on a continuation page drops its before spacing. Page 1's first
                    // op keeps it, because pageOps still has only one bucket then.
                    int before = bucket.isEmpty() && pageOps.size() > 1 ? 0 : o.before();
                    float need = before + o.h();
                    // An overflowing op opens a new page at y 90 and is counted without its before
                    // spacing. The non-empty check stops an op taller than a page from opening
                    // empty pages; it gets a page of its own instead.
                    if (y + need > bottom && !bucket.isEmpty()) { bucket = new ArrayList<>(); pageOps.add(bucket); y = 90; need = o.h(); }
                    bucket.add(o);
                    y += need;
                }
                for (int i = 0; i < pageOps.size(); i++) {
                    // 1527 × 595/1080 comes to about 841, so the 1527 px layout fills the 842 pt
                    // A4 page.
                    PdfDocument.Page p = pdf.startPage(new PdfDocument.PageInfo.Builder(595, 842, i + 1).create());
                    Canvas c = p.getCanvas();
                    c.scale(595f / W, 595f / W); // doc px → pt
                    c.drawColor(Color.WHITE);
                    float py;
                    // Only page 1 gets the full header. Later pages get a thin bar and the title,
                    // with content starting at 90, the same start the pagination loop assumed.
                    if (i == 0) { docHeader(c, d, logo); py = HEAD + 40; }
                    else {
                        Paint bar = new Paint(); bar.setColor(0xFF1E1B4B);
                        c.drawRect(0, 0, W, 14, bar);
                        text(c, d.title, PAD, 40, paint(700, 22, 0xFF64748B, false));
                        py = 90;
                    }
                    boolean first = true;
                    for (Op o : pageOps.get(i)) {
                        // Skips before for the first op on later pages, mirroring the rule used
                        // when the pages were split.
                        if (!first || i == 0) py += o.before();
                        o.draw(c, py); py += o.h();
                        first = false;
                    }
                    // The "Page x of y" label appears only when there is more than one page.
                    docFooter(c, PAGE_H, pageOps.size() > 1 ? "Page " + (i + 1) + " of " + pageOps.size() : null);
                    pdf.finishPage(p);
                }
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            pdf.writeTo(bo);
            return bo.toByteArray();
        } finally {
            pdf.close();
        }
    }

    public static byte[] bytes(String fmt, Doc.Parsed d, String sourceText) throws IOException {
        // jpg and png go through the bitmap renderer. PNG is lossless, so its quality value is
        // ignored; JPEG uses 93.
        if (fmt.equals("jpg") || fmt.equals("png")) {
            Bitmap b = image(d, sourceText);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            b.compress(fmt.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                fmt.equals("png") ? 100 : 93, o);
            // The bitmap is recycled once it is compressed, since only the encoded bytes are
            // returned.
            b.recycle();
            return o.toByteArray();
        }
        if (fmt.equals("pdf")) return pdf(d, sourceText);
        // Other formats are built by Doc.
        return Doc.bytes(fmt, d);
    }

    // ── files ───────────────────────────────────────────────────────────────

    /** Render in memory, drop it in the app cache and hand back the File.
     *  Cached files older than a day are removed first. */
    public static File make(Context cx, String fmt, String type, String body) throws Exception {
        // The full body text is passed on as sourceText, so it also takes part in theme matching.
        Doc.Parsed d = Doc.doc(type, body);
        byte[] data = bytes(fmt, d, body);
        File dir = new File(cx.getCacheDir(), "made");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("cache");
        File[] old = dir.listFiles();
        // Deletes cached outputs last modified more than 24 × 60 × 60,000 = 86,400,000 ms ago,
        // before the new file is written.
        if (old != null) for (File f : old) if (System.currentTimeMillis() - f.lastModified() > 24 * 60 * 60_000L) f.delete();
        // The name comes from the title slug and format, so rendering the same title in the same
        // format again overwrites the earlier file.
        File out = new File(dir, Doc.slug(d.title) + "." + fmt);
        try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(data); }
        return out;
    }

    /** Copies the file to Pictures or Downloads ▸ "Northwind Studio" and returns
     *  where it went. MediaStore on API 29+, the app's external files dir below. */
    public static String save(Context cx, File f, String fmt) throws Exception {
        // jpg and png go under Pictures, and every other format under Downloads.
        boolean image = fmt.equals("jpg") || fmt.equals("png");
        String mime = Doc.mime(fmt);
        byte[] data = read(f);
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = cx.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                (image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/Northwind Studio");
            // IS_PENDING = 1 keeps the new entry hidden from other apps until it is cleared after
            // the bytes are written.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = cr.insert(image ? MediaStore.Images.Media.getContentUri("external_primary")
                : MakerApiHelper.downloadsUri(), v);
            if (uri == null) throw new Exception("insert");
            try {
                try (OutputStream os = cr.openOutputStream(uri)) {
                    if (os == null) throw new Exception("open");
                    os.write(data);
                }
                v.clear(); v.put(MediaStore.MediaColumns.IS_PENDING, 0);
                cr.update(uri, v, null, null);
            } catch (Exception e) {
                try { cr.delete(uri, null, null); } catch (Exception ignored) {}
                throw e;
            }
            // On API 29+ the return value is a display label; the older branch returns the
            // directory path instead.
            return (image ? "Pictures" : "Download") + " › Northwind Studio";
        }
        File dir = new File(cx.getExternalFilesDir(
            image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS), "Northwind Studio");
        if (!dir.isDirectory()) dir.mkdirs();
        File out = new File(dir, f.getName());
        try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(data); }
        // Asks the media scanner to index the file so it shows up in galleries; any failure is
        // ignored.
        try { MediaScannerConnection.scanFile(cx, new String[]{out.getAbsolutePath()}, new String[]{mime}, null); } catch (Throwable ignored) {}
        return out.getParent();
    }

    public static byte[] read(File f) throws IOException {
        // Reads 16 KB chunks until read returns -1 at end of file, then returns the whole file in
        // memory.
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return buf.toByteArray();
        }
    }

    /** Native share sheet. The uri goes in the ClipData as well as the extra. */
    public static void share(Activity a, File f, String fmt) {
        // The uri comes from FileShare.uri. Putting it in ClipData as well lets the read grant
        // flag apply to it on the receiving side.
        Uri u = FileShare.uri(f);
        Intent s = new Intent(Intent.ACTION_SEND);
        s.setType(Doc.mime(fmt));
        s.putExtra(Intent.EXTRA_STREAM, u);
        s.putExtra(Intent.EXTRA_SUBJECT, f.getName());
        s.setClipData(ClipData.newRawUri(f.getName(), u));
        s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(Intent.createChooser(s, "Share " + f.getName()));
    }

    /** Hand to whatever opens the format. Returns false when nothing on the
     *  device can. */
    public static boolean open(Activity a, File f, String fmt) {
        // FLAG_ACTIVITY_NEW_TASK and the read grant go with the view intent. If no app can handle
        // the mime type, startActivity throws ActivityNotFoundException, and the method returns
        // false.
        Uri u = FileShare.uri(f);
        Intent v = new Intent(Intent.ACTION_VIEW);
        v.setDataAndType(u, Doc.mime(fmt));
        v.setClipData(ClipData.newRawUri(f.getName(), u));
        v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try { a.startActivity(v); return true; } catch (ActivityNotFoundException e) { return false; }
    }

    /**
     * Every member is static; the constructor is empty.
     */
    public Maker() {}
}
