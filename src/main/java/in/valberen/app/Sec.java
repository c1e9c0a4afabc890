/*
 * Provides the app's security helpers: AES-GCM encryption of strings and small byte arrays under
 * one Android Keystore key that is created on first use, checks on link schemes, own-site download
 * URLs and local file paths, a signing-certificate match, and a debug-build test. enc and encBytes
 * get the key through key(), put the cipher's generated IV in front of the ciphertext, and report
 * failure through insecure. insecure runs the registered onInsecure callback only while notified
 * is still false. dec and decBytes undo the two formats, pass through input that lacks the "enc1:"
 * prefix or the magic header, and return null when decryption fails. genuine hashes certificates
 * through certs and compares the hex string with OFFICIAL_CERT.
 */
package in.valberen.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Sec {
    static final String MAIN = "vendor-site.example";
    /**
     * ownUrl compares a URL's host with this value, ignoring case.
     */
    static final String HOST = MAIN;

    // SHA-256 (hex) of the official signing certificate.
    static final String OFFICIAL_CERT =
            "dc97e9c1d5a322cf626b967cf11b9160b50d74ef0eb3c1a03a0dd2404334cfc8";

    // ---- Keystore-backed at-rest encryption -------------------------------
    static final String ALIAS = "shree_data_v1";
    /**
     * Marks strings produced by enc; dec treats a value without it as plaintext and returns it
     * unchanged.
     */
    static final String PREFIX = "enc1:";

    /** Callback fired once if we ever can't run securely (Keystore failure). */
    static volatile Runnable onInsecure;
    /**
     * Keeps the last reason given to insecure, even after the callback has already fired.
     */
    static volatile String insecureWhy;
    /**
     * Latches true the first time the callback is run, so later failures only update insecureWhy.
     */
    static volatile boolean notified;

    /**
     * Every encrypt and decrypt call goes through here and reloads the keystore. An existing key
     * under ALIAS is reused, so data written earlier stays readable. Any exception propagates, and
     * the callers' catch blocks turn it into their failure result.
     */
    public static SecretKey key() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before aliases can be
        // queried.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM with no padding, and no IV is supplied here, so on encryption
        // the cipher picks the IV itself. That IV must then be stored beside the ciphertext.
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    public static String enc(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The Keystore GCM cipher generates a 12-byte IV, and dec relies on that length when
            // it splits the stored bytes.
            byte[] iv = c.getIV();
            // The result carries the 16-byte GCM authentication tag after the encrypted bytes.
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            // Example: an empty string gives 12 IV bytes plus a 16-byte tag, 28 bytes in all,
            // which becomes 40 Base64 characters after "enc1:".
            return PREFIX + Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // On any failure the caller gets null rather than the plaintext.
            insecure("keystore");
            return null;
        }
    }

    public static void insecure(String why) {
        insecureWhy = why;
        Runnable r = onInsecure;
        // The callback is read into a local once, so it cannot become null between the check and
        // the run. Its exceptions are swallowed so that the failing encryption still returns null.
        if (!notified && r != null) { notified = true; try { r.run(); } catch (Throwable ignored) {} }
    }

    // ---- Small-binary encryption ------------------------------------------
    static final byte[] BMAGIC = {'S', 'I', 'E', '1'};

    /** Encrypt raw bytes -> [magic][iv][ciphertext]. Returns null on failure. */
    public static byte[] encBytes(byte[] plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain);
            // Layout: 4 magic bytes, then the 12-byte IV, then the ciphertext with its 16-byte
            // tag; e.g. 10 plain bytes give 42 bytes.
            byte[] out = new byte[4 + iv.length + ct.length];
            System.arraycopy(BMAGIC, 0, out, 0, 4);
            System.arraycopy(iv, 0, out, 4, iv.length);
            System.arraycopy(ct, 0, out, 4 + iv.length, ct.length);
            return out;
        } catch (Exception e) {
            insecure("keystore");
            return null;
        }
    }

    /**
     * Needs the magic and at least 32 bytes: 4 magic + 12 IV + 16 tag = 32, what empty data
     * encrypts to.
     */
    public static boolean isEncBytes(byte[] in) {
        // Any unencrypted data that happens to start with these four bytes and is at least 32
        // bytes long is also treated as encrypted.
        return in != null && in.length >= 32
                && in[0] == 'S' && in[1] == 'I' && in[2] == 'E' && in[3] == '1';
    }

    /** Decrypt [magic][iv][ciphertext] -> plaintext, or null on failure.
     *  Input without the magic header is returned as-is. */
    public static byte[] decBytes(byte[] in) {
        // A null input is returned as null.
        if (!isEncBytes(in)) return in; // not encrypted
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, java.util.Arrays.copyOfRange(in, 4, 16)));
            // The ciphertext and tag start at offset 16. doFinal checks the tag, so altered data
            // or data under another key throws, and null is returned.
            return c.doFinal(in, 16, in.length - 16);
        } catch (Exception e) { return null; }
    }

    /** Decrypt a "enc1:" value. Values without the prefix are returned as-is
     *  (plaintext). Failure -> null. */
    public static String dec(String stored) {
        // Null is returned as null.
        if (stored == null || !stored.startsWith(PREFIX)) return stored;
        try {
            // Malformed Base64 throws here and ends in null.
            byte[] all = Base64.decode(stored.substring(PREFIX.length()), Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, java.util.Arrays.copyOfRange(all, 0, 12)));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) { return null; }
    }

    // ---- Link validation: safe schemes only --------------------------------
    public static boolean safeLink(String raw) {
        if (raw == null) return false;
        // Trimming and lowercasing with Locale.US let " Tel:123" match "tel:" whatever the device
        // locale is.
        String l = raw.trim().toLowerCase(java.util.Locale.US);
        // Only the scheme prefix is checked, and the rest of the link is not inspected; e.g.
        // "intent:..." and "file:..." are rejected.
        return l.startsWith("https://") || l.startsWith("http://")
                || l.startsWith("tel:") || l.startsWith("mailto:") || l.startsWith("geo:")
                || l.startsWith("whatsapp:") || l.startsWith("upi:");
    }

    // ---- Own-site URLs: https on our host, /downloads/ only ----------------
    public static boolean ownUrl(String raw) {
        try {
            Uri u = Uri.parse(raw);
            // The scheme comparison is case-sensitive while the host comparison is not. getPath
            // returns the decoded path, so "%2e%2e" shows up as ".." and is rejected.
            return "https".equals(u.getScheme()) && HOST.equalsIgnoreCase(u.getHost())
                    && u.getPath() != null && u.getPath().startsWith("/downloads/")
                    && !u.getPath().contains("..");
        } catch (Exception e) { return false; }
    }

    /**
     * Only file: URIs are restricted; null and every other scheme return true.
     */
    public static boolean allowedFile(android.content.Context ctx, Uri uri) {
        // local file:// renders must point at real user folders, never our
        // own sandbox/system (prevents reading protected app files).
        if (uri == null || !"file".equals(uri.getScheme())) return true;
        try {
            // The canonical path resolves ".." and symbolic links before the prefixes are
            // compared.
            String p = new java.io.File(uri.getPath()).getCanonicalPath();
            String data = new java.io.File(ctx.getApplicationInfo().dataDir)
                    .getCanonicalPath();
            // Example: a canonical path under /storage/ is allowed, while anything under the app's
            // data directory, /data/, /system/ or /proc/ is refused.
            return !(p.startsWith(data) || p.startsWith("/data/")
                    || p.startsWith("/system/") || p.startsWith("/proc/"));
        } catch (Exception e) { return false; }
    }

    // ---- Signature verification: is this the genuine, untampered app? -----
    public static boolean genuine(android.content.Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[][] certs = certs(pi);
            // More than one signer, or a digest that could not be computed, fails the check.
            if (certs.length != 1 || certs[0] == null) return false;
            StringBuilder h = new StringBuilder();
            // Masking with 0xff makes negative bytes print as two hex digits (-1 becomes "ff"),
            // giving 64 characters for a SHA-256 digest.
            for (byte b : certs[0]) h.append(String.format("%02x", b & 0xff));
            return OFFICIAL_CERT.equals(h.toString());
        } catch (Exception e) { return false; }
    }

    /** SHA-256 of every signing cert on this package.
     *  Empty if there are no signatures; entries stay null if hashing fails. */
    public static byte[][] certs(PackageInfo pi) {
        android.content.pm.Signature[] s =
                pi == null ? null : pi.signatures;
        if (s == null) return new byte[0][];
        byte[][] out = new byte[s.length][];
        // The try wraps the whole loop, so the first hashing failure stops it and leaves the
        // remaining entries null.
        try {
            for (int i = 0; i < s.length; i++)
                out[i] = java.security.MessageDigest.getInstance("SHA-256")
                        .digest(s[i].toByteArray());
        } catch (Exception e) { return out; }
        return out;
    }

    /** True when built in debug. */
    public static boolean debuggable(android.content.Context ctx) {
        // FLAG_DEBUGGABLE is set when the manifest marks the app debuggable.
        return (ctx.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
