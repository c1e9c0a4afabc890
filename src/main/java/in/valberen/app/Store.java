/*
 * Runs an in-app shop backed by a JSON HTTPS API. A cart of product IDs and quantities is kept on
 * the device and priced by the server's quote endpoint, and the product grids, floating cart bar
 * and cart page are rebuilt from shared static state whenever that price changes. Network work
 * runs on a three-thread pool, and results come back through Done callbacks posted to the
 * activity's UI handler, so view changes happen on the main thread. attach must run for each new
 * activity before the other methods, since they read the act, bar and page fields it resets. Cart
 * edits go through setQty, which saves, prices the cart locally, repaints and then calls sync. A
 * separate WebView hosts the website's admin pages on the site's own hosts, with a JavaScript
 * bridge that saves, shares, mails and prints documents only while the page is under /admin.
 */
package in.valberen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop tab: product grid, cart bar and cart page, pickup/delivery
 * checkout, the orders placed on this phone, and the website's admin
 * panel shown in a WebView.
 *
 * Cart lines are stored as product IDs with quantities only; prices come
 * from the server's quote, or from the products seen so far while no
 * quote is available.
 */
final class Store {

    /**
     * All state and behaviour here are static, so an instance carries nothing of its own.
     */
    public Store() { }

    /** Result of an {@link #api} call, delivered on the UI thread. */
    public interface Done {
        /**
         * Receives the parsed body when the response status was below 400 and the body parsed as a
         * JSON object.
         */
        void ok(JSONObject data);
        /**
         * Receives a message that can be shown to the user. data is the parsed error body when the
         * server sent JSON, so a caller such as place can read a corrected cart from it; otherwise
         * it is null.
         */
        void fail(String error, JSONObject data);
    }

    static final String SITE = "https://shop.example";
    /**
     * Every API request, including image downloads, is built by appending a path to this prefix.
     */
    static final String API = SITE + "/api/shop/";
    /** Shared pool for API calls and image downloads. */
    static final ExecutorService NET = Executors.newFixedThreadPool(3);
    /**
     * Decoded images keyed by file name. Entries are only put in on the UI thread inside image(),
     * and nothing in this class removes them.
     */
    static final HashMap<String, Bitmap> PIX = new HashMap<>();

    /**
     * The activity bound by attach. Background work checks it for null before posting to its ui
     * handler, so results that arrive with no activity bound are dropped.
     */
    static MainActivity act;
    /**
     * Set while an order request is in flight, so repeated taps on the place button send only one
     * request. Each Done branch and each catch in place clears it.
     */
    static boolean busy;

    // ---------- cart persistence ----------

    /** {"id":"hex32","qty":n} list. Junk silently dropped, max 20 lines. */
    public static JSONArray cart() {
        // Re-reads and re-filters the stored value on every call, so callers always work on a
        // fresh copy and never see lines that fail the checks. Example: a stored
        // [{"id":"abc","qty":2}] comes back as [], because "abc" is not 32 hex characters.
        JSONArray out = new JSONArray();
        try {
            // A missing key reads as "[]". A corrupt value throws into the catch below, and
            // whatever lines were kept before the throw are returned.
            JSONArray raw = new JSONArray(D.P.getString("shop_cart", "[]"));
            // The cap counts kept lines, not raw ones, so invalid entries don't use up any of the
            // 20 places.
            for (int i = 0; i < raw.length() && out.length() < 20; i++) {
                JSONObject line = raw.optJSONObject(i);
                // optInt gives 0 for a missing or non-numeric qty, so such lines are dropped along
                // with zero or negative quantities.
                if (line != null && line.optString("id").matches("[a-f0-9]{32}")
                        && line.optInt("qty") > 0) out.put(line);
            }
        } catch (Exception ignored) { }
        return out;
    }

    public static void save(JSONArray cart) {
        // Written as-is with apply(), which returns before the write reaches storage. cart()
        // re-filters the value on its next read.
        D.P.edit().putString("shop_cart", cart.toString()).apply();
    }

    /**
     * Scans a fresh cart() read on each call. An id that is not in the cart gives 0, which add()
     * treats as a new line.
     */
    public static int qtyOf(String id) {
        JSONArray c = cart();
        for (int i = 0; i < c.length(); i++) {
            if (id.equals(c.optJSONObject(i).optString("id"))) {
                return c.optJSONObject(i).optInt("qty");
            }
        }
        return 0;
    }

    // ---------- server quote ----------

    static JSONObject quote = emptyQuote();
    /**
     * Builds the zero quote in the shape that paint() and drawCart() read: an empty items array,
     * with count, total and unavailable all 0. It is used for an empty cart and after an order is
     * placed.
     */
    public static JSONObject emptyQuote() {
        try {
            return new JSONObject().put("items", new JSONArray())
                    .put("count", 0).put("total", 0).put("unavailable", 0);
        } catch (Exception e) { return new JSONObject(); }
    }

    /** Product list from the last successful load. */
    static JSONArray products = new JSONArray();
    /** Products seen so far, by id, for pricing the cart locally. */
    static final HashMap<String, JSONObject> known = new HashMap<>();
    /** Message shown in place of the grid while there are no products. */
    static String listState = "Loading products…";
    /** Every product grid on screen — all redraw when the list changes. */
    static final ArrayList<LinearLayout> grids = new ArrayList<>();

    // ---------- helpers ----------

    /** Rupees from paise, two decimals, with the ₹ sign. */
    public static String fmt(long paise) {
        // Uses the Indian English currency formatter with exactly two decimals. Example: 12345
        // paise becomes 123.45 before formatting.
        NumberFormat fmt = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
        fmt.setMinimumFractionDigits(2);
        fmt.setMaximumFractionDigits(2);
        try {
            // Pins the currency to INR. If this fails, the exception is ignored and the locale's
            // default currency stays.
            fmt.setCurrency(Currency.getInstance("INR"));
        } catch (Exception ignored) { }
        // If the formatter writes the symbol as "Rs." or "INR", that text is replaced with ₹. The
        // division by 100.0 produces the rupee amount as a double.
        return fmt.format(paise / 100.0).replace("Rs.", "₹").replace("INR", "₹");
    }

    /**
     * Example: 1 gives "1 item", while 0 and 2 give "0 items" and "2 items".
     */
    public static String items(int n) { return n + (n == 1 ? " item" : " items"); }

    /** Cart priced from the products seen so far; used until the
     *  server's quote arrives. Unknown products are marked unavailable. */
    public static JSONObject localQuote() {
        // count includes the quantities of unknown lines, but total only adds priced ones.
        // Example: A×2 known at 15000 and B×1 unknown give count 3, total 30000 and unavailable 1.
        JSONArray c = cart();
        JSONArray items = new JSONArray();
        long total = 0;
        int count = 0, unavailable = 0;
        try {
            for (int i = 0; i < c.length(); i++) {
                JSONObject line = c.optJSONObject(i);
                JSONObject p = known.get(line.optString("id"));
                int qty = line.optInt("qty");
                count += qty;
                if (p == null) {
                    unavailable++;
                    items.put(new JSONObject()
                            .put("id", line.optString("id")).put("qty", qty)
                            .put("unavailable", true));
                } else {
                    // The product is copied by reparsing its string, so adding qty does not change
                    // the shared object held in known.
                    JSONObject item = new JSONObject(p.toString());
                    item.put("qty", qty);
                    items.put(item);
                    total += p.optLong("price") * qty;
                }
            }
            return new JSONObject().put("items", items)
                    .put("count", count).put("total", total).put("unavailable", unavailable);
        } catch (Exception e) { return emptyQuote(); }
    }

    // ---------- server ----------

    /** One HTTPS round-trip. A 4xx body is still read so the server's
     *  {@code error} message can be shown to the user. */
    public static void api(final String path, final JSONObject post, final Done cb) {
        // The request runs on the NET pool. When act is set, the callback is posted to act.ui, so
        // cb methods can touch views directly.
        NET.execute(new Runnable() {
            @Override public void run() {
                JSONObject data = null;
                int status = 0;
                String err = null;
                HttpURLConnection conn = null;
                try {
                    // path is appended without encoding, so callers pass query strings such as
                    // "list?page=shop" already formed.
                    conn = (HttpURLConnection) new URL(API + path).openConnection();
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(20000);
                    // Caching is turned off so that a quote or stock figure is not served from an
                    // earlier response.
                    conn.setUseCaches(false);
                    conn.setRequestProperty("X-Shree-App", "android");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent",
                            "ValbeRen-Android/" + D.VERSION);
                    // A non-null post makes this a POST with a JSON body; null leaves it a plain
                    // GET.
                    if (post != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        byte[] bytes = post.toString().getBytes("UTF-8");
                        // Fixed-length streaming sends the known byte count as Content-Length
                        // instead of buffering or chunking the body.
                        conn.setFixedLengthStreamingMode(bytes.length);
                        OutputStream os = conn.getOutputStream();
                        os.write(bytes);
                        os.close();
                    }
                    // The request is actually sent here. A connection, timeout or TLS failure at
                    // this point or earlier lands in the catch and becomes the no-connection
                    // message.
                    status = conn.getResponseCode();
                    // For status 400 and above the body comes from getErrorStream, which can be
                    // null when the server sent no body; that case becomes an empty string.
                    InputStream is = status >= 400
                            ? conn.getErrorStream() : conn.getInputStream();
                    String body = is == null ? ""
                            : new String(read(is, 2_000_000), "UTF-8");
                    // A body that is not a JSON object, including an empty one, leaves data null,
                    // and the check below turns that into an error even on a 200.
                    try { data = new JSONObject(body); } catch (Exception nope) { data = null; }
                } catch (Exception e) {
                    err = "No internet connection. Please try again.";
                } finally {
                    // The connection is released whether the request succeeded or threw.
                    if (conn != null) conn.disconnect();
                }
                // Example: a 200 with "{}" leaves err null and goes to ok. A 409 with
                // {"error":"Out of stock"} gives that text to fail, along with the data. A 502
                // with an HTML body gives the generic shop-unavailable sentence.
                if (err == null && (data == null || status >= 400)) {
                    // The API's own message passes through; anything
                    // else is replaced with a generic sentence.
                    err = data != null && data.optString("error").length() > 0
                            ? data.optString("error")
                            : "The shop is unavailable right now. Please try again or WhatsApp us.";
                }
                // With no activity bound there is no handler to post to, so cb is not called at
                // all.
                if (act == null) return;
                // Copied into finals so the posted Runnable can capture them.
                final String e2 = err;
                final JSONObject d2 = data;
                act.ui.post(new Runnable() {
                    @Override public void run() {
                        if (e2 == null) cb.ok(d2);
                        else cb.fail(e2, d2);
                    }
                });
            }
        });
    }

    /**
     * Reads the whole stream into memory. Any exception, including the size error, propagates to
     * the caller's catch.
     */
    public static byte[] read(InputStream is, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // read() blocks until at least one byte arrives, so only end of stream (-1) stops the
        // loop.
        while ((n = is.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The size is checked after each write, so up to one 16384-byte buffer past max is
            // held before the throw.
            if (out.size() > max) throw new Exception("too big");
        }
        is.close();
        return out.toByteArray();
    }

    /** Loads a product image into the view, cached by key. Keys that
     *  don't look like plain file names are ignored. */
    public static void image(final String file, final ImageView into) {
        // The pattern keeps slashes and other path characters out of the URL. A null key, or one
        // shorter than 8 or longer than 120 characters, leaves the view's current image as it is;
        // for example, "a.jpg" is ignored.
        if (file == null || !file.matches("[A-Za-z0-9._-]{8,120}")) return;
        Bitmap cached = PIX.get(file);
        // A cache hit is applied at once, with no network call.
        if (cached != null) { into.setImageBitmap(cached); return; }
        // The view is tagged with the key, so that when several loads target the same view, only
        // the one it was last asked for is applied.
        into.setTag(file);
        NET.execute(new Runnable() {
            @Override public void run() {
                Bitmap bitmap = null;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(
                            API + "image/" + file).openConnection();
                    c.setConnectTimeout(12000);
                    c.setReadTimeout(20000);
                    c.setRequestProperty("X-Shree-App", "android");
                    // Any status other than 200 leaves bitmap null, so nothing is cached and a
                    // later call for the same key downloads again.
                    if (c.getResponseCode() == 200) {
                        byte[] data = read(c.getInputStream(), 6_000_000);
                        // Downsample while the width stays at least 480 px.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // The first decode pass reads only the dimensions and allocates no pixels.
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, o);
                        // The sample size doubles while half the sampled width would still be at
                        // least 480 px. Example: a 2000 px width gives 2 (1000 ≥ 480), then 4 (500
                        // ≥ 480), then stops at 250, so it decodes at 500 px wide. Any width under
                        // 960 keeps sample 1.
                        int sample = 1;
                        while (o.outWidth / (sample * 2) >= 480) sample *= 2;
                        BitmapFactory.Options d = new BitmapFactory.Options();
                        d.inSampleSize = sample;
                        // Decoding uses the power-of-two sample. A decode failure returns null,
                        // which is dropped below.
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, d);
                    }
                } catch (Exception ignored) { }
                finally { if (c != null) c.disconnect(); }
                // A failed download or decode is silent, and the view keeps its SURF2 background.
                if (bitmap == null || act == null) return;
                final Bitmap done = bitmap;
                act.ui.post(new Runnable() {
                    @Override public void run() {
                        // The cache is only written here, on the UI thread.
                        PIX.put(file, done);
                        // The image is applied only if the view's tag still names this file. A
                        // view that has since been tagged for another product keeps that product's
                        // load.
                        if (file.equals(into.getTag())) into.setImageBitmap(done);
                    }
                });
            }
        });
    }

    // ---------- cart changes ----------

    /** Counts sync() calls; a reply to an older one is dropped, as replies can arrive out of order. */
    static int syncs;

    /** Asks the server to price the cart; falls back to the local estimate. */
    public static void sync() {
        // Each call takes a new sequence number, and a reply is applied only if no later sync()
        // has started. Example: calls 4 and 5 are in flight; 5 answers first and is shown, then
        // 4's reply sees syncs == 5 and is dropped.
        final int mine = ++syncs;
        JSONArray c = cart();
        // An empty cart needs no server call. The quote is zeroed locally, and paint() then hides
        // the cart bar.
        if (c.length() == 0) {
            quote = emptyQuote();
            paint();
            return;
        }
        try {
            // The body is the filtered cart from cart(), so the server only receives lines that
            // passed its checks.
            api("quote", new JSONObject().put("items", c), new Done() {
                @Override public void ok(JSONObject data) {
                    if (mine != syncs) return;
                    // The server's reply replaces the quote as it stands; paint() and drawCart()
                    // read count, total, unavailable and items from it.
                    quote = data;
                    paint();
                }
                @Override public void fail(String error, JSONObject data) {
                    if (mine != syncs) return;
                    // On failure the cart is priced from known products, and the error is shown in
                    // whichever note view is current.
                    quote = localQuote();
                    paint();
                    msg(error, true);
                }
            });
        } catch (Exception ignored) { }
    }

    public static void add(JSONObject p) {
        String id = p.optString("id");
        int have = qtyOf(id);
        int want = have + 1;
        // Only a stock of exactly 0 blocks adding. A missing or null stock counts as untracked and
        // is allowed up to 99.
        if (p.has("stock") && !p.isNull("stock") && p.optInt("stock") == 0) {
            act.toast("This product is out of stock.");
            return;
        }
        // Example: with stock 3 and 3 already in the cart, want is 4, which is over limit 3, so
        // the toast reads "Only 3 in stock."
        if (want > limit(p)) {
            act.toast("Only " + limit(p) + " in stock.");
            return;
        }
        JSONArray c = cart();
        // The 20-line cap applies only to a product not yet in the cart, so raising the qty of an
        // existing line still works at 20 lines. It matches cart()'s 20-line read limit.
        if (have == 0 && c.length() >= 20) {
            act.toast("Your cart can hold up to 20 different products.");
            return;
        }
        // setQty saves the line, repaints with a local price and asks the server for a quote.
        setQty(id, want);
        act.toast(p.optString("title") + " added to cart");
    }

    /** Sets one line's quantity; 0 removes the line. */
    public static void setQty(String id, int qty) {
        // Takes the cart as read from storage and writes back a rebuilt list.
        JSONArray c = cart();
        JSONArray next = new JSONArray();
        try {
            boolean found = false;
            // The list is rebuilt in order, and the matching line is replaced in place, so its
            // position in the cart does not change.
            for (int i = 0; i < c.length(); i++) {
                JSONObject line = c.optJSONObject(i);
                if (id.equals(line.optString("id"))) {
                    // A qty of 0 or less drops the line. found is still set, so the line is not
                    // appended again below.
                    if (qty > 0) next.put(new JSONObject().put("id", id).put("qty", qty));
                    found = true;
                } else {
                    next.put(line);
                }
            }
            // An id that was not in the cart is added at the end.
            if (!found && qty > 0) next.put(new JSONObject().put("id", id).put("qty", qty));
        } catch (Exception ignored) { }
        // Saved before repricing, because localQuote() and sync() both read the cart back from
        // storage.
        save(next);
        // A local price is painted straight away, so the bar and cart page respond before the
        // server's quote arrives.
        quote = localQuote();
        paint();
        sync();
    }

    /** Reloads the product list, then re-prices the cart against it. */
    public static void refresh() {
        // Only entries whose kind is "product" are kept; anything else in items is skipped.
        api("list?page=shop", null, new Done() {
            @Override public void ok(JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                JSONArray list = new JSONArray();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject p = items.optJSONObject(i);
                        if (p != null && "product".equals(p.optString("kind"))) {
                            list.put(p);
                            // known only grows here, so products from earlier loads can still
                            // price cart lines after they leave the list.
                            known.put(p.optString("id"), p);
                        }
                    }
                }
                products = list;
                // An empty string marks that products are present. drawGrid shows listState only
                // when the list is empty.
                listState = list.length() == 0 ? "No products listed yet. Check back soon." : "";
                drawGrids();
                // The cart is repriced locally against the updated known map, then sync() fetches
                // the server's figure.
                quote = localQuote();
                paint();
                sync();
            }
            @Override public void fail(String error, JSONObject data) {
                // On failure the last product list stays, and the error text shows only if that
                // list is empty.
                listState = error;
                drawGrids();
            }
        });
    }

    // ---------- product list (shop tab) ----------

    /** Builds the shop screen's product area and its cart shortcut. */
    public static View block(MainActivity a) {
        // Each call adds another grid to grids, and attach() clears that list when a new activity
        // binds.
        LinearLayout col = U.col();

        // Header row with the cart shortcut.
        LinearLayout head = U.row();
        head.setPadding(U.dp(2), U.dp(6), 0, U.dp(10));
        LinearLayout left = U.col();
        left.addView(U.h("Online store", 19));
        left.addView(U.tv("Live prices and stock from Sample Store",
                12.5f, U.MUTED, 500));
        head.addView(left, U.wt(1));
        head.addView(U.ghost("Cart", "i-bag", new View.OnClickListener() {
            @Override public void onClick(View v) { openCart(); }
        }));
        col.addView(head);

        LinearLayout grid = U.col();
        grid.setTag("grid");
        col.addView(grid, U.lpw());
        // Registering the grid lets refresh() and drawGrids() redraw it together with any other
        // shop grid on screen.
        grids.add(grid);
        drawGrid(grid);

        // Every build of this block starts a product reload.
        refresh();
        return col;
    }

    public static void drawGrids() {
        // Redraws every registered grid from the same products and listState.
        for (LinearLayout g : grids) drawGrid(g);
    }

    public static void drawGrid(LinearLayout grid) {
        // The grid is rebuilt from scratch. With no products, the listState text stands in for it:
        // the loading text, a load error or the empty-shop message.
        grid.removeAllViews();
        if (products.length() == 0) {
            TextView t = U.tv(listState, 14, U.MUTED, 500);
            t.setPadding(U.dp(4), U.dp(8), U.dp(4), U.dp(8));
            grid.addView(t);
            return;
        }
        View[] views = new View[products.length()];
        for (int i = 0; i < products.length(); i++) {
            views[i] = card(products.optJSONObject(i));
        }
        grid.addView(U.grid(2, views, 10));
    }

    /** One product tile: photo, title, description, stock, price and the add button. */
    public static View card(final JSONObject p) {
        // Builds a tile from the product's own fields; the add button captures p, so a tap adds
        // using the stock seen when the tile was drawn.
        LinearLayout c = U.card();
        c.setPadding(0, 0, 0, U.dp(12));
        U.clip(c, 18);

        ImageView img = new ImageView(act);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackgroundColor(U.SURF2);
        c.addView(img, new LinearLayout.LayoutParams(-1, U.dp(116)));
        // Starts the image load. The tile shows the SURF2 background until the image arrives.
        image(p.optString("image"), img);

        LinearLayout pad = U.col();
        pad.setPadding(U.dp(12), U.dp(10), U.dp(12), 0);
        TextView title = U.tv(p.optString("title"), 13.5f, U.TEXT, 800);
        title.setMaxLines(2);
        pad.addView(title);
        if (p.optString("description").length() > 0) {
            TextView desc = U.tv(p.optString("description"), 11.5f,
                    U.MUTED, 500);
            desc.setMaxLines(2);
            pad.addView(desc);
        }
        // Sold out means a stock key that is present, not null and 0. A missing or null stock
        // shows no stock line at all.
        final boolean soldOut = p.has("stock") && !p.isNull("stock")
                && p.optInt("stock") == 0;
        if (!soldOut && p.has("stock") && !p.isNull("stock")) {
            pad.addView(U.tv(
                    p.optInt("stock") + " in stock", 11.5f, U.OK, 700));
        }
        pad.addView(U.tv(fmt(p.optLong("price")), 15, U.TEXT, 800));

        // A sold-out tile gets a ghost button with no click listener, dimmed to 0.6 alpha below.
        View add = soldOut
                ? U.ghost("Out of stock", null, null)
                : U.primary("Add", "i-bag", new View.OnClickListener() {
                    @Override public void onClick(View v) { add(p); }
                });
        add.setMinimumHeight(U.dp(40));
        add.setPadding(U.dp(10), U.dp(8), U.dp(10), U.dp(8));
        if (soldOut) add.setAlpha(0.6f);
        // The spoken label names both the action and the product for screen readers.
        add.setContentDescription((soldOut ? "Out of stock: " : "Add to cart: ")
                + p.optString("title"));
        LinearLayout.LayoutParams addp = U.lpw();
        addp.topMargin = U.dp(8);
        pad.addView(add, addp);
        c.addView(pad);
        return c;
    }

    // ---------- cart bar ----------

    static FrameLayout bar;
    /**
     * Text views built in attach and rewritten on every paint().
     */
    static TextView barCount, barTotal;
    /** Each scroller's own bottom padding, before room for the cart bar was added. */
    static final WeakHashMap<View, Integer> PADS = new WeakHashMap<>();

    /** Binds the store to a new activity and adds the floating cart bar to its stage. */
    public static void attach(MainActivity a) {
        // References to views from a previous activity are dropped here, so paint() and drawCart()
        // do not write into detached views.
        act = a;
        grids.clear();
        // With the page fields cleared, paint() skips drawCart() until openCart runs again in the
        // new activity.
        cartPage = null;
        checkoutPage = null;

        bar = new FrameLayout(a);
        LinearLayout inner = U.row();
        inner.setPadding(U.dp(16), U.dp(10),
                U.dp(10), U.dp(10));
        // In the dark theme the background mixes the brand colour with 25% black; otherwise it
        // uses a fixed dark colour.
        inner.setBackground(U.round(
                U.dark ? Theme.mix(U.BRAND, 0xFF000000, 0.25f) : U.c("#0f172a"), 18));
        inner.setElevation(U.dp(10));
        LinearLayout meta = U.col();
        barCount = U.tv("", 12, U.alpha(0xFFFFFFFF, 0.85f), 700);
        barTotal = U.tv("", 17, 0xFFFFFFFF, 800);
        meta.addView(barCount);
        meta.addView(barTotal);
        inner.addView(meta, U.wt(1));
        View open = U.btn("View cart", "i-bag", 0xFFFFFFFF, U.c("#0f172a"),
                new View.OnClickListener() { @Override public void onClick(View v) { openCart(); } });
        open.setMinimumHeight(U.dp(44));
        open.setPadding(U.dp(14), U.dp(8),
                U.dp(14), U.dp(8));
        inner.addView(open);
        // The whole bar responds to taps, not only the View cart button.
        U.tap(inner, new View.OnClickListener() { @Override public void onClick(View v) { openCart(); } });
        bar.addView(inner, new FrameLayout.LayoutParams(-1, -2));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        lp.setMargins(U.dp(12), 0, U.dp(12), U.dp(10));
        a.stage.addView(bar, lp);
        // The bar starts hidden; paint() shows it when the quote has items.
        bar.setVisibility(View.GONE);

        // Prices from known products first, so a stored cart shows a bar total before any network
        // reply.
        quote = localQuote();
        paint();
        // With a stored cart but no products loaded yet, refresh() loads them and ends in sync()
        // itself, so sync() is not called a second time here.
        if (products.length() == 0 && cart().length() > 0) {
            refresh();
            return;
        }
        sync();
    }

    /** Shows or hides the bar, keeps the AI button above it, and
     *  redraws the cart page if it is open. */
    public static void paint() {
        // Does nothing until attach has built the bar, so quote changes before then only take
        // effect on the next paint.
        if (act == null || bar == null) return;
        int count = quote.optInt("count");
        long total = quote.optLong("total");
        // The bar is hidden on the AI tab even with items in the cart. The AI tab's scroller is also
        // left unpadded below.
        boolean show = count > 0 && act.tab != MainActivity.TAB_AI;
        // Example: a count of 3 on the shop tab shows the bar with "3 items in cart" and the
        // quote's total.
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
        barCount.setText(items(count) + " in cart");
        barTotal.setText(fmt(total));
        // Keep the floating AI button clear of the cart bar.
        if (act.aiFab != null
                && act.aiFab.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp =
                    (FrameLayout.LayoutParams) act.aiFab.getLayoutParams();
            // The AI button sits 86 dp up while the bar shows and 14 dp up otherwise. Layout is
            // only requested when the margin actually changes.
            int wanted = U.dp(show ? 86 : 14);
            if (lp.bottomMargin != wanted) {
                lp.bottomMargin = wanted;
                act.aiFab.setLayoutParams(lp);
            }
        }
        // While the bar shows, pad every tab's scroller (except the AI tab's) so
        // the bar covers nothing; the original padding is remembered in PADS.
        for (int i = 0; i < act.tabs.length; i++) {
            View host = act.tabs[i];
            ScrollView sv = (i == MainActivity.TAB_AI || host == null)
                    ? null : MainActivity.findScroll(host);
            if (sv == null) continue;
            // PADS holds its keys weakly, so it does not keep a dropped scroller alive. A
            // scroller's bottom padding the first time it is seen is stored as its base.
            Integer base = PADS.get(sv);
            if (base == null) {
                base = sv.getPaddingBottom();
                PADS.put(sv, base);
            }
            // Example: with a base of 16 px, a visible bar gives 16 + dp(78), and a hidden bar
            // gives 16 again. Because the base is stored once, repeated paints never stack the
            // extra padding.
            int wanted = base + (show ? U.dp(78) : 0);
            if (sv.getPaddingBottom() != wanted) {
                // With clipToPadding off, content scrolls through the padded strip instead of
                // being cut off at its edge.
                sv.setClipToPadding(false);
                sv.setPadding(sv.getPaddingLeft(), sv.getPaddingTop(),
                        sv.getPaddingRight(), wanted);
            }
        }

        // The cart page is redrawn only while it is still in the view tree. A popped page keeps
        // its reference but has no parent.
        if (cartPage != null && cartPage.getParent() != null) drawCart();
    }

    public static void msg(String text, boolean warn) {
        // Writes to whichever note view was built last, by drawCart or openCheckout. Before either
        // exists it does nothing, and null or empty text hides the note.
        if (note == null) return;
        note.setText(text == null ? "" : text);
        note.setTextColor(warn ? U.RED : U.MUTED);
        note.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public static LinearLayout fill() {
        // This tagged column is used as the root of the cart, checkout and admin pages.
        LinearLayout col = U.col();
        col.setTag("fill");
        return col;
    }

    // ---------- cart page ----------

    static View cartPage, checkoutPage;
    static LinearLayout cartBody, cartFoot;

    public static void openCart() {
        // Builds a new cart page each time it is opened, replacing the cartBody and cartFoot that
        // drawCart fills.
        if (act == null) return;
        LinearLayout p = fill();

        cartBody = Screens.body();
        cartFoot = U.col();
        cartFoot.setBackgroundColor(U.SURF);
        cartFoot.setPadding(U.dp(16), U.dp(12),
                U.dp(16), U.dp(14));
        // The scroller takes all remaining height through weight 1. The footer keeps its natural
        // height below a divider at least 1 px tall.
        p.addView(act.scroll(cartBody), new LinearLayout.LayoutParams(-1, 0, 1));
        View line = new View(act);
        line.setBackgroundColor(U.LINE);
        p.addView(line, new LinearLayout.LayoutParams(-1,
                Math.max(1, U.dp(1))));
        p.addView(cartFoot, U.lpw());

        TextView orders = U.tv("My orders", 13, U.BRAND, 700);
        orders.setPadding(U.dp(10), U.dp(8),
                U.dp(6), U.dp(8));
        orders.setContentDescription("See the status of orders placed on this phone");
        orders.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openOrders(); }
        });
        // The orders link is passed as the page's header action.
        cartPage = act.page("Shopping cart", p, orders);
        act.push(cartPage);
        // The page is drawn from the current quote at once, then sync() refreshes it from the
        // server.
        drawCart();
        sync();
    }

    /**
     * Message line for the page on screen. drawCart and openCheckout each replace it with a new
     * view.
     */
    static TextView note;

    public static void drawCart() {
        // Before openCart has run there is no cart body to draw into.
        if (cartBody == null) return;
        cartBody.removeAllViews();
        cartFoot.removeAllViews();

        // A new note is built on each redraw, so a message shown earlier disappears when the cart
        // repaints.
        note = U.tv("", 13.5f, U.MUTED, 600);
        note.setPadding(0, U.dp(10), 0, 0);
        note.setVisibility(View.GONE);

        JSONArray items = quote.optJSONArray("items");
        // A missing items array counts as an empty cart.
        if (items == null || items.length() == 0) {
            TextView empty = U.tv(
                    "Your cart is empty. Add products from the Shop tab.",
                    15, U.MUTED, 500);
            empty.setPadding(0, U.dp(30), 0, 0);
            empty.setGravity(Gravity.CENTER);
            cartBody.addView(empty, U.lpw());
            cartFoot.addView(U.primary("Go to the Shop", "i-bag",
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            act.closeAllPages();
                            act.showTab(MainActivity.TAB_SHOP);
                        }
                    }), U.lpw());
            return;
        }

        for (int i = 0; i < items.length(); i++) {
            // Lines are drawn in the quote's order, which for a server quote may include stock
            // issues set by the server.
            cartBody.addView(line(items.optJSONObject(i)), U.lpw());
        }
        cartBody.addView(note, U.lpw());

        LinearLayout total = U.row();
        total.addView(U.tv("Item subtotal", 15, U.TEXT, 600),
                U.wt(1));
        total.addView(U.tv(fmt(quote.optLong("total")), 20, U.TEXT, 800));
        cartFoot.addView(total, U.lpw());

        // Any unavailable line blocks checkout. The hint turns red and the button is dimmed.
        boolean blocked = quote.optInt("unavailable") > 0;
        TextView hint = U.tv(blocked
                ? "Update or remove unavailable items before ordering."
                : "Next, choose pickup from the shop (no details needed) or home delivery / courier. No online payment is taken here.",
                12, blocked ? U.RED : U.MUTED, 500);
        hint.setPadding(0, U.dp(4), 0, U.dp(10));
        cartFoot.addView(hint, U.lpw());

        View go = U.primary("Checkout", "i-right", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // quote is read again at click time, because a sync may have changed it after this
                // footer was drawn.
                if (quote.optInt("unavailable") == 0) openCheckout();
            }
        });
        if (blocked) go.setAlpha(0.5f);
        cartFoot.addView(go, U.lpw());
    }

    public static View line(final JSONObject item) {
        LinearLayout row = U.row();
        // Top gravity keeps the thumbnail aligned with the title when the text column grows
        // taller.
        row.setGravity(Gravity.TOP);
        row.setPadding(0, U.dp(12), 0, U.dp(12));

        ImageView img = new ImageView(act);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setBackground(U.round(U.SURF2, 12));
        U.clip(img, 12);
        row.addView(img, U.m(
                U.lp(U.dp(64), U.dp(64)), 0, 0, 12, 0));
        image(item.optString("image"), img);

        LinearLayout mid = U.col();
        // Lines built by localQuote for unknown products carry no title, so the fallback label
        // shows. An empty title falls back the same way below.
        String title = item.optString("title", "Unavailable product");
        mid.addView(U.tv(title.length() != 0 ? title : "Unavailable product",
                15, U.TEXT, 700));
        String issue = item.optString("stockIssue");
        String warn = "";
        // stockIssue comes from the server's quote. "sold-out" and "limit" each set a warning;
        // otherwise the unavailable flag does. Example: "limit" with stock 2 gives "Only 2 in
        // stock. Reduce the quantity."
        if ("sold-out".equals(issue)) warn = "Out of stock. Remove it to continue.";
        else if ("limit".equals(issue)) warn = "Only " + item.optInt("stock")
                + " in stock. Reduce the quantity.";
        else if (item.optBoolean("unavailable")) warn = "No longer available. Remove it to continue.";
        mid.addView(U.tv(warn.length() > 0
                        ? warn : fmt(item.optLong("price")) + " each",
                12.5f, warn.length() > 0 ? U.RED : U.MUTED,
                warn.length() > 0 ? 700 : 500));

        // The quantity captured here is what the step buttons add to or subtract from. Each setQty
        // repaints the cart page, so the next tap sees the new value.
        final int qty = item.optInt("qty");
        LinearLayout controls = U.row();
        controls.setPadding(0, U.dp(8), 0, 0);
        // Quantity controls show for available lines and for over-limit lines, so the user can
        // step down. Sold-out and unknown lines only get Remove.
        boolean shows = !item.optBoolean("unavailable") || "limit".equals(issue);
        final String id = item.optString("id");
        if (shows) {
            LinearLayout pill = U.row();
            pill.setBackground(U.round(U.SURF2, 12, U.LINE));
            // Minus is disabled at 1; going down to zero is done through Remove.
            pill.addView(stepBtn("−", "Decrease quantity", qty > 1,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) { setQty(id, qty - 1); }
                    }));
            TextView n = U.tv(String.valueOf(qty), 15, U.TEXT, 800);
            n.setGravity(Gravity.CENTER);
            pill.addView(n, U.lp(U.dp(34), -2));
            // Plus is enabled below limit(item): the line's stock when the quote gives one, capped
            // at 99, otherwise 99.
            pill.addView(stepBtn("+", "Increase quantity", qty < limit(item),
                    new View.OnClickListener() {
                        @Override public void onClick(View v) { setQty(id, qty + 1); }
                    }));
            controls.addView(pill);

            if (!item.optBoolean("unavailable")) {
                // The line total is the unit price in paise times qty, formatted as rupees.
                TextView ln = U.tv(fmt(item.optLong("price") * qty),
                        14.5f, U.TEXT, 800);
                ln.setPadding(U.dp(10), 0, 0, 0);
                controls.addView(ln);
            }
        }
        // The weighted spacer pushes Remove to the right edge.
        controls.addView(new View(act), U.wt(1));
        TextView remove = U.tv("Remove", 14, U.BRAND, 700);
        remove.setPadding(U.dp(8), U.dp(8),
                U.dp(4), U.dp(8));
        remove.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { setQty(id, 0); }
        });
        controls.addView(remove);
        mid.addView(controls, U.lpw());

        row.addView(mid, U.wt(1));
        LinearLayout whole = U.col();
        whole.addView(row, U.lpw());
        View sep = new View(act);
        sep.setBackgroundColor(U.LINE);
        whole.addView(sep, new LinearLayout.LayoutParams(-1,
                Math.max(1, U.dp(1))));
        return whole;
    }

    public static TextView stepBtn(String label, String desc, boolean on,
                                   View.OnClickListener go) {
        // A disabled step button is drawn in FAINT and gets no click listener.
        TextView b = U.tv(label, 18, on ? U.TEXT : U.FAINT, 700);
        b.setGravity(Gravity.CENTER);
        b.setLayoutParams(U.lp(U.dp(40), U.dp(40)));
        b.setContentDescription(desc);
        b.setEnabled(on);
        if (on) b.setOnClickListener(go);
        return b;
    }

    // ---------- checkout page ----------

    /** Chosen fulfilment: "pickup", "delivery" or "courier". Pickup needs
     *  no customer details. */
    static String how = "pickup";

    public static void openCheckout() {
        // Builds a new checkout page each time it opens, with its own fields and a new note view.
        LinearLayout p = fill();
        LinearLayout body = Screens.body();
        LinearLayout foot = U.col();
        foot.setBackgroundColor(U.SURF);
        foot.setPadding(U.dp(16), U.dp(12),
                U.dp(16), U.dp(14));
        p.addView(act.scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        View line = new View(act);
        line.setBackgroundColor(U.LINE);
        p.addView(line, new LinearLayout.LayoutParams(-1,
                Math.max(1, U.dp(1))));
        p.addView(foot, U.lpw());

        // Order summary.
        TextView totals = U.tv(items(quote.optInt("count"))
                + " · Item subtotal " + fmt(quote.optLong("total")),
                15, U.TEXT, 800);
        // The summary uses the quote that was current when the page opened; it is not redrawn on
        // later syncs.
        totals.setBackground(U.round(U.SURF, 14, U.LINE));
        totals.setPadding(U.dp(14), U.dp(12),
                U.dp(14), U.dp(12));
        Screens.add(body, totals, 8);

        // Fulfilment choice.
        TextView pickH = U.tv("How do you want to get your order?",
                16, U.TEXT, 800);
        pickH.setPadding(0, U.dp(18), 0, U.dp(8));
        body.addView(pickH);

        // Built before the mode cards, so the paint routine can show or hide it by mode.
        final LinearLayout delivFields = U.col();
        // Each row holds the key sent as fulfilment, the card's title and the description shown
        // under it.
        final String[][] modes = {
                {"pickup", "Pickup from shop", "Collect at Sample Market, Ahmedabad. No details needed."},
                {"delivery", "Home delivery", "Delivered to your door in Ahmedabad."},
                {"courier", "Courier", "Sent by courier anywhere in India."}
        };
        final LinearLayout[] cards = new LinearLayout[3];
        // This one-slot holder lets the card listeners built in the loop call the paint routine,
        // which is assigned only after the place button exists.
        final Runnable[] paint = new Runnable[1];
        for (int i = 0; i < 3; i++) {
            final String key = modes[i][0];
            LinearLayout c = U.row();
            c.setPadding(U.dp(14), U.dp(12),
                    U.dp(14), U.dp(12));
            c.setGravity(Gravity.CENTER_VERTICAL);
            View dot = new View(act);
            c.addView(dot, U.m(
                    U.lp(U.dp(20), U.dp(20)), 0, 0, 12, 0));
            LinearLayout words = U.col();
            words.addView(U.tv(modes[i][1], 15, U.TEXT, 700));
            words.addView(U.tv(modes[i][2], 12.5f, U.MUTED, 500));
            c.addView(words, U.wt(1));
            c.setContentDescription(modes[i][1] + ". " + modes[i][2]);
            c.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stores the choice in the static how, then repaints the cards, the details
                    // block and the button text.
                    how = key; paint[0].run();
                }
            });
            cards[i] = c;
            Screens.add(body, c, i == 0 ? 0 : 8);
        }

        // Customer details — only shown for delivery / courier.
        TextView detH = U.tv("Delivery details", 16, U.TEXT, 800);
        detH.setPadding(0, U.dp(18), 0, U.dp(2));
        delivFields.addView(detH);
        // field() applies each maximum length as an input filter.
        final EditText name = field(delivFields, "Full name", "Your name",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80);
        final EditText mobile = field(delivFields, "Mobile number", "10-digit mobile",
                InputType.TYPE_CLASS_PHONE, 14);
        final EditText address = field(delivFields, "Address",
                "House / flat, building, street, area",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 300);
        address.setMinLines(3);
        address.setGravity(Gravity.TOP | Gravity.START);
        final EditText landmark = field(delivFields, "Landmark (optional)", "Near…",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 120);
        final EditText city = field(delivFields, "City", "City",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 60);
        // The default city is overwritten below by a saved non-empty one.
        city.setText("Ahmedabad");
        final EditText pin = field(delivFields, "PIN code", "380050",
                InputType.TYPE_CLASS_NUMBER, 6);
        final CheckBox remember = new CheckBox(act);
        remember.setText("Remember these details on this phone");
        remember.setTextColor(U.TEXT);
        remember.setTypeface(U.F5);
        remember.setButtonTintList(ColorStateList.valueOf(U.BRAND));
        Screens.add(delivFields, remember, 10);
        // Restore previously saved delivery details from this device.
        try {
            // Saved details fill the fields and tick Remember. For pickup they stay filled but
            // hidden.
            String saved = D.P.getString("shop_delivery", null);
            if (saved != null) {
                JSONObject d = new JSONObject(saved);
                name.setText(d.optString("name"));
                mobile.setText(d.optString("phone"));
                address.setText(d.optString("address"));
                landmark.setText(d.optString("landmark"));
                // An empty saved city leaves the default in place.
                if (d.optString("city").length() > 0) city.setText(d.optString("city"));
                pin.setText(d.optString("pincode"));
                remember.setChecked(true);
            }
        } catch (Exception ignored) { }
        body.addView(delivFields, U.lpw());

        final EditText extra = field(body, "Note for the shop (optional)",
                "Colour, model, best time to call…",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 300);
        extra.setMinLines(2);
        extra.setGravity(Gravity.TOP | Gravity.START);

        // Replaces the shared note, so msg() writes here until the cart page redraws.
        note = U.tv("", 13.5f, U.MUTED, 600);
        note.setPadding(0, U.dp(12), 0, 0);
        note.setVisibility(View.GONE);
        body.addView(note, U.lpw());

        LinearLayout bar = U.row();
        bar.addView(U.ghost("Back", null, new View.OnClickListener() {
            @Override public void onClick(View v) { act.goBack(); }
        }), U.m(U.lp(-2, -2), 0, 0, 10, 0));
        // The button's last child is the label that the paint routine rewrites for the chosen
        // mode.
        final LinearLayout place = U.primary("Place pickup order", null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                place(name, mobile, address, landmark, city, pin, remember, extra);
            }
        });
        bar.addView(place, U.wt(1));
        foot.addView(bar, U.lpw());

        paint[0] = new Runnable() {
            @Override public void run() {
                for (int i = 0; i < 3; i++) {
                    boolean sel = modes[i][0].equals(how);
                    cards[i].setBackground(U.ripple(
                            U.round(sel ? U.alpha(U.BRAND, U.dark ? 0.16f : 0.08f)
                                    : U.SURF, 16, sel ? U.BRAND : U.LINE), 16));
                    Radio.dot(cards[i].getChildAt(0), sel);
                }
                // Customer fields are hidden for pickup and shown for delivery or courier.
                delivFields.setVisibility("pickup".equals(how)
                        ? View.GONE : View.VISIBLE);
                ((TextView) place.getChildAt(place.getChildCount() - 1)).setText(
                        "pickup".equals(how) ? "Place pickup order" : "Place delivery order");
                // Any validation message is cleared when the mode changes.
                msg("", false);
            }
        };
        // Every checkout opens on pickup, whatever was chosen last time.
        how = "pickup";
        paint[0].run();

        checkoutPage = act.page("Pickup or delivery", p, null);
        act.push(checkoutPage);
    }

    /**
     * Adds a label and an input to parent. The length filter stops typing or pasting at max
     * characters.
     */
    public static EditText field(LinearLayout parent, String label, String hint,
                                 int type, int max) {
        TextView t = U.tv(label, 13.5f, U.TEXT, 700);
        t.setPadding(U.dp(2), U.dp(12), 0, U.dp(6));
        parent.addView(t);
        EditText e = Screens.input(act, hint, type);
        e.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(max) });
        parent.addView(e, U.lpw());
        return e;
    }

    /**
     * Returns the field's text with leading and trailing whitespace removed.
     */
    public static String v(EditText e) { return e.getText().toString().trim(); }

    public static void place(EditText name, EditText mobile, EditText address,
                             EditText landmark, EditText city, EditText pin,
                             CheckBox remember, EditText extra) {
        // Returns without any message while an order is still being sent.
        if (busy) return; // an order is already being sent
        JSONObject cust = new JSONObject();
        try {
            // Pickup skips validation and the remember step, and sends an empty customer object.
            if (!"pickup".equals(how)) {
                // Delivery and courier need a contactable customer.
                String phone = v(mobile).replaceAll("[\\s-]", "");
                // Only the first failing check is recorded; the checks run in the order the fields
                // appear on screen.
                String problem = null;
                View focus = null;
                if (v(name).length() == 0) {
                    problem = "Enter the name for delivery."; focus = name;
                } else if (!phone.matches("(\\+?91|0)?[6-9]\\d{9}")) {
                    problem = "Enter a valid 10-digit mobile number."; focus = mobile;
                } else if (v(address).length() < 8) {
                    problem = "Enter the full address: house or flat, street and area.";
                    focus = address;
                } else if (v(city).length() == 0) {
                    problem = "Enter the city."; focus = city;
                } else if (!v(pin).matches("[1-9]\\d{5}")) {
                    // The PIN must be six digits without a leading zero: 380050 passes and 080050
                    // fails.
                    problem = "Enter a valid 6-digit PIN code."; focus = pin;
                }
                if (problem != null) {
                    // The problem is shown in the note, focused and toasted, and nothing is sent.
                    msg(problem, true); focus.requestFocus(); act.toast(problem); return;
                }

                // The phone is sent as typed and trimmed, not in the stripped form that was
                // checked.
                cust.put("name", v(name)).put("phone", v(mobile))
                        .put("address", v(address)).put("landmark", v(landmark))
                        .put("city", v(city)).put("pincode", v(pin));

                // Remember (or forget) the details on this phone.
                if (remember.isChecked()) {
                    // Details are saved before sending, so they are remembered even if the order
                    // then fails.
                    D.P.edit().putString("shop_delivery", cust.toString()).apply();
                } else {
                    D.P.edit().remove("shop_delivery").apply();
                }
            }
        } catch (Exception e) {
            busy = false;
            msg("Could not place the order. Please try again.", true); return;
        }

        // busy is set only after validation, so a failed check never locks the button.
        busy = true;
        msg("Placing your order…", false);
        try {
            // The order carries the stored cart re-read through cart(), together with the total
            // from the quote the user was shown.
            api("order",
                    new JSONObject().put("items", cart())
                            .put("total", quote.optLong("total"))
                            .put("fulfilment", how)
                            .put("customer", cust)
                            .put("note", v(extra))
                            .put("source", "android"),
                    new Done() {
                @Override public void ok(JSONObject data) {
                    busy = false;
                    // Clearing the stored cart and zeroing the quote hides the bar before the
                    // receipt opens.
                    save(new JSONArray());
                    quote = emptyQuote();
                    paint();
                    // Keeps the order's code and token for the My orders page. An order without a
                    // valid token is skipped there.
                    keepOrder(data.optJSONObject("order"));
                    act.closeAllPages();
                    done(data);
                }
                @Override public void fail(String e, JSONObject data) {
                    busy = false;
                    // The server sent back a corrected cart: show it and
                    // return to the cart page with the reason.
                    if (data != null && data.optJSONObject("cart") != null) {
                        quote = data.optJSONObject("cart");
                        paint();
                        act.goBack();
                        msg(e, true);
                        act.toast(e);
                        return;
                    }
                    // Other failures keep checkout open and show the reason there.
                    msg(e, true);
                    act.toast(e);
                }
            });
        } catch (Exception e) {
            busy = false;
            msg("Could not place the order. Please try again.", true);
        }
    }

    public static void done(JSONObject receipt) {
        JSONObject order = receipt.optJSONObject("order");
        // A receipt without an order still renders, with a blank code and no item lines.
        if (order == null) order = new JSONObject();
        LinearLayout col = Screens.body();
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView tick = U.tv("✓", 34, 0xFFFFFFFF, 800);
        tick.setGravity(Gravity.CENTER);
        tick.setBackground(U.round(U.OK, 999));
        LinearLayout.LayoutParams tickp = U.lp(
                U.dp(72), U.dp(72));
        tickp.gravity = Gravity.CENTER_HORIZONTAL;
        tickp.topMargin = U.dp(18);
        col.addView(tick, tickp);

        TextView code = U.h("Order " + order.optString("code") + " received", 21);
        code.setGravity(Gravity.CENTER);
        code.setPadding(0, U.dp(14), 0, U.dp(6));
        col.addView(code, U.lpw());
        String ful = order.optString("fulfilment");
        // Pickup gets the collection message. Courier and delivery are told the charge and time
        // will be confirmed.
        TextView said = U.tv("pickup".equals(ful)
                ? "We will keep it ready at the shop. Show this order number when you collect it."
                : "We will contact you to confirm the "
                        + ("courier".equals(ful) ? "courier" : "delivery") + " charge and time.",
                14, U.MUTED, 500);
        said.setGravity(Gravity.CENTER);
        col.addView(said, U.lpw());

        LinearLayout recap = U.card();
        JSONArray items = order.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                // Each line shows qty × title and the line total, computed as price × qty.
                recap.addView(U.tv(it.optInt("qty") + " × " + it.optString("title")
                        + " — " + fmt(it.optLong("price") * it.optInt("qty")),
                        14, U.TEXT, 500));
            }
        }
        Screens.add(col, recap, 16);
        TextView sum = U.tv(order.optString("label") + " · Item subtotal "
                + fmt(order.optLong("total")), 15, U.TEXT, 800);
        sum.setGravity(Gravity.CENTER);
        Screens.add(col, sum, 12);

        // WhatsApp link for the order, as sent by the server.
        final String url = receipt.optString("url");
        // The server's link is checked by openWa before use, with a generic chat as the fallback.
        Screens.add(col, U.waBtn("Send order on WhatsApp",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { openWa(url); }
                }), 16);
        Screens.add(col, U.ghost("My orders", null, new View.OnClickListener() {
            @Override public void onClick(View v) { openOrders(); }
        }), 10);
        Screens.add(col, U.ghost("Continue shopping", null, new View.OnClickListener() {
            @Override public void onClick(View v) {
                act.closeAllPages();
                act.showTab(MainActivity.TAB_SHOP);
            }
        }), 10);
        act.push(act.page("Order placed", col, null));
    }

    public static void openWa(String url) {
        if (url == null || !url.startsWith("https://wa.me/")) {
            act.wa("Hello Sample Store, I placed an order in the app."); return;
        }
        Uri wa = Uri.parse(url);
        // Tries WhatsApp, then WhatsApp Business. A missing app throws on startActivity and moves
        // on, and if neither opens, the link goes to act.open.
        for (String pkg : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, wa);
                i.setPackage(pkg);
                act.startActivity(i);
                return;
            } catch (Exception e) { /* next */ }
        }
        act.open(url);
    }

    // ---------- local order history ----------

    /** Orders placed on this phone: {code, token, created, total, label}.
     *  The token is sent only to the status endpoint, never displayed. */
    public static JSONArray myOrders() {
        // Filtered like cart(). Only entries whose code is SI- plus six uppercase letters or
        // digits, and whose token is 32 hex characters, are kept, up to 20.
        JSONArray out = new JSONArray();
        try {
            JSONArray raw = new JSONArray(D.P.getString("shop_my_orders", "[]"));
            for (int i = 0; i < raw.length() && out.length() < 20; i++) {
                JSONObject o = raw.optJSONObject(i);
                if (o != null && o.optString("code").matches("SI-[A-Z0-9]{6}")
                        && o.optString("token").matches("[a-f0-9]{32}")) out.put(o);
            }
        } catch (Exception ignored) { }
        return out;
    }

    public static void keepOrder(JSONObject order) {
        // An order without a well-formed token is not stored, so it never appears under My orders.
        if (order == null || !order.optString("token").matches("[a-f0-9]{32}")) return;
        try {
            JSONArray prev = myOrders(), next = new JSONArray();
            // The new order goes first. created falls back to the current time in seconds when the
            // server sends none.
            next.put(new JSONObject()
                    .put("code", order.optString("code"))
                    .put("token", order.optString("token"))
                    .put("created", order.optLong("created",
                            System.currentTimeMillis() / 1000))
                    .put("total", order.optLong("total"))
                    .put("label", order.optString("label")));
            // Older entries follow, skipping any with the same code, so storing an order again
            // moves it to the top. Example: with 20 stored orders, the new one plus the first 19
            // are kept and the oldest is dropped.
            for (int i = 0; i < prev.length() && next.length() < 20; i++) {
                if (!prev.optJSONObject(i).optString("code")
                        .equals(order.optString("code"))) next.put(prev.optJSONObject(i));
            }
            D.P.edit().putString("shop_my_orders", next.toString()).apply();
        } catch (Exception ignored) { }
    }

    public static String when(long unix) {
        // Takes Unix seconds and formats them in India time with English month names. Example: 0
        // gives "1 Jan, 5:30 AM".
        SimpleDateFormat f = new SimpleDateFormat("d MMM, h:mm a", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date(unix * 1000));
    }

    public static void openOrders() {
        if (act == null) return;
        LinearLayout p = Screens.body();
        final JSONArray mine = myOrders();
        // The page is pushed before the request starts, so the loading text shows while it runs.
        act.push(act.page("My orders", p, null));
        if (mine.length() == 0) {
            TextView e = U.tv(
                    "Orders you place on this phone will appear here.",
                    15, U.MUTED, 500);
            e.setGravity(Gravity.CENTER);
            e.setPadding(0, U.dp(30), 0, 0);
            p.addView(e, U.lpw());
            return;
        }

        final TextView st = U.tv("Loading the latest status…", 14, U.MUTED, 600);
        p.addView(st, U.lpw());
        try {
            JSONArray tokens = new JSONArray();
            // Only each order's code and token are sent.
            for (int i = 0; i < mine.length(); i++) tokens.put(new JSONObject()
                    .put("code", mine.optJSONObject(i).optString("code"))
                    .put("token", mine.optJSONObject(i).optString("token")));
            api("order-status", new JSONObject().put("orders", tokens), new Done() {
                @Override public void ok(JSONObject data) {
                    st.setText("Status is updated by the shop. For changes, WhatsApp +91 90000 00000 with your order number.");
                    JSONArray got = data.optJSONArray("orders");
                    if (got == null) got = new JSONArray();
                    // Rows follow the stored order, newest first, and are matched to the reply by
                    // code. An order with no match becomes an empty object whose status defaults
                    // to "gone".
                    for (int i = 0; i < mine.length(); i++) {
                        JSONObject mineOrder = mine.optJSONObject(i);
                        JSONObject g = null;
                        // If the reply lists the same code twice, the last entry wins.
                        for (int j = 0; j < got.length(); j++) {
                            if (got.optJSONObject(j).optString("code")
                                    .equals(mineOrder.optString("code"))) g = got.optJSONObject(j);
                        }
                        if (g == null) g = new JSONObject();
                        String status = g.optString("status", "gone");
                        // Completed is green; cancelled and gone are faint; new is amber; any
                        // other status is blue.
                        int colour = "completed".equals(status) ? U.OK
                                : ("cancelled".equals(status) || "gone".equals(status))
                                        ? U.FAINT
                                        : "new".equals(status) ? U.c("#f59e0b") : U.BLUE;
                        LinearLayout row = U.card();
                        LinearLayout head = U.row();
                        head.setGravity(Gravity.CENTER_VERTICAL);
                        head.addView(U.tv(mineOrder.optString("code"),
                                15.5f, U.TEXT, 800), U.wt(1));
                        head.addView(U.tv(g.optString("text", "Not found"),
                                12, colour, 800));
                        row.addView(head, U.lpw());
                        // Server values win, and each one falls back to the stored copy, so a
                        // missing order still shows its saved date, label and total.
                        row.addView(U.tv(when(g.optLong("created",
                                        mineOrder.optLong("created")))
                                + " · " + g.optString("label", mineOrder.optString("label"))
                                + " · " + fmt(g.has("total") ? g.optLong("total")
                                        : mineOrder.optLong("total")),
                                12.5f, U.MUTED, 500));
                        JSONArray items = g.optJSONArray("items");
                        if (items != null && items.length() > 0) {
                            StringBuilder list = new StringBuilder();
                            for (int j = 0; j < items.length(); j++) {
                                if (j > 0) list.append(", ");
                                list.append(items.optJSONObject(j).optInt("qty"))
                                        .append(" × ")
                                        .append(items.optJSONObject(j).optString("title"));
                            }
                            row.addView(U.tv(list.toString(), 12.5f,
                                    U.MUTED, 500));
                        }
                        // The stripe repeats the status colour along the left edge of the card.
                        View stripe = new View(act);
                        stripe.setBackgroundColor(colour);
                        LinearLayout wrap = U.row();
                        wrap.addView(stripe, U.lp(U.dp(4), -1));
                        wrap.addView(row, U.wt(1));
                        Screens.add(p, wrap, 10);
                    }
                }
                @Override public void fail(String e, JSONObject data) {
                    // On failure only the status line changes, to the error in red, and no order
                    // rows are drawn.
                    st.setText(e); st.setTextColor(U.RED);
                }
            });
        } catch (Exception ignored) {
            // Reached only if building the request body throws.
            st.setText("Could not load your orders.");
        }
    }

    // ---------- admin panel (the website's /admin, in-app) ----------

    static ValueCallback<Uri[]> fileCb;
    /**
     * The same request code is used for photo picks and backup picks.
     */
    static final int PICK_PHOTO = 57;

    /** Activity-result bridge for the file picker. True = ours. */
    public static boolean onResult(int request, int result, Intent data) {
        // Any other request code returns false so the caller can route it elsewhere.
        if (request != PICK_PHOTO) return false;
        Uri[] uris = null;
        if (result == Activity.RESULT_OK && data != null) {
            // Several selections arrive as ClipData and a single one through getData(). A cancel
            // or empty result leaves uris null, which tells the WebView nothing was chosen.
            if (data.getClipData() != null) {
                uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = data.getClipData().getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                uris = new Uri[]{ data.getData() };
            }
        }
        // The callback is answered once, then cleared, so a later result is not delivered to a
        // chooser that has already finished.
        if (fileCb != null) fileCb.onReceiveValue(uris);
        fileCb = null;
        return true;
    }

    /** True only for the site's own hosts over HTTPS. */
    public static boolean ours(Uri u) {
        // Hosts must match exactly and the scheme must be https. Plain http, any other subdomain
        // and a null Uri all give false.
        String h = u == null ? null : u.getHost();
        return u != null && "https".equals(u.getScheme())
                && ("shop.example".equals(h)
                    || "www.shop.example".equals(h));
    }

    /** Opens the website's /admin in a page with a Reload action. */
    @SuppressLint("SetJavaScriptEnabled")
    public static void openAdmin() {
        if (act == null) return;
        // The page is asked to match the app's current light or dark theme.
        LinearLayout root = adminWeb(SITE + "/admin?theme=" + (U.dark ? "dark" : "light"));
        // adminWeb places the progress bar at child 0 and the WebView at child 1.
        final WebView w = (WebView) root.getChildAt(1);
        TextView reload = U.tv("Reload", 13, U.BRAND, 700);
        reload.setPadding(U.dp(10), U.dp(8), U.dp(6), U.dp(8));
        reload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { w.reload(); }
        });
        act.push(act.page("Admin Panel (staff only)", root, reload));
    }

    /** A WebView for the admin pages with a progress bar. Navigation is
     *  kept to the site's admin paths; phone, WhatsApp, mail and Google
     *  links go to other apps; file choosers open the system picker; the
     *  camera is granted only to the site's own origin. */
    @SuppressLint("SetJavaScriptEnabled")
    public static LinearLayout adminWeb(String url) {
        // Builds a new WebView each call, with its own progress bar, clients and bridge, and
        // starts loading url before returning.
        LinearLayout root = fill();
        final WebView w = new WebView(act);
        final ProgressBar bar = new ProgressBar(act, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgressTintList(ColorStateList.valueOf(U.BRAND));
        root.addView(bar, new LinearLayout.LayoutParams(-1, U.dp(3)));
        root.addView(w, new LinearLayout.LayoutParams(-1, 0, 1));

        w.setBackgroundColor(U.BG);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);               // no file:// access
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Any http resource on an https page is blocked.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Together with the next setting, pages cannot open popups or second windows.
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // The app tag and version are appended to the normal WebView user agent.
        s.setUserAgentString(s.getUserAgentString() + " ValbeRenApp/android " + D.VERSION);
        CookieManager.getInstance().setAcceptCookie(true);
        // PDF, file and print bridge; every call checks that the page is the admin.
        w.addJavascriptInterface(new PrintBridge(w), "ShreeAndroid");

        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // A null path is treated as "/", which is not an admin path.
                String p = u.getPath() == null ? "/" : u.getPath();
                // Only the site's admin pages load here; other site pages
                // send the user back to the shop tab.
                if (ours(u) && (p.startsWith("/admin") || p.startsWith("/api/shop/admin"))) return false;
                // Any other page on the site closes the open pages and switches to the shop tab,
                // instead of loading in the admin view.
                if (ours(u)) {
                    act.closeAllPages();
                    act.showTab(MainActivity.TAB_SHOP);
                    return true;
                }
                // tel: links open the dialer with the number filled in; no call is placed.
                if ("tel".equals(u.getScheme())) {
                    try { act.startActivity(new Intent(Intent.ACTION_DIAL, u)); }
                    catch (Exception ignored) { }
                    return true;
                }
                // Any link on the wa.me host goes to openWa, which falls back to a generic chat
                // unless the link is https.
                if ("wa.me".equals(u.getHost())) { openWa(u.toString()); return true; }
                if ("mailto".equals(u.getScheme())) {
                    try { act.startActivity(new Intent(Intent.ACTION_SENDTO, u)); }
                    catch (Exception e) { act.toast("No email app found"); }
                    return true;
                }
                // Gmail web links are handed to whichever browsable app claims them, and failures
                // are ignored.
                if ("https".equals(u.getScheme()) && "mail.google.com".equals(u.getHost())) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, u)
                                .addCategory(Intent.CATEGORY_BROWSABLE);
                        act.startActivity(i);
                    } catch (Exception ignored) { }
                    return true;
                }
                // Google sign-in opens in the browser, in a new task.
                if ("https".equals(u.getScheme()) && "accounts.google.com".equals(u.getHost())) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, u)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(i);
                    } catch (Exception e) {
                        act.toast("Install or enable Chrome to connect Google Drive");
                    }
                    return true;
                }
                // Anything else is refused.
                act.toast("This link is not part of the Admin Panel");
                return true;
            }
            // The progress bar is hidden once the page has finished loading.
            @Override public void onPageFinished(WebView v, String url) { bar.setVisibility(View.GONE); }
        });
        w.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                // The bar shows while progress is below 100 and hides at 100.
                bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
                bar.setProgress(p);
            }
            // Only the site's own origin may use the camera; every
            // other request is denied.
            @Override public void onPermissionRequest(final PermissionRequest req) {
                // Handled on the UI thread, because the grant and the permission request both work
                // through the activity.
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        boolean camera = false;
                        for (String r : req.getResources()) {
                            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) camera = true;
                        }
                        // Requests without video capture, or from any other origin, are denied in
                        // full. A request that also asks for other resources is granted only the
                        // camera.
                        if (!camera || !ours(req.getOrigin())) { req.deny(); return; }
                        final String[] grant = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
                        // If the app already holds the camera permission the page is granted at
                        // once. Otherwise Cctv.need gets a Runnable that grants the page's
                        // request.
                        if (act.checkSelfPermission(Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) {
                            req.grant(grant);
                        } else Cctv.need(act, Manifest.permission.CAMERA, Cctv.RQ_CAM, new Runnable() {
                            @Override public void run() {
                                try { req.grant(grant); } catch (Exception never) { }
                            }
                        });
                    }
                });
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams p) {
                // A chooser that is still pending gets null, so it does not wait forever once the
                // new one replaces it.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    // A chooser that accepts JSON or gzip is a backup
                    // restore; anything else is a product photo.
                    boolean backup = false;
                    String[] accepted = p == null ? null : p.getAcceptTypes();
                    if (accepted != null) for (String type : accepted) {
                        if (type != null && (type.contains("json") || type.contains("gz"))) backup = true;
                    }
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE);
                    if (backup) {
                        pick.setType("*/*")
                                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                        "application/json", "application/gzip",
                                        "application/x-gzip", "application/octet-stream",
                                        "text/plain"});
                        act.startActivityForResult(Intent.createChooser(pick,
                                "Choose a backup file"), PICK_PHOTO);
                    } else {
                        pick.setType("image/*")
                                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                                        "image/jpeg", "image/png", "image/webp"});
                        act.startActivityForResult(Intent.createChooser(
                                pick, "Choose a product photo"), PICK_PHOTO);
                    }
                } catch (Exception e) {
                    // If no picker can start, the callback is answered with null at once and
                    // cleared.
                    fileCb = null; cb.onReceiveValue(null);
                    act.toast("No photo picker found");
                }
                // Returning true tells the WebView this callback will be answered, here or in
                // onResult.
                return true;
            }
        });
        // Tear the WebView down when it leaves the window.
        w.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            // The WebView is stopped and destroyed once it leaves the window, so a closed admin
            // page does not keep running.
            @Override public void onViewDetachedFromWindow(View v) {
                try { w.stopLoading(); w.destroy(); } catch (Exception ignored) { }
            }
        });
        w.loadUrl(url);
        return root;
    }

    /**
     * JavaScript bridge for the admin page: save, share, e-mail and print
     * documents it has generated. Each call first checks that the WebView
     * is showing the site's /admin.
     */
    public static final class PrintBridge {
        /**
         * The WebView whose current URL each bridge call checks before acting.
         */
        final WebView w;
        public PrintBridge(WebView view) { w = view; }

        /** Checks that the page is the admin and the data is a PDF, then
         *  writes it to the "made" cache folder, deleting files there
         *  older than a day. */
        public File pdfFile(String data, String filename) throws Exception {
            // Called from the posted Runnables, so getUrl() runs on the WebView's thread. A page
            // outside /admin raises SecurityException, which callers ignore quietly.
            Uri here = Uri.parse(w.getUrl() == null ? "" : w.getUrl());
            if (!ours(here) || here.getPath() == null || !here.getPath().startsWith("/admin")) {
                throw new SecurityException("not admin");
            }
            // 41943040 characters is 40 MiB of Base64 text, about 30 MiB once decoded.
            if (data == null || data.length() > 41943040) throw new Exception("size");
            byte[] pdf = Base64.decode(data, Base64.DEFAULT);
            // The decoded bytes must begin with the %PDF signature.
            if (pdf.length < 5 || pdf[0] != '%' || pdf[1] != 'P' || pdf[2] != 'D' || pdf[3] != 'F') {
                throw new Exception("not pdf");
            }
            String stem = filename == null ? "" : filename;
            // Example: "../Bill 12/5.pdf" loses ".pdf", has its slashes turned into hyphens to
            // give "..-Bill 12-5", then loses the leading "..-" to end as "Bill 12-5".
            stem = stem.replaceAll("\\.pdf$", "").replaceAll("[^A-Za-z0-9 _.-]", "-")
                    .replaceAll("^[.-]+", "").trim();
            if (stem.isEmpty()) stem = "Sample-Store-bill";
            // The stem is cut to 80 characters; a name that is empty after cleaning uses the
            // default stem above.
            if (stem.length() > 80) stem = stem.substring(0, 80);
            File dir = new File(act.getCacheDir(), "made");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("cache");
            // Best-effort collection of anything older than a day.
            File[] old = dir.listFiles();
            if (old != null) for (File o : old) {
                // 86,400,000 ms is 24 hours. Failed deletes are ignored.
                if (System.currentTimeMillis() - o.lastModified() > 86_400_000L) o.delete();
            }
            // A file with the same name is overwritten.
            File out = new File(dir, stem + ".pdf");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(pdf);
            }
            return out;
        }

        /** Hands the PDF to an e-mail app as an attachment, with optional
         *  recipients, subject and text. */
        @JavascriptInterface
        public void mailPdf(String data, String filename, String to, String subject, String text) {
            // JavaScript interface calls arrive on a background thread, so the work is posted to
            // the WebView's thread, where getUrl() may be called.
            w.post(new Runnable() { @Override public void run() {
                try {
                    File pdf = pdfFile(data, filename);
                    Uri uri = FileShare.uri(pdf);
                    Intent mail = new Intent(Intent.ACTION_SEND);
                    mail.setType("application/pdf");
                    // Only letters, digits and @._+,- survive, and commas separate several
                    // recipients.
                    String addr = to == null ? "" : to.replaceAll("[^A-Za-z0-9@._+,-]", "");
                    if (!addr.isEmpty()) mail.putExtra(Intent.EXTRA_EMAIL, addr.split(","));
                    // An empty or missing subject falls back to the file name.
                    mail.putExtra(Intent.EXTRA_SUBJECT, subject == null || subject.isEmpty() ? pdf.getName() : subject);
                    if (text != null && !text.isEmpty()) mail.putExtra(Intent.EXTRA_TEXT, text);
                    mail.putExtra(Intent.EXTRA_STREAM, uri);
                    // ClipData makes the read grant cover the attached URI for the receiving app.
                    mail.setClipData(ClipData.newRawUri(pdf.getName(), uri));
                    mail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    act.startActivity(Intent.createChooser(mail, "Send bill by email"));
                } catch (SecurityException refused) {
                    // Not the admin page: ignore quietly.
                } catch (Exception e) { if (act != null) act.toast("Could not email the PDF"); }
            } });
        }

        /** Shares the PDF to WhatsApp or WhatsApp Business (to the given
         *  number when it has at least 10 digits), else via the system chooser. */
        @JavascriptInterface
        public void sharePdf(String data, String filename, String text, String phone) {
            w.post(new Runnable() { @Override public void run() {
                try {
                    File pdf = pdfFile(data, filename);
                    Uri uri = FileShare.uri(pdf);
                    // Every non-digit is stripped from the phone, so "+91 98765 43210" becomes
                    // "919876543210".
                    String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
                    // Each client is tried in turn; null stands for the system chooser as the last
                    // resort.
                    String[] targets = {"com.whatsapp", "com.whatsapp.w4b", null};
                    for (String pkg : targets) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("application/pdf");
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        if (text != null && !text.isEmpty()) i.putExtra(Intent.EXTRA_TEXT, text);
                        i.putExtra(Intent.EXTRA_SUBJECT, pdf.getName());
                        i.setClipData(ClipData.newRawUri(pdf.getName(), uri));
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            if (pkg == null) {
                                act.startActivity(Intent.createChooser(i, "Send " + pdf.getName()));
                            } else {
                                i.setPackage(pkg);
                                // The number is passed as a jid extra only when it has at least 10
                                // digits.
                                if (digits.length() >= 10) i.putExtra("jid", digits + "@s.whatsapp.net");
                                act.startActivity(i);
                            }
                            // Stops after the first client that starts. ActivityNotFoundException
                            // moves on to the next one.
                            return;
                        } catch (ActivityNotFoundException no) { /* try the next client */ }
                    }
                } catch (SecurityException refused) {
                    // Not the admin page: ignore quietly.
                } catch (Exception e) { if (act != null) act.toast("Could not share the PDF"); }
            } });
        }

        /** Saves an .xlsx or .json export from the admin page through
         *  Maker, then offers to share it. */
        @JavascriptInterface
        public void saveFile(String data, String filename) {
            w.post(new Runnable() { @Override public void run() {
                try {
                    // A page outside /admin returns silently with no toast.
                    Uri here = Uri.parse(w.getUrl() == null ? "" : w.getUrl());
                    if (!ours(here) || here.getPath() == null || !here.getPath().startsWith("/admin"))
                        return;
                    String name = filename == null ? "" : filename;
                    // Only names ending in .xlsx or .json are accepted; anything else returns
                    // without a message.
                    String ext = name.endsWith(".xlsx") ? "xlsx"
                            : name.endsWith(".json") ? "json" : "";
                    if (ext.isEmpty() || data == null || data.length() > 41943040) return;
                    byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                    // XLSX is a ZIP ('P','K'); JSON starts with '{'.
                    boolean valid = ext.equals("xlsx")
                            ? bytes.length > 4 && bytes[0] == 'P' && bytes[1] == 'K'
                            : bytes.length > 1 && bytes[0] == '{';
                    if (!valid) { act.toast("That file could not be read"); return; }
                    // The extension and its dot are cut off, then the stem is cleaned like a PDF
                    // name. Example: "GST report.xlsx" gives "GST report".
                    String stem = name.substring(0, name.length() - ext.length() - 1)
                            .replaceAll("[^A-Za-z0-9 _.-]", "-")
                            .replaceAll("^[.-]+", "").trim();
                    if (stem.isEmpty()) stem = "Sample-Store-GST";
                    if (stem.length() > 80) stem = stem.substring(0, 80);
                    File dir = new File(act.getCacheDir(), "made");
                    if (!dir.isDirectory() && !dir.mkdirs()) throw new Exception("cache");
                    File out = new File(dir, stem + "." + ext);
                    FileOutputStream fos = new FileOutputStream(out);
                    fos.write(bytes);
                    fos.close();
                    // Maker.save's result is shown as where the file went, and the file is then
                    // offered for sharing.
                    String where = Maker.save(act, out, ext);
                    act.toast("Saved in " + where);
                    Maker.share(act, out, ext);
                } catch (Exception e) {
                    if (act != null) act.toast("Could not save the file");
                }
            } });
        }

        /** Saves the PDF through Maker, then opens it, or shares it if it can't be opened. */
        @JavascriptInterface
        public void savePdf(String data, String filename) {
            w.post(new Runnable() { @Override public void run() {
                try {
                    // pdfFile performs the admin-page check and the PDF check before anything is
                    // saved.
                    File out = pdfFile(data, filename);
                    String where = Maker.save(act, out, "pdf");
                    act.toast("Saved in " + where);
                    // When Maker.open returns false, the file is shared instead.
                    if (!Maker.open(act, out, "pdf")) {
                        Maker.share(act, out, "pdf");
                    }
                } catch (SecurityException refused) {
                    // Not the admin page: ignore quietly.
                } catch (Exception e) { if (act != null) act.toast("Could not save the PDF"); }
            } });
        }

        /** Prints the current page at A4. */
        @JavascriptInterface
        public void print(String title) { printSized(title, "A4"); }

        /** Prints the current admin page at A5 when asked, else A4, and
         *  tells the page when printing finishes. */
        @JavascriptInterface
        public void printSized(final String title, final String size) {
            // Any size other than exactly "A5" prints at A4.
            final boolean a5 = "A5".equals(size);
            w.post(new Runnable() { @Override public void run() {
                try {
                    Uri here = Uri.parse(w.getUrl() == null ? "" : w.getUrl());
                    if (!ours(here) || here.getPath() == null || !here.getPath().startsWith("/admin")) {
                        return;
                    }
                    // A blank title uses the default, and every character outside letters, digits
                    // and " _.-" becomes "_".
                    String safeTitle = (title == null || title.trim().isEmpty())
                            ? "Sample Store" : title.trim();
                    safeTitle = safeTitle.replaceAll("[^A-Za-z0-9 _.-]", "_");
                    final PrintDocumentAdapter base = w.createPrintDocumentAdapter(safeTitle);
                    // The wrapper forwards each step to the WebView's own adapter and only adds
                    // the finish hook.
                    PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                        @Override public void onStart() { base.onStart(); }
                        @Override public void onLayout(PrintAttributes oldAttributes,
                                                       PrintAttributes newAttributes,
                                                       CancellationSignal cancellationSignal,
                                                       LayoutResultCallback callback,
                                                       Bundle metadata) {
                            base.onLayout(oldAttributes, newAttributes,
                                    cancellationSignal, callback, metadata);
                        }
                        @Override public void onWrite(PageRange[] pages,
                                                      ParcelFileDescriptor destination,
                                                      CancellationSignal cancellationSignal,
                                                      WriteResultCallback callback) {
                            base.onWrite(pages, destination, cancellationSignal, callback);
                        }
                        @Override public void onFinish() {
                            base.onFinish();
                            // The && guard means nothing is called when the page defines no such
                            // function.
                            w.evaluateJavascript("window.__shreePrintDone&&window.__shreePrintDone()",
                                    null);
                        }
                    };
                    PrintManager manager = (PrintManager) act.getSystemService(Activity.PRINT_SERVICE);
                    // Printing defaults to the chosen ISO paper size in colour; the print dialog
                    // can still change these.
                    manager.print(safeTitle, adapter, new PrintAttributes.Builder()
                            .setMediaSize(a5 ? PrintAttributes.MediaSize.ISO_A5
                                    : PrintAttributes.MediaSize.ISO_A4)
                            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                            .build());
                } catch (Exception e) {
                    if (act != null) act.toast("Printing is not available on this phone");
                }
            } });
        }
    }

    /** Draws the radio dot of a fulfilment option without drawable resources. */
    public static final class Radio {
        public static void dot(View v, boolean on) {
            // A selected option ends as a surface-coloured circle with a 6 dp brand ring. An
            // unselected one is a surface circle with a 2 dp faint ring.
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(on ? U.BRAND : U.SURF);
            d.setStroke(U.dp(on ? 6 : 2), on ? U.alpha(U.BRAND, 0.35f) : U.FAINT);
            if (on) { d.setColor(U.SURF); d.setStroke(U.dp(6), U.BRAND); }
            v.setBackground(d);
        }
    }

    /** Most of one product a cart line may hold: its stock when known,
     *  capped at 99. */
    public static int limit(JSONObject product) {
        // isNull is true for a missing key as well, so missing and null stock both give 99.
        // Example: stock 150 gives 99, 5 gives 5, and 0 gives 0, which add() rejects before this
        // limit is checked.
        if (product.isNull("stock") || !product.has("stock")) return 99;
        return Math.min(99, product.optInt("stock"));
    }
}
