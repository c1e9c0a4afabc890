/*
 * The feeds of the site stand-in: festivals and posters, the version feed and APK downloads, the warranty
 * lookup. Festival and closure dates are kept in stubs/site/festivals.json as days from today (IST) and
 * written out in the feed's own form on each request, so a festival and a closure are always near; the
 * posters are small placeholder JPEGs in stubs/site/posters/; the APK is a small zip built from
 * stubs/site/app-version.json, whose size and sha256 the version feed states; the warranty lookup answers
 * from stubs/site/serials.json.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

final class Feeds {
    static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    static byte[] apk;

    static void register() {
        SiteServer.route("maplegadgets.example/assets/festivals.json", r -> SiteServer.json(r.x, 200, festivals()));
        SiteServer.route("maplegadgets.example/assets/posters/gen/", Feeds::poster);
        // the version feed and the two fallbacks the app tries (content.json shop.upd and shop.updJson)
        for (String feed : new String[]{"nova-tech.example/app-version.json", "appsite.example/downloads/latest.json",
                "acme.example/downloads/app-version.json"})
            SiteServer.route(feed, r -> SiteServer.json(r.x, 200, version()));
        SiteServer.route("vendor-site.example/downloads/", r -> {
            JSONObject and = new JSONObject(new String(SiteServer.data("app-version.json"), StandardCharsets.UTF_8)).getJSONObject("android");
            if (r.path.equals("/downloads/" + and.getString("file")))
                SiteServer.bytes(r.x, 200, "application/vnd.android.package-archive", apk(and));
            else SiteServer.text(r.x, 404, "text/plain", "not found");
        });
        SiteServer.route("shop.example/api/shop/warranty", Feeds::warranty);
    }

    static JSONObject festivals() throws Exception {
        JSONObject o = new JSONObject(new String(SiteServer.data("festivals.json"), StandardCharsets.UTF_8));
        LocalDate today = LocalDate.now(IST);
        JSONArray fs = o.getJSONArray("festivals"), cs = o.getJSONArray("closures");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            LocalDate d = today.plusDays(f.getInt("inDays"));
            f.remove("inDays");
            f.put("dates", new JSONObject().put(String.valueOf(d.getYear()), String.format("%02d-%02d", d.getMonthValue(), d.getDayOfMonth())));
        }
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            Object at = c.remove("untilTime"); // the reopening time of day, IST
            c.put("from", today.plusDays(c.getInt("fromDays")).toString())
                .put("until", today.plusDays(c.getInt("untilDays")) + (at == null ? "" : "T" + at));
            c.remove("fromDays");
            c.remove("untilDays");
        }
        return o;
    }

    /** /assets/posters/gen/<id>-<year>.jpg: the festival's poster from stubs/site/posters/<id>.jpg. */
    static void poster(SiteServer.Req r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (!name.matches("[a-z0-9]+-\\d{4}\\.jpg")) { SiteServer.text(r.x, 404, "text/plain", "not found"); return; }
        try {
            SiteServer.bytes(r.x, 200, "image/jpeg", SiteServer.data("posters/" + name.replaceFirst("-\\d{4}\\.jpg$", ".jpg")));
        } catch (NoSuchFileException e) {
            SiteServer.text(r.x, 404, "text/plain", "not found");
        }
    }

    static JSONObject version() throws Exception {
        JSONObject o = new JSONObject(new String(SiteServer.data("app-version.json"), StandardCharsets.UTF_8));
        JSONObject and = o.getJSONObject("android");
        byte[] b = apk(and);
        StringBuilder h = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) h.append(String.format("%02x", x));
        and.put("size", b.length).put("sha256", h).put("url", "https://vendor-site.example/downloads/" + and.getString("file"));
        return o;
    }

    /** The release as a small zip (an APK's container): a manifest naming the version and the release notes. */
    static synchronized byte[] apk(JSONObject and) throws Exception {
        if (apk != null) return apk;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.setLevel(0);
            String[][] entries = {
                {"AndroidManifest.xml", "<manifest package=\"in.valberen.shop\" android:versionCode=\"" + and.getInt("code")
                    + "\" android:versionName=\"" + and.getString("ver") + "\"/>\n"},
                {"assets/release-notes.txt", (and.optString("notes") + "\n").repeat(16)}};
            for (String[] e : entries) {
                ZipEntry ze = new ZipEntry(e[0]);
                ze.setTime(0);
                z.putNextEntry(ze);
                z.write(e[1].getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return apk = bo.toByteArray();
    }

    /** GET warranty?serial=S: the sold item with that serial, its warranty end and whether it is still in warranty. */
    static void warranty(SiteServer.Req r) throws Exception {
        String serial = r.param("serial") == null ? "" : r.param("serial").trim();
        JSONArray all = new JSONArray(new String(SiteServer.data("serials.json"), StandardCharsets.UTF_8));
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (!s.getString("serial").equalsIgnoreCase(serial) || s.optString("outDay").isEmpty()) continue;
            LocalDate end = LocalDate.parse(s.getString("outDay")).plusMonths(s.getInt("warrantyMonths"));
            SiteServer.json(r.x, 200, new JSONObject().put("serial", s.get("serial")).put("title", s.get("title"))
                .put("outDay", s.get("outDay")).put("billNo", s.get("billNo")).put("warrantyMonths", s.get("warrantyMonths"))
                .put("warrantyEnd", end.toString()).put("inWarranty", !LocalDate.now(IST).isAfter(end)));
            return;
        }
        SiteServer.json(r.x, 404, new JSONObject().put("error", serial.isEmpty() ? "Enter a serial number."
            : "No sale found for serial " + serial + ". Check the number on the product or its bill."));
    }
}
