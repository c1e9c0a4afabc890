/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
 * whose KeyStore and AES KeyGenerator keep secret keys in memory for the life of the JVM, so Sec's at-rest
 * encryption works as on a phone and what the app saves survives a restart of the activity. Registered by
 * the launcher and the tests (the host's part), never by the app.
 */
package stub;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreStandIn extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in of the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Gen.class.getName());
    }

    /** Installs the provider once per JVM (a new test sandbox replaces the old class loader's copy). */
    public static synchronized void install() {
        Provider old = Security.getProvider("AndroidKeyStore");
        if (old != null && old.getClass() == KeyStoreStandIn.class) return;
        if (old != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Gives the time of this call rather than when the key was stored, unlike a real key
         * store, which keeps each entry's own creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) { }
        @Override public void engineLoad(InputStream in, char[] pw) { }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = KEYS.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
    }

    public static final class Gen extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom rnd = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { if (random != null) rnd = random; }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom random) {
            KeyGenParameterSpec s = (KeyGenParameterSpec) p;
            alias = s.getKeystoreAlias();
            if (s.getKeySize() > 0) bits = s.getKeySize();
            engineInit(random);
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { bits = keysize; engineInit(random); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8];
            rnd.nextBytes(b);
            // The key is a plain SecretKeySpec whose bytes getEncoded hands out, and the spec's
            // purposes, block modes and paddings are not enforced, unlike the phone's
            // AndroidKeyStore, whose keys never expose their material and refuse uses the spec did
            // not allow.
            SecretKey k = new SecretKeySpec(b, "AES");
            if (alias != null) KEYS.put(alias, k);
            return k;
        }
    }
}
