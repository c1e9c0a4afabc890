/*
 * Holds fixed design constants: corner radii, animation durations in milliseconds, and hex colour
 * strings for light and dark modes. Theme.palette parses the BG, SURF, SURF2, LINE, TEXT, MUTED,
 * FAINT and BRAND_SOFT strings with Color.parseColor, so they must stay valid "#rrggbb" values.
 */
package in.valberen.app;

/** Design tokens: radii, motion, and the fixed light/dark colour palettes. */
final class Tok {
    // radius scale
    static final int R_SM = 10, R_MD = 14, R_LG = 20, R_XL = 28, R_PILL = 999;

    // motion (ms)
    static final int MS_FAST = 140, MS_BASE = 220, MS_SLOW = 420;

    // light mode — cool near-white, crisp blue brand
    static final String LIGHT_BG = "#eef2f7", LIGHT_SURF = "#ffffff", LIGHT_SURF2 = "#e6ecf4", LIGHT_LINE = "#d5deea";
    static final String LIGHT_TEXT = "#0b1220", LIGHT_MUTED = "#4b5a70", LIGHT_FAINT = "#6b7488";
    /**
     * LIGHT_BRAND holds the same value as ACC_LIGHT[0] in Theme, the "shree" accent, whose soft
     * tone LIGHT_BRAND_SOFT palette uses directly.
     */
    static final String LIGHT_BRAND = "#1f5eff", LIGHT_BRAND_TEXT = "#1846c4", LIGHT_BRAND_SOFT = "#e8f0ff";
    static final String LIGHT_ON_BRAND = "#ffffff";
    static final String LIGHT_WA = "#1fa855", LIGHT_ON_WA = "#04210f";
    static final String LIGHT_ACCENT = "#0891b2", LIGHT_ACCENT_TEXT = "#0e7490", LIGHT_ACCENT_SOFT = "#e0f7fb";
    static final String LIGHT_BLUE = "#1d5fd1", LIGHT_OK = "#0f7a3e", LIGHT_RED = "#c81e1e";

    // dark mode — deep navy canvas, electric blue brand
    static final String DARK_BG = "#05070c", DARK_SURF = "#0c121b", DARK_SURF2 = "#111a26", DARK_LINE = "#1c2838";
    static final String DARK_TEXT = "#e8eef7", DARK_MUTED = "#9aa8bd", DARK_FAINT = "#7a889e";
    /**
     * DARK_BRAND matches ACC_DARK[0], and DARK_BRAND_SOFT is used for "shree" only outside black
     * mode.
     */
    static final String DARK_BRAND = "#4d8bff", DARK_BRAND_TEXT = "#7aa8ff", DARK_BRAND_SOFT = "#0f1d3a";
    static final String DARK_ON_BRAND = "#05070c";
    static final String DARK_WA = "#25c464", DARK_ON_WA = "#04210f";
    static final String DARK_ACCENT = "#22d3ee", DARK_ACCENT_TEXT = "#67e8f9", DARK_ACCENT_SOFT = "#0d2733";
    static final String DARK_BLUE = "#6ea1ff", DARK_OK = "#2fd07a", DARK_RED = "#ff5a5a";

    private Tok() {}
}
