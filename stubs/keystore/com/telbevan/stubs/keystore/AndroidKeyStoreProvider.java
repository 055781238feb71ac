// Stand-in for Android's keystore on the JVM: the "AndroidKeyStore" JCA provider.
package com.telbevan.stubs.keystore;

import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A JCA provider named "AndroidKeyStore" for the plain JVM and Robolectric, which have none.
 * It offers what the app uses of the phone's keystore:
 * <ul>
 *   <li>KeyStore "AndroidKeyStore": load(null), getKey, getCertificate;</li>
 *   <li>KeyPairGenerator "RSA": initialised with android.security.keystore.KeyGenParameterSpec, it
 *   makes a real RSA key pair with the JDK and stores it under the spec's alias with a self-signed
 *   X.509 certificate carrying the public key.</li>
 * </ul>
 * Entries live in memory for the life of the process and are shared by every KeyStore instance,
 * as on a phone they are shared by the whole app. Keys are plain JDK keys, so
 * Cipher.getInstance("RSA/ECB/PKCS1Padding") without a provider name works with them.
 *
 * Install it once before the code runs, the way the phone's OS would have it: {@link #install()}.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** One stored entry: a private key with its certificate chain. */
    static final class Entry {
        final java.security.Key key;
        final Certificate[] chain;

        Entry(java.security.Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /** alias -> entry, shared by all KeyStore instances of this provider class. */
    static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for Android's keystore on the JVM");
        putService(new Service(this, "KeyStore", NAME, AndroidKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AndroidKeyStoreSpi();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA",
                AndroidKeyStoreRsaKeyPairGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AndroidKeyStoreRsaKeyPairGenerator();
            }
        });
    }

    /**
     * Adds the provider at the end of the list, so it answers only to the name "AndroidKeyStore"
     * and never takes plain "RSA" requests from other code. Calling it again is harmless.
     */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
