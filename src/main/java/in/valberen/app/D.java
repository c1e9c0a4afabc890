/*
 * Holds the app's shared static state: preferences, the bundled content JSON loaded by init,
 * translated strings and an encrypted store for lists. Chats go to one encrypted file per chat
 * plus an encrypted index under files/chats, with a decrypted in-memory copy and per-chat hashes
 * so that unchanged chats are not rewritten. Other lists go to preferences encrypted, or stay in
 * memory when encryption fails. Favourites and requests are kept as such lists through list and
 * saveList, and fill expands text templates. Most methods read P, dir, C or shop, which init sets.
 */
package in.valberen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class D {
    /**
     * Preferences store opened by init; the language, text size and non-chat lists are read from
     * it.
     */
    static SharedPreferences P;
    /**
     * App-private files directory set by init; while it is null, the "chats" list is handled like
     * any other preference list.
     */
    static File dir;
    /**
     * C is the whole parsed content.json and shop its "shop" object; VERSION and CODE keep these
     * defaults unless init can read the installed package info.
     */
    static JSONObject C, shop; static String lang = "en"; static String VERSION = "8.5.0"; static int CODE = 99;
    static String cacheKey; static JSONArray cacheVal;
    static final HashMap<String, Integer> chatHash = new HashMap<>(); // last-written hash per chat id

    public static void init(Context c) {
        P = c.getSharedPreferences("shree", Context.MODE_PRIVATE);
        dir = c.getFilesDir();              // internal storage (private, survives cache wipe)
        lang = P.getString("lang", "en");
        U.textSize(P.getInt("textSize", 1));
        try {
            // Without the bundled content nothing else works, so any failure here is rethrown as a
            // RuntimeException rather than leaving C and shop null.
            InputStream in = c.getAssets().open("content.json");
            // Reads the asset in 16 KB chunks until read returns zero or less, then decodes the
            // whole buffer at once so multi-byte UTF-8 characters split across chunks stay intact.
            ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n); in.close();
            C = new JSONObject(new String(bo.toByteArray(), "UTF-8"));
            shop = C.getJSONObject("shop");
        } catch (Exception e) { throw new RuntimeException(e); }
        // Any failure reading package info is ignored and the default version values remain.
        try { PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0); VERSION = pi.versionName; CODE = pi.versionCode; } catch (Exception ignored) {}
    }

    /**
     * Looks the key up in the current language's table under "T", then in the English table, then
     * returns the key itself; t("greet") with no entry in either gives "greet", and any JSON error
     * also yields the key.
     */
    public static String t(String k) {
        try { JSONObject t = C.getJSONObject("T"); JSONObject l = t.optJSONObject(lang);
            if (l != null && l.has(k)) return l.getString(k); return t.getJSONObject("en").optString(k, k); }
        catch (Exception e) { return k; }
    }
    public static String loc(Object o) {
        // A JSONObject is read as a map of language codes: an empty or missing entry for lang
        // falls back to "en", then to ""; any other non-null value becomes its string form.
        if (o instanceof JSONObject) { JSONObject j = (JSONObject) o; String v = j.optString(lang, ""); return v.length()>0? v : j.optString("en",""); }
        return o == null ? "" : String.valueOf(o);
    }
    /**
     * A missing shop key gives an empty string.
     */
    public static String s(String k) { return shop.optString(k, ""); }
    public static JSONArray arr(String k) { return C.optJSONArray(k); }
    public static JSONObject obj(String k) { return C.optJSONObject(k); }
    public static JSONArray A(JSONArray parent, int idx) { return parent.optJSONArray(idx); }

    /* ---------------- encrypted storage ----------------
     * Chats are written as ONE file per chat (chats/chatId.dat holding only that chat's
     * messages as an encrypted JSON array) plus a small index.dat for chat metadata.
     * Each chat file is rewritten only when its own messages change.
     * Non-chat lists stay in preferences, encrypted. */
    static final HashMap<String, String> MEMLIST = new HashMap<>();
    public static File chatDir() {
        // Before init there is no directory, and callers treat the null as "no chat storage".
        if (dir == null) return null;
        File d = new File(dir, "chats"); if (!d.exists()) d.mkdirs(); return d;
    }
    /**
     * Removes every character except letters, digits, underscore and hyphen, so an id can only
     * name a file directly in the chats folder; "a/../b" becomes "ab", and null gives an empty id,
     * which writeChats skips.
     */
    public static String safeId(String id) { return id == null ? "" : id.replaceAll("[^A-Za-z0-9_-]", ""); }
    public static String readFile(File f) throws IOException {
        byte[] data = new byte[(int) f.length()]; DataInputStream in = new DataInputStream(new FileInputStream(f));
        try { in.readFully(data); } finally { in.close(); }
        return new String(data, "UTF-8");
    }
    public static boolean writeFile(File f, String s) {
        try {
            // Writes and syncs a sibling .tmp file before renaming it over the target, so an
            // interrupted write leaves the previous file whole.
            File tmp = new File(f.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try { out.write(s.getBytes("UTF-8")); out.getFD().sync(); }
            finally { out.close(); }
            if (tmp.renameTo(f)) return true;
            // If renaming over the existing file fails, the target is deleted and the rename tried
            // once more; false is returned if that fails too or anything throws.
            f.delete();
            return tmp.renameTo(f);
        } catch (Exception e) { return false; }
    }
    /** One-time migration from the older chats.dat/preferences formats to index.dat + per-chat
     * files. The old data is removed only after the new files were written successfully. */
    public static void migrateChats(File d) {
        // Prefers the older chats.dat file and falls back to the "chats" preference; a read error
        // leaves s null and migration is skipped.
        File old = new File(dir, "chats.dat"); String s = null;
        try { if (old.exists()) s = readFile(old);
            else if (P.contains("chats")) s = P.getString("chats", null); } catch (Exception ignored) {}
        // Returns without touching the old data when nothing is stored or it does not decrypt.
        if (s == null) return; String plain = Sec.dec(s); if (plain == null) return;
        try { if (writeChats(d, new JSONArray(plain))) { old.delete(); if (P.contains("chats")) P.edit().remove("chats").apply(); } }
        catch (Exception ignored) {}
    }

    static JSONArray chatCache;                                       // in-memory chat list (decrypt once)
    public static JSONArray readChats() {
        // Returns a copy made by reparsing the cached text, so callers can edit the result without
        // altering chatCache.
        if (chatCache != null) { try { return new JSONArray(chatCache.toString()); } catch (Exception e) { return new JSONArray(); } }
        File d = chatDir(); if (d == null) return new JSONArray();
        // A missing index triggers migration, which creates index.dat when it succeeds.
        File index = new File(d, "index.dat"); if (!index.exists()) migrateChats(d);
        JSONArray out = new JSONArray();
        try { if (index.exists()) { String plain = Sec.dec(readFile(index));
            // An index that does not decrypt is read as an empty chat list.
            JSONArray meta = new JSONArray(plain == null ? "[]" : plain);
            for (int i = 0; i < meta.length(); i++) { JSONObject m = meta.optJSONObject(i); if (m == null) continue;
                String id = safeId(m.optString("id")); File f = new File(d, id + ".dat"); JSONArray msgs = new JSONArray();
                // A chat file that is missing, unreadable or does not decode gives an empty message
                // list, and the chats after it are still read. The recorded hash lets writeChats
                // skip rewriting this chat until its text changes.
                if (f.exists()) { try { String pf = Sec.dec(readFile(f)); if (pf != null) { msgs = new JSONArray(pf); chatHash.put(id, pf.hashCode()); } } catch (Exception ignored) {} }
                // Each returned chat is a copy of its index entry with the decrypted messages
                // added under "msgs".
                JSONObject o = new JSONObject(m.toString()); o.put("msgs", msgs); out.put(o); } } }
        catch (Exception ignored) {}
        // Whatever was read, even an empty list after an error, becomes the cache, so the files
        // are decrypted only on the first call.
        chatCache = out;
        try { return new JSONArray(chatCache.toString()); } catch (Exception e) { return out; }
    }
    /**
     * Splits each chat into its message array, written to its own id.dat file, and its remaining
     * fields, collected into index.dat; chats that are not objects or have no usable id are left
     * out of both.
     */
    public static boolean writeChats(File d, JSONArray chats) {
        try {
            JSONArray metas = new JSONArray(); HashSet<String> keep = new HashSet<>(); boolean ok = true;
            for (int i = 0; i < chats.length(); i++) { JSONObject c = chats.optJSONObject(i); if (c == null) continue;
                String id = safeId(c.optString("id")); if (id.isEmpty()) continue; keep.add(id);
                JSONArray msgs = c.optJSONArray("msgs");
                String ms = msgs == null ? "[]" : msgs.toString();
                Integer last = chatHash.get(id); File f = new File(d, id + ".dat");
                // A chat file is rewritten when no hash is recorded, the message text's hashCode
                // differs or the file is gone; a chat whose messages were read unchanged costs no
                // file write.
                if (last == null || last != ms.hashCode() || !f.exists()) {
                    // A failed encryption aborts the whole save before index.dat is written, while
                    // a failed file write only makes the result false and the loop continues.
                    String enc = Sec.enc(ms); if (enc == null) return false;
                    if (writeFile(f, enc)) chatHash.put(id, ms.hashCode()); else ok = false;
                }
                JSONObject m = new JSONObject(); Iterator<String> it = c.keys();
                while (it.hasNext()) { String k = it.next(); if (!"msgs".equals(k)) m.put(k, c.get(k)); }
                metas.put(m); }
            String encIndex = Sec.enc(metas.toString()); if (encIndex == null) return false;
            if (!writeFile(new File(d, "index.dat"), encIndex)) return false;
            // With chats "a" and "b" kept, a leftover c.dat is deleted and its hash dropped;
            // index.dat and files ending in .tmp are never matched.
            File[] leftovers = d.listFiles();  // delete files for chats that were cleared
            if (leftovers != null) for (File f : leftovers) { String nm = f.getName();
                if (nm.endsWith(".dat") && !nm.equals("index.dat")) { String cid = nm.substring(0, nm.length() - 4);
                    if (!keep.contains(cid)) { f.delete(); chatHash.remove(cid); } } }
            return ok; }
        catch (Exception e) { return false; }
    }
    /**
     * Both list and saveList lock on the class, so a list is not read while another thread is
     * saving it.
     */
    public static synchronized JSONArray list(String k) {
        if ("chats".equals(k) && dir != null) return readChats();
        // The in-memory copy holds lists that could not be encrypted, so it takes priority over
        // the stored preference.
        try { String mem = MEMLIST.get(k); if (mem != null) return new JSONArray(mem);
            String s = P.getString(k, "[]"), dec = Sec.dec(s);
            // Stored text that decrypts but lacks the "enc1:" prefix and is not the empty default
            // is re-encrypted and saved back; the decoded list is returned either way.
            if (dec != null && s != null && !s.startsWith("enc1:") && !"[]".equals(s)) { // one-time migrate older plaintext data
                String enc = Sec.enc(dec); if (enc != null) P.edit().putString(k, enc).apply(); }
            return new JSONArray(dec == null ? "[]" : dec); }
        catch (Exception e) { return new JSONArray(); }
    }
    public static synchronized void saveList(String k, JSONArray a) {
        if ("chats".equals(k) && dir != null) {
            // The cache is replaced before writing, so readChats returns the new list even when
            // the file write fails.
            try { chatCache = new JSONArray(a.toString()); } catch (Exception e) { chatCache = a; }
            File d = chatDir();
            if (d == null || !writeChats(d, a))
                Sec.insecure(k);                    // stays in memory rather than risking plaintext
            // ChatSync.dirty() runs after every chat save, whether or not the files were written.
            ChatSync.dirty(); return;
        }
        String enc = Sec.enc(a.toString());
        // A successful encryption clears any memory copy so that later reads use the preference
        // again.
        if (enc == null) { MEMLIST.put(k, a.toString()); Sec.insecure(k); }         // not secure: stays in memory
        else { P.edit().putString(k, enc).apply(); MEMLIST.remove(k); }         // encrypted: safe to persist
    }

    // ---------------- favourites and requests ----------------
    public static boolean isFav(String id) {
        // Linear scan; entries that are not objects compare as an empty id.
        JSONArray a = list("favs"); for (int i = 0; i < a.length(); i++) if (id.equals(a.optJSONObject(i) == null ? "" : a.optJSONObject(i).optString("id"))) return true; return false;
    }
    public static void toggleFav(String id, String title, String sub) {
        JSONArray a = list("favs"), n = new JSONArray(); boolean had = false;
        // Every entry with the id is removed, duplicates included, and a new entry is added only
        // when none was found, which makes the call a toggle.
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o == null) continue; if (id.equals(o.optString("id"))) had = true; else n.put(o); }
        if (!had) { try { JSONObject o = new JSONObject(); o.put("id", id); o.put("t", title); o.put("s", sub); n.put(o); } catch (Exception e) {} }
        saveList("favs", n);
    }
    public static void addRequest(String type, String text) {
        JSONArray a = list("reqs"); try { JSONObject o = new JSONObject(); o.put("type", type); o.put("text", text); o.put("at", System.currentTimeMillis());
        // The newest request goes first, followed by at most 40 older ones, so the list holds at
        // most 41 entries.
        JSONArray n = new JSONArray(); n.put(o); for (int i = 0; i < a.length() && i < 40; i++) n.put(a.get(i)); saveList("reqs", n); } catch (Exception e) {}
    }

    // ---------------- template engine: {name?then:else}, [optional], {name|fallback} ----------------
    public static List<String> strings(JSONArray a) { ArrayList<String> r = new ArrayList<>(); if (a != null) for (int i = 0; i < a.length(); i++) r.add(a.optString(i)); return r; }

    /**
     * Walks the template one character at a time, copying plain text and expanding [...] and
     * {...}; optional blocks and chosen branches are filled recursively, values are trimmed, and
     * null or blank values count as missing.
     */
    public static String fill(String t, Map<String,String> v) {
        StringBuilder out = new StringBuilder(); int i = 0;
        while (i < t.length()) {
            char c = t.charAt(i);
            // The block ends at the first ']', so blocks do not nest; "[, {city}]" vanishes when
            // city is blank, and an unmatched '[' copies the rest as is.
            if (c == '[') { // optional block: keep only if every {token} inside has a value
                int e = t.indexOf(']', i); if (e < 0) { out.append(t.substring(i)); break; }
                String inner = t.substring(i+1, e); boolean ok = true;
                // Every token opening inside counts, including a name before ? or |, so "[{a|x}]"
                // is dropped when a is blank despite the fallback.
                Matcher m = Pattern.compile("\\{(\\w+)").matcher(inner);
                while (m.find()) { String x = v.get(m.group(1)); if (x == null || x.trim().isEmpty()) ok = false; }
                if (ok) out.append(fill(inner, v)); i = e + 1; continue;
            } else if (c == '{') {
                int depth = 1, j = i + 1;
                // Counts nested braces so that j stops just past the brace that closes this one.
                while (j < t.length() && depth > 0) { if (t.charAt(j) == '{') depth++; else if (t.charAt(j) == '}') depth--; j++; }
                String content = t.substring(i + 1, j - 1);
                int q = content.indexOf('?'), pipe = content.indexOf('|');
                // A ? after a word-only name makes a conditional: "{n?Hi {n}:Hello}" gives "Hi
                // Ann" when n is "Ann" and "Hello" when n is blank.
                if (q > 0 && content.substring(0, q).matches("\\w+")) {
                    String name = content.substring(0, q), body = content.substring(q + 1);
                    // The else separator is the first top-level ':' right after a '}', otherwise
                    // the last ':' in the body, so "{n?a:b:c}" picks "a:b" or "c"; with no ':' the
                    // else branch is empty.
                    int sep = -1, depth2 = 0;
                    for (int r=0;r<body.length();r++){char ch=body.charAt(r); if(ch=='{') depth2++; else if(ch=='}') depth2--;
                        else if (ch==':' && depth2==0) { if (r>0 && body.charAt(r-1)=='}') { sep=r; break; } }}
                    if (sep < 0) sep = body.lastIndexOf(':');
                    String yes = sep >= 0 ? body.substring(0, sep) : body, no = sep >= 0 ? body.substring(sep + 1) : "";
                    String val = v.get(name); out.append(fill(val != null && !val.trim().isEmpty() ? yes : no, v));
                } else if (pipe > 0) {
                    // "{city|nearby}" gives the trimmed value, or when it is blank the fallback
                    // text as written, without further expansion.
                    String x = v.get(content.substring(0, pipe)); out.append((x != null && !x.trim().isEmpty()) ? x.trim() : content.substring(pipe + 1));
                } else { String x = v.get(content); out.append(x == null ? "" : x.trim()); }
                // Jumps past the closing brace and skips the i++ below.
                i = j; continue;
            } else { out.append(c); }
            i++;
        }
        return out.toString();
    }

    public D() {}
}
