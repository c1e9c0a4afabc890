/*
 * Stores the theme mode, accent id and tint level through D.P, and turns them into a nine-colour
 * palette. apply reads the stored values, passes them to palette, and copies the result into U's
 * static colour fields. palette picks base surfaces for black, dark or light mode. It then derives
 * the brand colour from a named accent, or from the stored hue when the id is unknown, and darkens
 * it until it contrasts enough with white. Finally it can blend the brand into the surfaces.
 * summary maps the stored values back to a preset name or a "Custom" label.
 */
package in.valberen.app;

import android.graphics.Color;

final class Theme {

    // palettes — ACC_LIGHT[] and ACC_DARK[] are indexed in lockstep with ACC_ID
    static final String[] ACC_ID    = {"shree","ocean","indigo","royal","rose","crimson","gold","emerald","teal","slate","orange"};
    static final String[] ACC_NAME  = {"Signature Blue","Electric Cyan","Indigo","Royal Purple","Rose Pink","Crimson","Gold","Emerald","Teal","Slate","Classic Orange"};
    static final String[] ACC_LIGHT = {"#1f5eff","#0e7fb8","#4f46e5","#7c3aed","#db2777","#dc2626","#b7791f","#059669","#0d9488","#475569","#f26b1d"};
    static final String[] ACC_DARK  = {"#4d8bff","#22d3ee","#6366f1","#8b5cf6","#ec4899","#ef4444","#d48806","#10b981","#14b8a6","#64748b","#ff7a2e"};

    public static String mode()   { return D.P.getString("theme", "auto"); }
    public static String accent() { return D.P.getString("accent", "shree"); }
    /**
     * Clamped to 0..359 so hsl always gets a hue inside one of its six sectors; a missing key
     * gives 200.
     */
    public static int    hue()    { return Math.max(0, Math.min(359, D.P.getInt("hue", 200))); }
    /**
     * Clamped to 0..2, the tint levels palette handles.
     */
    public static int    tint()   { return Math.max(0, Math.min(2, D.P.getInt("tint", 0))); }
    public static boolean black() { return "black".equals(mode()); }

    /**
     * Leaves any stored hue untouched, while reset removes it so hue() falls back to 200.
     */
    public static void save(String theme, String accent, int tint) {
        D.P.edit().putString("theme", theme).putString("accent", accent).putInt("tint", tint).apply();
    }
    public static void reset() { D.P.edit().putString("theme", "auto").putString("accent", "shree").putInt("tint", 0).remove("hue").apply(); }

    /**
     * Returns -1 for an id not in ACC_ID, including null; accentColor then builds the colour from
     * the hue instead.
     */
    public static int index(String id) {
        for (int i = 0; i < ACC_ID.length; i++) if (ACC_ID[i].equals(id)) return i;
        return -1;
    }
    /**
     * Dark mode needs a lower contrast floor against white (2.6) than light mode (3.2). With an
     * unknown id and hue 200 in light mode, hsl(200, 0.78, 0.46) gives about rgb(26, 148, 209)
     * before readable darkens it.
     */
    public static int accentColor(String accent, int hue, boolean dark) {
        int idx = index(accent);
        return readable(idx >= 0 ? Color.parseColor(dark ? ACC_DARK[idx] : ACC_LIGHT[idx]) : hsl(hue, 0.78f, dark ? 0.56f : 0.46f), dark ? 2.6 : 3.2);
    }

    // named presets (index 3 = tint level)
    static final String[][] PRESETS = {
        {"Signature Classic", "auto", "shree", "0"},
        {"Electric Cyan", "dark", "ocean", "1"},
        {"Midnight",      "black", "indigo", "1"},
        {"Forest",        "dark", "emerald", "1"},
        {"Royal",         "dark", "royal", "2"},
        {"Rose",          "light", "rose", "1"},
        {"Sunset Gold",   "dark", "gold", "1"},
        {"Paper",         "light", "slate", "0"},
    };

    // recolour the static token palette, derive the tinted surfaces
    public static void apply(boolean dark) {
        // Black surfaces are used only when dark mode is also on.
        int[] c = palette(dark, dark && black(), accent(), hue(), tint());
        U.BG = c[0]; U.SURF = c[1]; U.SURF2 = c[2]; U.LINE = c[3];
        U.TEXT = c[4]; U.MUTED = c[5]; U.FAINT = c[6]; U.BRAND = c[7]; U.BRAND_SOFT = c[8];
    }

    // pure: returns {bg, surf, surf2, line, text, muted, faint, brand, brandSoft}
    public static int[] palette(boolean dark, boolean black, String accent, int hue, int tint) {
        int bg, surf, surf2, line, text, muted, faint;
        if (black) {
            bg = c("#000000"); surf = c("#0d0d10"); surf2 = c("#17171c"); line = c("#26262e");
            text = c("#f2f3f7"); muted = c("#a6a8b3"); faint = c("#82848f");
        } else if (dark) {
            bg = c(Tok.DARK_BG); surf = c(Tok.DARK_SURF); surf2 = c(Tok.DARK_SURF2); line = c(Tok.DARK_LINE);
            text = c(Tok.DARK_TEXT); muted = c(Tok.DARK_MUTED); faint = c(Tok.DARK_FAINT);
        } else {
            bg = c(Tok.LIGHT_BG); surf = c(Tok.LIGHT_SURF); surf2 = c(Tok.LIGHT_SURF2); line = c(Tok.LIGHT_LINE);
            text = c(Tok.LIGHT_TEXT); muted = c(Tok.LIGHT_MUTED); faint = c(Tok.LIGHT_FAINT);
        }
        int brand = accentColor(accent, hue, dark);
        // Dark mode blends from the surface colour, light mode from opaque white.
        int softBase = dark ? surf : 0xffffffff;
        int brandSoft = "shree".equals(accent) && !black
            ? c(dark ? Tok.DARK_BRAND_SOFT : Tok.LIGHT_BRAND_SOFT)
            : mix(softBase, brand, dark ? 0.18f : 0.12f);
        if (tint > 0) {
            float t = new float[]{0, dark ? 0.05f : 0.035f, dark ? 0.10f : 0.075f}[Math.min(2, tint)];
            if (black) t *= 0.6f;
            bg = mix(bg, brand, t); surf2 = mix(surf2, brand, t * 1.2f);
            line = mix(line, brand, t * 1.4f); surf = mix(surf, brand, t * (dark ? 0.8f : 0.35f));
        }
        return new int[]{bg, surf, surf2, line, text, muted, faint, brand, brandSoft};
    }

    public static int  c(String hex) { return Color.parseColor(hex); }
    public static String summary() {
        // Presets match only on exact mode, accent and tint. Otherwise the label reads like
        // "Custom · Dark · Teal", or ends in "Your colour" for an unknown accent.
        for (String[] p : PRESETS) if (p[1].equals(mode()) && p[2].equals(accent()) && Integer.parseInt(p[3]) == tint()) return p[0];
        int i = index(accent());
        return "Custom · " + Character.toUpperCase(mode().charAt(0)) + mode().substring(1) + " · " + (i >= 0 ? ACC_NAME[i] : "Your colour");
    }

    // ---- colour math ----
    public static int mix(int a, int b, float t) {
        // Blends each channel in a straight line: t = 0 gives a and t = 1 gives b. The result is
        // always opaque because alpha is dropped.
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                         Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                         Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }
    public static int hsl(float h, float s, float l) {
        float c = (1 - Math.abs(2 * l - 1)) * s;
        // Standard HSL-to-RGB: c is chroma, x the middle component, and m the lightness offset
        // added to every channel.
        float x = c * (1 - Math.abs((h / 60) % 2 - 1)), m = l - c / 2, r, g, b;
        if (h < 60) { r = c; g = x; b = 0; } else if (h < 120) { r = x; g = c; b = 0; }
        else if (h < 180) { r = 0; g = c; b = x; } else if (h < 240) { r = 0; g = x; b = c; }
        else if (h < 300) { r = x; g = 0; b = c; } else { r = c; g = 0; b = x; }
        return Color.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }
    // WCAG against a WHITE text backdrop
    public static double lum(int c) {
        double[] v = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++) v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }
    /**
     * Contrast ratio of c against white, whose relative luminance is 1.
     */
    public static double onWhite(int c) { return 1.05 / (lum(c) + 0.05); }
    /**
     * Each step mixes 6% toward black, for at most 30 steps. A colour still under min after that
     * is returned as is.
     */
    public static int readable(int c, double min) { int i = 0; while (onWhite(c) < min && i++ < 30) c = mix(c, 0xff000000, 0.06f); return c; }

    public static String hex(int c) { return String.format("#%06x", c & 0xffffff); }

    private Theme() {}
}
