package in.valberen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The Shop tab's jobs through the app's own screens, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    MainActivity a;
    /**
     * The product list as the server returns it, used to pick products by stock.
     */
    JSONArray list;

    @Before
    public void openShop() throws Exception {
        stub.Host.up();
        // Prefs must be ready before the activity is built, so the tour flag is already set when
        // it starts.
        D.init(RuntimeEnvironment.getApplication());
        D.P.edit().putBoolean("intro60", true).apply(); // tour already seen
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.showTab(MainActivity.TAB_SHOP);
        settle();
        // Read over HTTP from the test thread, not through the app.
        list = server("list?page=shop", null).getJSONArray("items");
    }

    @Test
    public void gridShowsPricesStockAndImages() throws Exception {
        String grid = shown(a.tabs[MainActivity.TAB_SHOP]);
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            // shown puts one text per line, so the newline makes the title match whole; the price
            // must appear in Store.fmt's format.
            assertTrue(grid.contains(p.getString("title") + "\n") && grid.contains(Store.fmt(p.getLong("price"))));
            // A null stock means no limit, so only a 0 counts as sold out.
            boolean soldOut = !p.isNull("stock") && p.getInt("stock") == 0;
            if (!p.isNull("stock") && !soldOut) assertTrue(grid.contains(p.getInt("stock") + " in stock"));
            View button = find(a.tabs[MainActivity.TAB_SHOP], (soldOut ? "Out of stock: " : "Add to cart: ") + p.getString("title"));
            // The card is the button's grandparent, and its first child is the product image.
            ViewGroup card = (ViewGroup) button.getParent().getParent();
            assertNotNull(((ImageView) card.getChildAt(0)).getDrawable());
        }
    }

    @Test
    public void cartTakesQuantitiesAndShowsTheServersQuote() throws Exception {
        // any has no stock limit and few has the smallest stock of at least two.
        JSONObject any = product(-1), few = product(2);
        // Two taps on each product gives four items in the cart.
        for (int i = 0; i < 2; i++) { tap(a.tabs[3], "Add to cart: " + any.getString("title")); tap(a.tabs[3], "Add to cart: " + few.getString("title")); }
        settle();
        assertEquals(View.VISIBLE, Store.bar.getVisibility());
        // e.g. prices 500 and 300 give 2 × (500 + 300) = 1600 for the bar's total.
        long two = 2 * (any.getLong("price") + few.getLong("price"));
        assertTrue(shown(Store.bar).contains("4 items in cart\n" + Store.fmt(two)));
        tap(Store.bar, "View cart");
        tap(Store.cartPage, "Increase quantity"); // the first line: one more of `any`
        settle();
        assertTrue(shown(Store.cartPage).contains("Item subtotal\n" + Store.fmt(two + any.getLong("price"))));
        // Another customer buys all but one of `few`: the cart, opened again, shows the line's stock issue.
        int left = few.getInt("stock");
        // Another order of left - 1 leaves exactly one in stock, e.g. stock 3 minus an order of 2
        // leaves 1, while the cart still holds two.
        server("order", "{\"items\":[{\"id\":\"" + few.getString("id") + "\",\"qty\":" + (left - 1) + "}],\"total\":"
                + few.getLong("price") * (left - 1) + ",\"fulfilment\":\"pickup\",\"customer\":{}}");
        // Going back and reopening the cart shows the stock issue from the server's newer answer.
        a.goBack();
        tap(Store.bar, "View cart");
        assertTrue(shown(Store.cartPage).contains("Only 1 in stock. Reduce the quantity."));
        assertTrue(shown(Store.cartPage).contains("Update or remove unavailable items before ordering."));
    }

    @Test
    public void checkoutByPickupAndByDelivery() throws Exception {
        JSONObject p = product(-1);
        toCheckout(p);
        tap(top(), "Place pickup order");
        // The order just placed comes first among the phone's kept orders.
        JSONObject mine = Store.myOrders().getJSONObject(0);
        assertTrue(shown(top()).contains("Order " + mine.getString("code") + " received"));
        JSONObject kept = status(mine);
        assertEquals("Pickup", kept.getString("label"));
        // The server's copy of the order lists one of the product under its title.
        assertEquals("1 × " + p.getString("title"), kept.getJSONArray("items").getJSONObject(0).getInt("qty") + " × "
                + kept.getJSONArray("items").getJSONObject(0).getString("title"));

        tap(top(), "Continue shopping");
        toCheckout(p);
        tap(top(), "Home delivery");
        field("Full name").setText("Asha Patel");
        field("Address").setText("14 Lake View Society, Satellite Road");
        field("PIN code").setText("380015");
        tap(top(), "Place delivery order");
        // A missing mobile number blocks the order, so the phone still keeps only the first order.
        assertEquals("Enter a valid 10-digit mobile number.", Store.note.getText().toString());
        assertEquals(1, Store.myOrders().length());
        field("Mobile number").setText("98765 43210");
        tap(top(), "Place delivery order");
        mine = Store.myOrders().getJSONObject(0);
        assertTrue(shown(top()).contains("Order " + mine.getString("code") + " received"));
        assertEquals("Home delivery", status(mine).getString("label"));
        tap(top(), "Send order on WhatsApp");
        String wa = Shadows.shadowOf(a).getNextStartedActivity().getData().toString();
        // The message goes to the shop's WhatsApp number and names the order's code.
        assertTrue(wa.startsWith("https://wa.me/" + D.s("wa") + "?text=") && wa.contains(mine.getString("code")));
    }

    @Test
    public void myOrdersShowTheServersStatus() throws Exception {
        toCheckout(product(-1));
        tap(top(), "Place pickup order");
        a.closeAllPages();
        // An order the server does not hold (its token is not the one it gave) shows as not found.
        Store.keepOrder(new JSONObject().put("code", "SI-ZZZZZZ").put("token", "0123456789abcdef0123456789abcdef"));
        tap(a.tabs[3], "Live status of orders placed on this phone");
        String page = shown(top());
        assertTrue(page.contains(Store.myOrders().getJSONObject(1).getString("code") + "\nReceived\n"));
        assertTrue(page.contains("1 × " + product(-1).getString("title")));
        assertTrue(page.contains("SI-ZZZZZZ\nNot found"));
    }

    @Test
    public void quoteStockIssuesBlockCheckout() throws Exception {
        JSONObject gone = product(0), some = product(1);
        // setQty sets cart lines directly: one of a sold-out product, one more than the stock of
        // another, and one of an id not in the list.
        Store.setQty(gone.getString("id"), 1);
        Store.setQty(some.getString("id"), some.getInt("stock") + 1);
        Store.setQty("0123456789abcdef0123456789abcdef", 1);
        settle();
        tap(Store.bar, "View cart");
        String cart = shown(Store.cartPage);
        assertTrue(cart.contains(gone.getString("title") + "\nOut of stock. Remove it to continue."));
        assertTrue(cart.contains(some.getString("title") + "\nOnly " + some.getInt("stock") + " in stock. Reduce the quantity."));
        assertTrue(cart.contains("Unavailable product\nNo longer available. Remove it to continue."));
        tap(Store.cartPage, "Checkout");
        // Checkout is refused, so no checkout page is ever made.
        assertNull(Store.checkoutPage);
    }

    @Test
    public void anOlderQuoteArrivingLastLeavesTheNewerOne() throws Exception {
        JSONObject p = product(-1);
        // Cast to read its task counts.
        ThreadPoolExecutor net = (ThreadPoolExecutor) Store.NET;
        long before = net.getCompletedTaskCount();
        CountDownLatch held = new CountDownLatch(1), late = new CountDownLatch(1);
        // Stalls the first quote request before it is sent.
        ProxySelector was = FeedsTest.holdFirst("/api/shop/quote", held, late);
        try {
            Store.setQty(p.getString("id"), 1); // the plus button, tapped twice
            assertTrue(held.await(10, TimeUnit.SECONDS)); // the first quote request waits
            Store.setQty(p.getString("id"), 2);
            // The first request is stalled, so the first completed task is the second quote; waits
            // at most about 5 s.
            for (int i = 0; i < 100 && net.getCompletedTaskCount() == before; i++) Thread.sleep(50); // the second is answered
            // Releases the older quote only after the newer one is answered, so the older one
            // arrives last.
            late.countDown();
            settle();
        } finally {
            late.countDown();
            ProxySelector.setDefault(was);
        }
        // The bar keeps the newer quote for two items.
        assertTrue(shown(Store.bar).contains("2 items in cart\n" + Store.fmt(2 * p.getLong("price"))));
    }

    @Test
    public void deliveryFormChecksEachField() throws Exception {
        toCheckout(product(-1));
        tap(top(), "Home delivery");
        // Each step sets a field (or none) and taps Place order; the note shows the first check
        // still failing, in the order name, mobile, address, city, PIN, e.g. "Lane 4" is too short
        // for an address and a PIN that starts with 0 is refused.
        String[][] steps = {
                {null, null, "Enter the name for delivery."},
                {"Full name", "Asha Patel", "Enter a valid 10-digit mobile number."},
                {"Mobile number", "12345", "Enter a valid 10-digit mobile number."},
                {"Mobile number", "098765 43210", "Enter the full address: house or flat, street and area."},
                {"Address", "Lane 4", "Enter the full address: house or flat, street and area."},
                {"Address", "14 Lake View Society", "Enter a valid 6-digit PIN code."},
                {"City", "", "Enter the city."},
                {"City", "Ahmedabad", "Enter a valid 6-digit PIN code."},
                {"PIN code", "012345", "Enter a valid 6-digit PIN code."}};
        for (String[] s : steps) {
            if (s[0] != null) field(s[0]).setText(s[1]);
            tap(top(), "Place delivery order");
            assertEquals(s[2], Store.note.getText().toString());
        }
        // No step got past the checks, so no order was kept.
        assertEquals(0, Store.myOrders().length());
    }

    /** A listed product: stock -1 = no limit, 0 = sold out, 1 = some stock, 2 = at least two in stock (the fewest). */
    JSONObject product(int kind) throws Exception {
        JSONObject best = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            int s = p.isNull("stock") ? -1 : p.getInt("stock");
            // Kind 2 keeps scanning for the smallest stock of at least two; other kinds return the
            // first match.
            if (kind == 2 ? s >= 2 && (best == null || s < best.getInt("stock")) : kind == 1 ? s > 0 : s == kind) {
                if (kind != 2) return p;
                best = p;
            }
        }
        // Fails the test when no listed product fits the kind asked for.
        assertNotNull(best);
        return best;
    }

    void toCheckout(JSONObject p) throws Exception {
        tap(a.tabs[3], "Add to cart: " + p.getString("title"));
        tap(Store.bar, "View cart");
        tap(Store.cartPage, "Checkout");
    }

    View top() { return a.stack.get(a.stack.size() - 1); }

    EditText field(String label) {
        TextView t = (TextView) find(top(), label);
        ViewGroup g = (ViewGroup) t.getParent();
        // The input is the sibling just after its label in the same group.
        return (EditText) g.getChildAt(g.indexOfChild(t) + 1);
    }

    /** Taps the first shown view under root with this text or description (its clickable holder), then lets the app settle. */
    void tap(View root, String text) throws Exception {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    static View find(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        // Matches a case-insensitive substring of text or content description, and takes the first
        // match that is shown.
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : out) if (v.isShown()) return v;
        throw new AssertionError("not shown: " + text);
    }

    /** The shown texts under v, one a line. */
    static String shown(View v) {
        StringBuilder b = new StringBuilder();
        // Hidden TextViews are left out, so only what a user sees is compared.
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Runs the main looper until the app's network pool is idle (at most 10 s). */
    static void settle() throws Exception {
        ThreadPoolExecutor net = (ThreadPoolExecutor) Store.NET;
        for (int i = 0; i < 100; i++) {
            // Quiet is read before and after a 100 ms looper run, so work posted by the looper run
            // is seen; at least five rounds, about 750 ms, always pass before returning.
            boolean quiet = net.getActiveCount() == 0 && net.getQueue().isEmpty();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (i >= 4 && quiet && net.getActiveCount() == 0 && net.getQueue().isEmpty()) return;
            Thread.sleep(50);
        }
        // After 100 rounds, about 15 s, the test fails instead of asserting on half-loaded
        // screens.
        fail("the shop's loads did not finish");
    }

    /** The server's status of an order kept on this phone. */
    static JSONObject status(JSONObject mine) throws Exception {
        // Posts the order as kept on the phone and expects exactly one status back.
        JSONArray got = server("order-status", "{\"orders\":[" + mine + "]}").getJSONArray("orders");
        assertEquals(1, got.length());
        return got.getJSONObject(0);
    }

    static JSONObject server(String path, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Store.API + path).openConnection();
        // A request body is sent only when post is given; without one the connection stays a GET.
        if (post != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
