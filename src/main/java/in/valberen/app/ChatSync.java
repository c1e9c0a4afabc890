package in.valberen.app;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

// End-to-end encrypted cross-device sync of the chats through a relay server. One opaque blob
// per sync code. The sync code and a PASSPHRASE are stretched with PBKDF2-HMAC-SHA256 over the
// passphrase with the salt "example-chat-sync-v1|<code>" into 64 bytes:
// [0..32] AES key, [32..64] the server authenticator. The lookup id is
// sha256("example-chat-sync-id-v1|<code>"). AES-GCM per push with the sync id as AAD; a wrong
// passphrase fails authentication. Merge by chat id + last-edit timestamp; deletions are kept as
// tombstones for 120 days.
final class ChatSync {

    /**
     * body stays an empty object when the response has no readable stream or is not JSON, so
     * callers can use optString without a null check.
     */
    public static final class Res { int status; JSONObject body = new JSONObject(); }

    /**
     * errorOrNull is null on success and a user-readable message otherwise.
     */
    public interface Cb {
        void done(String errorOrNull);
    }

    public static final class Cfg {
        String code;              // normalized sync code (letters and digits only)
        byte[] key;               // 32 bytes, derived from (code, passphrase)
        String syncId;            // sha256("example-chat-sync-id-v1|" + code) hex - server lookup
        String auth;              // sync-secret authenticator (from password derivation), hex
        int    revision;          // last server revision of the blob
        HashSet<String> known = new HashSet<>(); // chat ids present in the blob after the last sync
    }

    static String RELAY_URL = "https://chatsync.example/api/chat-sync.php";
    // Unambiguous alphabet (no 0, O, 1, I, L)
    static final String ALPHA = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    /**
     * This value changes the key and auth derived from the same code and passphrase, so blobs
     * written with another count would not open.
     */
    static final int ITER = 210000;

    static Cfg mem;                        // cached config, under the lock
    static volatile long lastSync;         // time of the last successful sync
    static volatile String lastError = ""; // last sync error message ("" = OK)
    static volatile boolean applying;      // true while a sync pass writes merged chats into the local store
    /**
     * Set before the worker starts and cleared in its finally, so a failed pass does not leave it
     * set.
     */
    static volatile boolean busy;
    static Runnable onApplied;             // posted on the main thread after merged chats were applied

    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    static final Runnable RUN = new Runnable() { public void run() { syncAsync(); } };

    // upper bound for the serialized payload, in chars
    static final int BLOB_CAP = 2_400_000;

    // ---- public state ----

    public static synchronized Cfg cfg() {
        // Returns the cached config, or decrypts the stored one. Any read, decrypt or parse
        // failure yields null, which on() treats as sync being off. Loading also sets lastSync.
        if (mem != null) return mem;
        try {
            String enc = D.P.getString("chatSync", "");
            if (enc.isEmpty()) return null;
            String plain = Sec.dec(enc);
            if (plain == null) return null;
            JSONObject o = new JSONObject(plain);
            Cfg c = new Cfg();
            c.code = o.getString("code");
            c.syncId = o.getString("id");
            c.auth = o.getString("auth");
            c.revision = o.optInt("rev");
            c.key = Base64.decode(o.getString("key"), Base64.NO_WRAP);
            JSONArray kn = o.optJSONArray("known");
            if (kn != null) for (int i = 0; i < kn.length(); i++) c.known.add(kn.optString(i));
            lastSync = o.optLong("last");
            mem = c;
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false when Sec.enc gives null or anything throws. The prefs write goes through
     * apply(), and mem is not touched here.
     */
    public static synchronized boolean save(Cfg c) {
        try {
            JSONObject o = new JSONObject();
            o.put("code", c.code);
            o.put("id", c.syncId);
            o.put("auth", c.auth);
            o.put("rev", c.revision);
            o.put("last", lastSync);
            o.put("key", Base64.encodeToString(c.key, Base64.NO_WRAP));
            JSONArray kn = new JSONArray();
            for (String k : c.known) kn.put(k);
            o.put("known", kn);
            String enc = Sec.enc(o.toString());
            if (enc != null) {
                D.P.edit().putString("chatSync", enc).apply();
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean on() {
        return cfg() != null;
    }

    public static String code() {
        Cfg c = cfg();
        return c == null ? "" : group(c.code);
    }

    /**
     * Inserts a dash before every fourth char, e.g. "ABCDEFGHJK" becomes "ABCD-EFGH-JK". Any
     * length is accepted.
     */
    public static String group(String code) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i > 0 && i % 4 == 0) s.append('-');
            s.append(code.charAt(i));
        }
        return s.toString();
    }

    // Normalizes user input (case, spaces, dashes - the alphabet has no dash)
    public static String norm(String s) {
        if (s == null) return "";
        return s.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    // ---- crypto ----

    public static String newCode() {
        SecureRandom r = new SecureRandom();
        StringBuilder s = new StringBuilder();
        // 20 symbols from a 31-symbol alphabet give 31^20, about 2^99 codes.
        for (int i = 0; i < 20; i++) s.append(ALPHA.charAt(r.nextInt(ALPHA.length())));
        return group(s.toString());
    }

    // PBKDF2-HMAC-SHA256, computed by hand.
    public static byte[] pbkdf2(byte[] pass, byte[] salt, int iter, int keyLen)
            throws InvalidKeyException, NoSuchAlgorithmException {
        if (pass.length == 0) throw new IllegalArgumentException("empty passphrase");
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(pass, "HmacSHA256"));
        byte[] out = new byte[keyLen];
        for (int i = 1, done = 0; done < keyLen; i++) {
            m.update(salt);
            // The block index as 4 big-endian bytes.
            m.update(new byte[]{(byte)(i >>> 24), (byte)(i >>> 16), (byte)(i >>> 8), (byte) i});
            byte[] u = m.doFinal();
            byte[] f = u.clone();
            for (int j = 1; j < iter; j++) {
                // doFinal resets the Mac but keeps its key, so the same keyed instance serves
                // every U of every block.
                u = m.doFinal(u);
                for (int k = 0; k < f.length; k++) f[k] ^= u[k];
            }
            // The last block may be partial. For keyLen 40, 32 bytes are copied from block 1 and
            // then 8 bytes from block 2.
            int n = Math.min(32, keyLen - done);
            System.arraycopy(f, 0, out, done, n);
            done += n;
        }
        return out;
    }

    /**
     * Lowercase, two chars per byte, so 32 bytes give 64 chars.
     */
    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.US, "%02x", x & 0xff));
        return s.toString();
    }

    // (code, passphrase) -> key, authenticator and sync id.
    //  · code = SALT role: "example-chat-sync-v1|<code>" for the PBKDF2 material,
    //    "example-chat-sync-id-v1|<code>" for the sync id.
    //  · password = the SECRET, stretched with PBKDF2-HMAC-SHA256 x210,000.
    public static Cfg derive(String code, String password)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Normalize passphrase to Unicode NFC - otherwise "é" differs per device as
        // a single code point vs. as e + combining-accent.
        String pw = java.text.Normalizer.normalize(password, java.text.Normalizer.Form.NFC);

        // 64 bytes are two PBKDF2 blocks. Bytes 0..32 become the AES key and bytes 32..64 the
        // server authenticator, so the auth value that is sent to the server shares no bytes with
        // the key.
        byte[] master = pbkdf2(
            pw.getBytes(UTF_8),
            ("example-chat-sync-v1|" + code).getBytes(UTF_8),
            ITER,
            64);

        Cfg bag = new Cfg();
        bag.code = code;
        bag.key  = Arrays.copyOfRange(master, 0, 32);

        // second half of the material authenticates against the server
        bag.auth  = hex(Arrays.copyOfRange(master, 32, 64));

        // The sync id depends only on the code, so every passphrase used with the same code finds
        // the same blob. A wrong passphrase then shows up as a 403 or as a GCM tag failure.
        bag.syncId = hex(MessageDigest.getInstance("SHA-256").digest(
            ("example-chat-sync-id-v1|" + code).getBytes(UTF_8)));

        // wipe the raw material
        Arrays.fill(master, (byte) 0);

        return bag;
    }

    // Encrypts obj into a JSON envelope { v:1, alg, kdf, it, iv, ct } - iv/ct base64.
    public static String box(Cfg bag, JSONObject obj) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // A fresh random 12-byte IV is made on every push, so an IV is not reused under the same
        // key. The 128-bit GCM tag ends up at the end of ct.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bag.key, "AES"), new GCMParameterSpec(128, iv));
        // The AAD binds the ciphertext to this sync id. It must be byte-identical to the AAD in
        // open(), or every decryption fails.
        c.updateAAD(("example-chat-sync-v1|" + bag.syncId).getBytes(UTF_8));
        byte[] ct = c.doFinal(obj.toString().getBytes(UTF_8));
        JSONObject o = new JSONObject();
        o.put("v", 1);
        o.put("alg", "A256GCM");
        o.put("kdf", "PBKDF2-SHA256");
        o.put("it", ITER);
        o.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        o.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP));
        return o.toString();
    }

    // Decrypts an envelope made by box(). AEADBadTag -> "Wrong sync passphrase".
    public static JSONObject open(Cfg bag, String text) throws Exception {
        JSONObject o = new JSONObject(text);
        // Only v and alg are checked. kdf and it are written by box() but never read back, so
        // decryption always uses the stored key.
        if (o.optInt("v") != 1 || !"A256GCM".equals(o.optString("alg"))) {
            throw new Exception("Unknown sync data format");
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bag.key, "AES"),
                    new GCMParameterSpec(128, Base64.decode(o.getString("iv"), Base64.NO_WRAP)));
            c.updateAAD(("example-chat-sync-v1|" + bag.syncId).getBytes(UTF_8));
            byte[] pt = c.doFinal(Base64.decode(o.getString("ct"), Base64.NO_WRAP));
            return new JSONObject(new String(pt, UTF_8));
        } catch (AEADBadTagException e) {
            throw new Exception("Wrong sync passphrase for this sync code");
        }
    }

    // ---- HTTP ----

    // Retries at most ONE more time per request: the website can answer with a
    // bot check instead of the API response. Gate passes it, then the request is resent.
    public static Res call(JSONObject p) throws Exception {
        // There are at most two requests. The second passes allowChallenge = false, so it never
        // returns null and the loop ends.
        boolean retried = false;
        while (true) {
            Res r = callOnce(p, !retried);
            if (r != null) return r;
            if (!Gate.pass()) throw new Exception("The website check did not finish. Please try again.");
            retried = true;
        }
    }

    /** One request. null -> solve the bot challenge once and resend. */
    public static Res callOnce(JSONObject p, boolean allowChallenge) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(RELAY_URL).openConnection();
        try {
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("User-Agent", "ExampleApp-Android/" + D.VERSION);
            byte[] body = p.toString().getBytes(UTF_8);
            con.setFixedLengthStreamingMode(body.length);

            Gate.prep(con);

            OutputStream os = con.getOutputStream();
            os.write(body);
            os.close();

            Res r = new Res();
            r.status = con.getResponseCode();
            // a 2xx answer can also be the website's bot check -> caller passes it and resends
            if (allowChallenge && r.status / 100 == 2 && Gate.wall(con, false)) return null;
            // For status 400 and above the error stream is used. It may be null, in which case
            // body stays empty.
            InputStream is = (r.status >= 400) ? con.getErrorStream() : con.getInputStream();
            if (is != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                long total = 0;
                int n;
                // Reading stops once more than 4 MiB (4 << 20 = 4,194,304 bytes) has arrived. The
                // truncated text then fails to parse and body stays an empty object.
                while ((n = is.read(buf)) > 0) {
                    bo.write(buf, 0, n);
                    if ((total += n) > (4 << 20)) break;
                }
                is.close();
                try {
                    r.body = new JSONObject(bo.toString("UTF-8"));
                } catch (Exception ignored) {
                }
            }
            return r;
        } finally {
            con.disconnect();
        }
    }

    /**
     * Every request carries only the sync id and auth. Neither the passphrase nor the key is sent.
     */
    public static JSONObject req(Cfg c, String op) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("op", op);
        p.put("id", c.syncId);
        p.put("auth", c.auth);
        return p;
    }

    // ---- enabling / disabling ----

    // Enables sync with a given sync code (+ passphrase). Looks up the
    // remote blob: missing -> start fresh; present -> first sync only after
    // successful decryption (wrong passphrase -> error, nothing local is changed).
    // cb(null) = OK, otherwise a user-readable error message. Runs off the UI thread.
    public static void enable(final String code, final String pass, final Cb cb) {
        new Thread(new Runnable() {
            public void run() {
                String err = null;
                try {
                    String cd = norm(code);
                    // Bounds apply to the normalized code; newCode() yields 20 chars.
                    if (cd.length() < 16 || cd.length() > 32) {
                        throw new Exception("The sync code must have 16-32 letters or digits.");
                    }
                    // The length is counted in UTF-16 chars before NFC normalization.
                    if (pass == null || pass.length() < 10) {
                        throw new Exception("Please use a passphrase with at least 10 characters.");
                    }
                    Cfg c = derive(cd, pass);
                    Res r = call(req(c, "get"));
                    if (r.status == 403) throw new Exception("Wrong passphrase for this sync code.");
                    if (r.status != 200 && r.status != 404) {
                        throw new Exception(r.body.optString("error", "The sync server is not reachable right now."));
                    }
                    // decrypting also proves the passphrase is correct (present blob)
                    if (r.status == 200 && r.body.has("blob")) open(c, r.body.getString("blob"));
                    if (!save(c)) throw new Exception(
                        "This phone cannot store the sync key securely (Android Keystore error). Sync stays off.");
                    synchronized (ChatSync.class) {
                        mem = c;
                    }
                    lastError = "";
                    // The first pass runs on this thread. If it fails, cb gets the error even
                    // though the config has already been saved and cached.
                    sync(c, false);
                } catch (Exception e) {
                    err = e.getMessage() == null ? "Sync failed" : e.getMessage();
                }
                final String e1 = err;
                MAIN_HANDLER.post(new Runnable() {
                    public void run() {
                        if (cb != null) cb.done(e1);
                    }
                });
            }
        }).start();
    }

    // Disables. With deleteRemote = true, the blob is also removed from the server
    // (fire & forget). The local chat data is NOT removed.
    public static void disable(boolean deleteRemote) {
        // The config is read before mem is cleared, so the delete request still has id and auth.
        final Cfg c = cfg();
        synchronized (ChatSync.class) {
            mem = null;
        }
        D.P.edit().remove("chatSync").apply();
        if (deleteRemote && c != null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        call(req(c, "delete"));
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
    }

    // ---- sync ----

    // Change hook: a local chat change schedules one sync pass a few seconds later, so a burst of
    // edits goes up once. Ignored while a pass writes merged chats, or when sync is off.
    public static void dirty() {
        if (applying || !on()) return;
        MAIN_HANDLER.removeCallbacks(RUN);
        MAIN_HANDLER.postDelayed(RUN, 3000);
    }

    /**
     * Does nothing when sync is off or a pass is already running. Errors go to lastError instead
     * of being thrown.
     */
    public static void syncAsync() {
        final Cfg c = cfg();
        if (c == null || busy) return;
        busy = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    sync(c, false);
                    lastError = "";
                } catch (Exception e) {
                    lastError = e.getMessage() == null ? "Sync failed" : e.getMessage();
                } finally {
                    busy = false;
                }
            }
        }).start();
    }

    // ---- wire conversion ----

    public static JSONObject toWire(JSONObject ch) throws JSONException {
        JSONObject w = new JSONObject();
        w.put("id", ch.optString("id"));
        w.put("title", ch.optString("title", ""));
        long ts = ch.optLong("ts");
        w.put("created", ch.optLong("cr", ts));
        w.put("updated", ts);
        w.put("pinned", ch.optBoolean("pin"));
        w.put("agent", ch.optString("agent", ""));
        JSONArray out = new JSONArray();
        JSONArray m = ch.optJSONArray("msgs");
        if (m != null) for (int i = 0; i < m.length(); i++) {
            JSONObject x = m.optJSONObject(i);
            if (x == null) continue;
            String t = x.optString("c", "");
            if (t.isEmpty()) continue;
            JSONObject o = new JSONObject();
            o.put("role", "u".equals(x.optString("r")) ? "user" : "assistant");
            if (t.length() > 100000) t = t.substring(0, 100000);
            o.put("text", t);
            o.put("ts", x.optLong("ts", ts));
            out.put(o);
        }
        w.put("msgs", out);
        return w;
    }

    /**
     * Inverse of toWire, except that message ts is not restored. Title, pin and agent are only set
     * when non-default, and the result is marked synced.
     */
    public static JSONObject fromWire(JSONObject w) throws JSONException {
        JSONObject ch = new JSONObject();
        ch.put("id", w.optString("id"));
        ch.put("ts", w.optLong("updated"));
        ch.put("cr", w.optLong("created"));
        String t = w.optString("title", "");
        if (!t.isEmpty()) ch.put("title", t);
        if (w.optBoolean("pinned")) ch.put("pin", true);
        if (!w.optString("agent").isEmpty()) ch.put("agent", w.optString("agent"));
        JSONArray out = new JSONArray();
        JSONArray m = w.optJSONArray("msgs");
        if (m != null) for (int i = 0; i < m.length(); i++) {
            JSONObject x = m.optJSONObject(i);
            if (x == null) continue;
            JSONObject o = new JSONObject();
            o.put("r", "user".equals(x.optString("role")) ? "u" : "a");
            o.put("c", x.optString("text"));
            out.put(o);
        }
        ch.put("msgs", out);
        ch.put("synced", true);
        return ch;
    }

    // One full sync pass: get -> decrypt -> merge (newer per chat wins, tombstones
    // delete) -> if anything remote changed, apply to local -> write back encrypted.
    // On 409 a single retry.
    public static void sync(final Cfg c, boolean retried) throws Exception {
        Res r = call(req(c, "get"));
        if (r.status != 200 && r.status != 404) {
            throw new Exception(r.body.optString("error", "Sync server error " + r.status));
        }
        // This rev is sent back with the put. After a 404 it is 0.
        int rev = r.body.optInt("rev");
        JSONObject blob = (r.status == 200 && r.body.has("blob"))
                ? open(c, r.body.getString("blob")) : new JSONObject();

        JSONArray server = blob.optJSONArray("chats");
        if (server == null) server = new JSONArray();
        JSONObject tomb = blob.optJSONObject("deleted");
        if (tomb == null) tomb = new JSONObject();

        HashMap<String, JSONObject> remote = new HashMap<>();
        for (int i = 0; i < server.length(); i++) {
            JSONObject w = server.optJSONObject(i);
            // Chats without an id are skipped, so they are left out of the next write.
            if (w == null || w.optString("id").isEmpty()) continue;
            remote.put(w.optString("id"), w);
        }

        long now = System.currentTimeMillis();
        JSONArray local;
        synchronized (D.class) {
            local = D.list("chats");
        }
        HashMap<String, JSONObject> localById = new HashMap<>();
        for (int i = 0; i < local.length(); i++) {
            JSONObject lc = local.optJSONObject(i);
            // A later duplicate id overwrites an earlier one.
            if (lc != null) localById.put(lc.optString("id"), lc);
        }
        boolean remoteDirty = false; // something is missing again in the blob / to be removed
        boolean localDirty = false;  // something remote to be written into the local store

        // (a) deletions made on this device since the last sync
        for (String known : c.known) {
            if (!localById.containsKey(known) && remote.containsKey(known)
                    && tomb.optLong(known) <= 0) {
                tomb.put(known, now);
                remoteDirty = true;
            }
        }

        // (b) merge local -> remote; remote-only chats come over wholesale
        JSONArray finalLocal = new JSONArray();
        for (JSONObject lc : localById.values()) {
            String id = lc.optString("id");
            long ts = lc.optLong("ts");
            // A tombstone that is at least as new as the chat deletes it, so equal timestamps
            // delete. has() is needed because optLong returns 0 for a missing id, and a chat with
            // ts 0 would otherwise match.
            if (tomb.optLong(id) >= ts && tomb.has(id)) {
                localDirty = true; // a tombstone at least as new as the chat removes it
                continue;
            }
            JSONObject rw = remote.get(id);
            // With equal timestamps the local copy is kept and neither side is marked dirty.
            if (rw == null || ts > rw.optLong("updated")) {
                remote.put(id, toWire(lc));
                finalLocal.put(lc);
                remoteDirty = true;
            } else {
                if (rw.optLong("updated") > ts) {
                    finalLocal.put(fromWire(rw));
                    localDirty = true;
                } else {
                    finalLocal.put(lc);
                }
            }
        }
        for (String id : remote.keySet()) {
            if (localById.containsKey(id)) continue;
            JSONObject rw = remote.get(id);
            if (tomb.has(id) && tomb.optLong(id) >= rw.optLong("updated")) continue;
            // A remote chat whose id is in known but is absent locally is not brought back.
            if (c.known.contains(id)) continue; // was deleted locally in between
            finalLocal.put(fromWire(rw));
            localDirty = true;
        }

        // (c) tombstones: drop expired ones; remove tombstoned chats from the remote set
        Iterator<String> it = tomb.keys();
        // Expired keys are collected first, because removing them from tomb while its keys are
        // being iterated would disturb the iterator.
        ArrayList<String> drop = new ArrayList<>();
        while (it.hasNext()) {
            String k = it.next();
            // 120 days is 10,368,000,000 ms. The 120L keeps the product in long, because in int it
            // would exceed 2,147,483,647. An expired tombstone is still applied to the remote set
            // below before it is dropped.
            if (now - tomb.optLong(k) > 120L * 24 * 3600 * 1000) drop.add(k); // TTL 120 days
            if (remote.containsKey(k) && tomb.optLong(k) >= remote.get(k).optLong("updated")) {
                remote.remove(k);
                remoteDirty = true;
            }
        }
        for (String k : drop) {
            tomb.remove(k);
            remoteDirty = true;
        }

        // (d) local store = merge result
        if (localDirty) {
            applying = true;
            try {
                synchronized (D.class) {
                    D.saveList("chats", finalLocal);
                }
            } finally {
                applying = false; // reset even if saving fails
            }
            // onApplied is read once, so the null check and the post see the same value.
            Runnable applied = onApplied;
            if (applied != null) MAIN_HANDLER.post(applied);
        }

        // (e) write back; while the payload is too large, drop the oldest chat.
        if (remoteDirty) {
            JSONArray chats = new JSONArray();
            for (JSONObject w : remote.values()) chats.put(w);
            JSONObject payload;
            // The payload is rebuilt until its JSON fits BLOB_CAP or only one chat is left, so a
            // single oversized chat is still sent. Each round drops the chat with the smallest
            // updated value, and on ties the first one found.
            for (;;) {
                payload = new JSONObject();
                payload.put("v", 1);
                payload.put("t", now);
                payload.put("chats", chats);
                payload.put("deleted", tomb);
                if (payload.toString().length() <= BLOB_CAP || chats.length() <= 1) break;
                long oldest = Long.MAX_VALUE;
                int idx = 0;
                for (int i = 0; i < chats.length(); i++) {
                    long u = chats.optJSONObject(i).optLong("updated");
                    if (u < oldest) {
                        oldest = u;
                        idx = i;
                    }
                }
                chats.remove(idx);
            }
            JSONObject put = req(c, "put");
            put.put("rev", rev);
            put.put("blob", box(c, payload));
            Res pr = call(put);
            // A 409 gets exactly one fresh pass with retried = true. A second 409 reaches the
            // error below.
            if (pr.status == 409 && !retried) {
                sync(c, true);
                return;
            }
            if (pr.status != 200) {
                throw new Exception(pr.body.optString("error", "Sync server error " + pr.status));
            }
            // 0 when the response has no rev.
            c.revision = pr.body.optInt("rev");
        }

        // known is replaced only after the put succeeded, or when nothing had to be pushed. Any
        // earlier exception leaves the previous set for deletion detection.
        c.known.clear();
        for (String k : remote.keySet()) c.known.add(k);
        lastSync = now;
        // A pass that ends after sync was turned off (or set up anew) must not store its config
        // again, or sync would turn itself back on.
        synchronized (ChatSync.class) {
            if (mem == c) save(c);
        }
    }

    public ChatSync() {}
}
