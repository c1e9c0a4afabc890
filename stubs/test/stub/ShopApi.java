/*
 * The shop API of the site stand-in (https://shop.example/api/shop/…), as Store.api calls it: the product
 * list, product images, cart quotes, orders and order status. It works from stubs/site/shop.json (products,
 * prices in paise, stock: a number, or null for no limit) and the images in stubs/site/img/; orders are kept
 * in memory and take their stock off the products.
 */
package stub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class ShopApi {
    static final SecureRandom RND = new SecureRandom();
    static JSONArray products;
    /** Orders placed, by code. */
    static final Map<String, JSONObject> ORDERS = new LinkedHashMap<>();

    static void register() {
        SiteServer.route("shop.example/api/shop/", ShopApi::handle);
    }

    static synchronized void handle(SiteServer.Req r) throws Exception {
        if (products == null)
            products = new JSONObject(new String(SiteServer.data("shop.json"), StandardCharsets.UTF_8)).getJSONArray("products");
        String what = r.path.substring("/api/shop/".length());
        boolean post = "POST".equals(r.method);
        if (what.equals("list") && !post) {
            if (!"shop".equals(r.param("page"))) { error(r, 404, "No such page."); return; }
            JSONArray items = new JSONArray();
            for (int i = 0; i < products.length(); i++)
                items.put(new JSONObject(products.getJSONObject(i).toString()).put("kind", "product"));
            SiteServer.json(r.x, 200, new JSONObject().put("items", items));
        } else if (what.startsWith("image/") && !post) {
            String file = what.substring(6);
            if (!file.matches("[A-Za-z0-9._-]{8,120}") || file.startsWith(".")
                    || !Files.isRegularFile(Paths.get(System.getProperty("stub.site", "stubs/site"), "img", file))) {
                error(r, 404, "No such image.");
                return;
            }
            SiteServer.bytes(r.x, 200, file.endsWith(".png") ? "image/png" : "image/jpeg", SiteServer.data("img/" + file));
        } else if (what.equals("quote") && post) {
            SiteServer.json(r.x, 200, quote(r.json().optJSONArray("items")));
        } else if (what.equals("order") && post) {
            order(r);
        } else if (what.equals("order-status") && post) {
            JSONArray asked = r.json().optJSONArray("orders"), out = new JSONArray();
            for (int i = 0; asked != null && i < asked.length(); i++) {
                JSONObject a = asked.optJSONObject(i), o = a == null ? null : ORDERS.get(a.optString("code"));
                if (o == null || !o.optString("token").equals(a.optString("token"))) continue;
                JSONArray items = new JSONArray();
                for (int j = 0; j < o.getJSONArray("items").length(); j++) {
                    JSONObject it = o.getJSONArray("items").getJSONObject(j);
                    items.put(new JSONObject().put("qty", it.getInt("qty")).put("title", it.getString("title")));
                }
                out.put(new JSONObject().put("code", o.getString("code")).put("status", o.getString("status"))
                        .put("text", text(o.getString("status"))).put("created", o.getLong("created"))
                        .put("label", o.getString("label")).put("total", o.getLong("total")).put("items", items));
            }
            SiteServer.json(r.x, 200, new JSONObject().put("orders", out));
        } else {
            error(r, 404, "Not found.");
        }
    }

    /** Prices the posted cart against the products and their stock now. */
    static JSONObject quote(JSONArray cart) throws Exception {
        JSONArray items = new JSONArray();
        long total = 0;
        int count = 0, unavailable = 0;
        for (int i = 0; cart != null && i < cart.length() && i < 20; i++) {
            JSONObject line = cart.optJSONObject(i);
            if (line == null || line.optInt("qty") < 1) continue;
            String id = line.optString("id");
            int qty = Math.min(99, line.optInt("qty"));
            JSONObject p = product(id), item = new JSONObject().put("id", id).put("qty", qty);
            count += qty;
            if (p == null) {
                items.put(item.put("unavailable", true));
                unavailable++;
                continue;
            }
            item.put("title", p.getString("title")).put("image", p.optString("image")).put("price", p.getLong("price"))
                    .put("stock", p.opt("stock"));
            String issue = p.isNull("stock") ? null : p.getInt("stock") == 0 ? "sold-out" : qty > p.getInt("stock") ? "limit" : null;
            if (issue != null) {
                items.put(item.put("stockIssue", issue).put("unavailable", true));
                unavailable++;
            } else {
                items.put(item.put("unavailable", false));
                total += p.getLong("price") * qty;
            }
        }
        return new JSONObject().put("items", items).put("count", count).put("total", total).put("unavailable", unavailable);
    }

    /** Checks the order against stock and prices, keeps it and takes its stock off. */
    static void order(SiteServer.Req r) throws Exception {
        JSONObject in = r.json(), cust = in.optJSONObject("customer");
        String how = in.optString("fulfilment");
        JSONObject q = quote(in.optJSONArray("items"));
        if (q.getJSONArray("items").length() == 0) { error(r, 400, "Your cart is empty."); return; }
        String label = how.equals("pickup") ? "Pickup" : how.equals("delivery") ? "Home delivery"
                : how.equals("courier") ? "Courier" : null;
        if (label == null) { error(r, 400, "Choose pickup, delivery or courier."); return; }
        if (!how.equals("pickup") && (cust == null || cust.optString("name").isEmpty()
                || cust.optString("phone").isEmpty() || cust.optString("address").isEmpty())) {
            error(r, 400, "Enter the name, phone and address for delivery.");
            return;
        }
        if (q.getInt("unavailable") > 0) {
            SiteServer.json(r.x, 409, new JSONObject().put("error", "Some items are out of stock. Please check your cart.").put("cart", q));
            return;
        }
        if (q.getLong("total") != in.optLong("total")) {
            SiteServer.json(r.x, 409, new JSONObject().put("error", "Prices have changed. Please check your cart.").put("cart", q));
            return;
        }
        String code;
        do {
            StringBuilder b = new StringBuilder("SI-");
            for (int i = 0; i < 6; i++) b.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RND.nextInt(32)));
            code = b.toString();
        } while (ORDERS.containsKey(code));
        byte[] t = new byte[16];
        RND.nextBytes(t);
        StringBuilder token = new StringBuilder();
        for (byte x : t) token.append(String.format("%02x", x));
        JSONArray items = new JSONArray();
        StringBuilder wa = new StringBuilder("Hello, I placed order " + code + " (" + label + "):");
        for (int i = 0; i < q.getJSONArray("items").length(); i++) {
            JSONObject it = q.getJSONArray("items").getJSONObject(i), p = product(it.getString("id"));
            if (!p.isNull("stock")) p.put("stock", p.getInt("stock") - it.getInt("qty"));
            items.put(new JSONObject().put("qty", it.getInt("qty")).put("title", it.getString("title")).put("price", it.getLong("price")));
            wa.append("\n").append(it.getInt("qty")).append(" × ").append(it.getString("title"));
        }
        wa.append("\nTotal ₹").append(String.format("%.2f", q.getLong("total") / 100.0));
        JSONObject order = new JSONObject().put("code", code).put("token", token.toString())
                .put("created", System.currentTimeMillis() / 1000).put("total", q.getLong("total")).put("label", label)
                .put("fulfilment", how).put("items", items);
        ORDERS.put(code, new JSONObject(order.toString()).put("status", "new").put("customer", cust == null ? new JSONObject() : cust)
                .put("note", in.optString("note")));
        String shopWa = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/content.json")), StandardCharsets.UTF_8))
                .getJSONObject("shop").getString("wa");
        SiteServer.json(r.x, 200, new JSONObject().put("order", order)
                .put("url", "https://wa.me/" + shopWa + "?text=" + URLEncoder.encode(wa.toString(), StandardCharsets.UTF_8).replace("+", "%20")));
    }

    static JSONObject product(String id) throws Exception {
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getString("id").equals(id)) return products.getJSONObject(i);
        return null;
    }

    static String text(String status) {
        return status.equals("new") ? "Received" : status.equals("completed") ? "Completed"
                : status.equals("cancelled") ? "Cancelled" : Character.toUpperCase(status.charAt(0)) + status.substring(1);
    }

    static void error(SiteServer.Req r, int code, String msg) throws Exception {
        SiteServer.json(r.x, code, new JSONObject().put("error", msg));
    }
}
