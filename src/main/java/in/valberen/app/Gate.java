package in.valberen.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Helper for the site's bot check. When a request to the site gets a challenge page, pass() runs one
 *  WebView load of a small file on the site (shown as a card over the activity) to obtain the
 *  clearance cookies; prep() then applies those cookies and a browser User-Agent to later direct
 *  HttpURLConnections to the site. pass() is called on a background thread and does its WebView
 *  work on the main thread internally. All static state. */
final class Gate {

    static Context app;
    /**
     * act.get() returns null until init receives a MainActivity, and pass() then skips the card.
     */
    static WeakReference<MainActivity> act = new WeakReference<>(null);
    /** Set once a challenge has been seen, so all later connections get the browser UA + cookies
     *  from the start. Persisted in preferences. */
    static volatile boolean used;

    public static void init(Context ctx) {
        app = ctx.getApplicationContext();
        if (ctx instanceof MainActivity) act = new WeakReference<>((MainActivity) ctx);
        // If reading the preference fails, used keeps its current value.
        try { used = D.P != null && D.P.getBoolean("gate", false); } catch (Exception ignore) {}
    }

    /** App identity User-Agent. */
    public static String appUa() { return "CompanionApp/" + D.VERSION + " Android"; }

    static volatile String userAgent;

    /** The WebView's default User-Agent followed by the app identity; cached after the first call. */
    static String browserUa() {
        // Unsynchronized: two threads may both build the string; the last write wins.
        if (userAgent == null) {
            String ua;
            try { ua = WebSettings.getDefaultUserAgent(app); } catch (Exception e) { ua = ""; }
            if (ua == null || ua.isEmpty()) ua = "Mozilla/5.0 (Linux; Android)";
            userAgent = ua + " " + appUa();
        }
        return userAgent;
    }

    /** Apply the browser UA + stored clearance cookies to a request to the site (no-op for other hosts).
     *  Safe to call whenever — does nothing unless the gate has been used and the host matches. */
    public static void prep(HttpURLConnection c) {
        // Until a challenge has been seen, requests keep their own headers.
        if (!used || app == null || !own(c)) return;
        try {
            // This cookie store is the one the WebView pass fills, so clearance cookies reach
            // HttpURLConnection only through this header.
            String cookie = CookieManager.getInstance().getCookie("https://appsite.example/");
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("User-Agent", browserUa());
        } catch (Exception ignored) {}
    }

    /** True if this is an https request to the site's host (we only ever send cookies there). */
    public static boolean own(HttpURLConnection c) {
        try {
            // Exact host, compared case-insensitively; plain http and subdomains fail, so the
            // cookie header is only ever added for this https host.
            return "https".equals(c.getURL().getProtocol()) && "appsite.example".equalsIgnoreCase(c.getURL().getHost());
        } catch (Exception e) { return false; }
    }

    /** True if a response from the site looks like a bot-check page instead of real content:
     *  an HTML page where something else was expected (never when expectBinary is set). */
    public static boolean wall(HttpURLConnection c, boolean expectBinary) {
        try {
            if (!own(c)) return false;
            String ct = c.getContentType();
            // A missing content type never counts as a challenge.
            if (!expectBinary && ct != null && ct.toLowerCase(Locale.US).startsWith("text/html")) return true;
        } catch (Exception ignore) {}
        return false;
    }

    private static final Object LOCK = new Object();
    private static long lastPass; // for the 20 s cooldown after a successful pass
    private Gate() {}

    /** Complete the check with one WebView pass shown in a small card. Blocks the calling background
     *  thread up to 30 s. Returns true if the loaded content looks real, true right away within 20 s
     *  of a successful pass, and false on the main thread or before init. */
    public static boolean pass() {
        if (app == null) return false;
        // On the main thread the await below would block the same looper that must run the posted
        // card, so the call refuses instead of waiting out the 30 s.
        if (Looper.myLooper() == Looper.getMainLooper()) return false;
        synchronized (LOCK) {
            // LOCK serializes passes, so callers queued behind a successful pass get true here
            // within 20,000 ms without showing a second card.
            if (System.currentTimeMillis() - lastPass < 20_000) return true; // just solved — re-check would churn

            // This is set before the outcome is known, so even a failed pass switches later
            // requests to the browser UA and cookies.
            used = true; // from now on prep() applies the browser UA + cookies
            try { D.P.edit().putBoolean("gate", true).apply(); } catch (Exception ignore) {}

            final CountDownLatch done = new CountDownLatch(1);
            // One-element arrays let the main-thread callbacks hand results back; ok is only read
            // after the latch wait.
            final boolean[] ok = {false};
            final WebView[] wv  = {null};
            final android.view.View[] holder = {null}; // dim-overlay behind the card
            final Handler h = new Handler(Looper.getMainLooper());

            // Small card holding the WebView, shown only while the app is in the foreground;
            // otherwise the pass is skipped.
            h.post(new Runnable() { @SuppressLint("SetJavaScriptEnabled") public void run() {
              try {
                final MainActivity a = act.get();
                // Every early exit must count the latch down, or the calling thread waits the full
                // 30 s.
                if (a == null || a.isFinishing() || a.root == null || !U.FG) { done.countDown(); return; }
                android.widget.FrameLayout dim = new android.widget.FrameLayout(a);
                dim.setBackgroundColor(0x99000000);
                dim.setClickable(true);                       // swallow taps so nothing tappable shows through
                dim.setElevation(U.dp(70));
                android.widget.LinearLayout card = U.col();
                card.setBackground(U.round(U.SURF, 22));
                card.setClipToOutline(true);
                card.setPadding(U.dp(16), U.dp(14), U.dp(16), U.dp(14));
                TextView title = U.tv("Connecting to appsite.example", 15, U.TEXT, 800);
                TextView note = U.tv("One-time website security check. This closes by itself in a few seconds.", 12.5f, U.MUTED, 500);
                note.setPadding(0, U.dp(4), 0, U.dp(10));
                card.addView(title, U.lpw());
                card.addView(note, U.lpw());
                wv[0] = new WebView(a); holder[0] = dim;
                android.widget.ProgressBar pb = new android.widget.ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
                pb.setIndeterminate(true);
                card.addView(pb, new android.widget.LinearLayout.LayoutParams(-1, U.dp(6)));
                card.addView(wv[0], new android.widget.LinearLayout.LayoutParams(-1, U.dp(150)));
                dim.addView(card, new android.widget.FrameLayout.LayoutParams(Math.min(U.dp(380), a.getResources().getDisplayMetrics().widthPixels - U.dp(36)), -2, android.view.Gravity.CENTER));
                a.root.addView(dim, new android.widget.FrameLayout.LayoutParams(-1, -1));
                WebSettings s = wv[0].getSettings();
                s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
                s.setAllowFileAccess(false); s.setAllowContentAccess(false);
                s.setUserAgentString(browserUa());
                CookieManager.getInstance().setAcceptCookie(true);
                wv[0].setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) { return url == null || !url.startsWith("https://appsite.example/"); }
                    // Either this check or the poll may release the latch; an extra countDown on a
                    // latch already at zero does nothing.
                    @Override public void onPageFinished(WebView v, String url) { v.evaluateJavascript("(document.body?document.body.innerText.slice(0,60):'')", new ValueCallback<String>() { public void onReceiveValue(String t) { if (t == null) t = ""; if (t.contains("latest") && !t.contains("One moment") && !t.contains("being verified")) { ok[0] = true; done.countDown(); } } });
                    }
                });
                // The timestamp makes each URL distinct, so an earlier cached response is not
                // reused.
                wv[0].loadUrl("https://appsite.example/downloads/latest.json?gate=" + System.currentTimeMillis());
                // Poll up to 25 s, then give up (no-op).
                final long end = System.currentTimeMillis() + 25_000;
                final Runnable[] tick = new Runnable[1];
                tick[0] = new Runnable() { public void run() {
                    WebView v = wv[0]; if (v == null) { done.countDown(); return; }
                    v.evaluateJavascript("(document.contentType||'')+'|'+document.title+'|'+(document.body?document.body.innerText.slice(0,40):'')", new ValueCallback<String>() { public void onReceiveValue(String t) {
                        if (t == null) t = "";
                        // The content type is part of the probe, so an HTML page counts as still
                        // challenged even if its text mentions "latest".
                        boolean stillChallenge = t.contains("One moment") || t.contains("being verified") || t.contains("text/html");
                        if (!stillChallenge && t.contains("latest")) { ok[0] = true; done.countDown(); return; }
                        // Polling stops 25 s after setup, inside the 30 s await, so a failed pass
                        // usually ends through the latch.
                        if (System.currentTimeMillis() > end) { done.countDown(); return; }
                        h.postDelayed(tick[0], 300);
                    } });
                } };
                // The first probe runs after 600 ms, then every 300 ms.
                h.postDelayed(tick[0], 600);
              } catch (Throwable t) { done.countDown(); }
            } });
            // An interrupt or timeout falls through with ok as last written.
            try { done.await(30, TimeUnit.SECONDS); } catch (InterruptedException ignore) {}
            // Teardown is posted without waiting, so pass() may return before the card is gone;
            // flush persists cookies the load collected.
            h.post(new Runnable() { public void run() {
                try { CookieManager.getInstance().flush(); } catch (Exception ignore) {}
                if (holder[0] != null) { try { android.view.ViewParent p = holder[0].getParent(); if (p instanceof android.view.ViewGroup) ((android.view.ViewGroup) p).removeView(holder[0]); } catch (Exception ignore) {} holder[0] = null; }
                if (wv[0] != null) { try { wv[0].stopLoading(); wv[0].destroy(); } catch (Exception ignore) {} wv[0] = null; }
            } });
            // Only success starts the cooldown; after a failure the next caller retries at once.
            if (ok[0]) lastPass = System.currentTimeMillis();
            return ok[0];
        }
    }
}
