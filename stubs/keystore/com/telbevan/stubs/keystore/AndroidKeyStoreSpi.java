// Stand-in for Android's keystore on the JVM: the KeyStore engine.
package com.telbevan.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * KeyStore "AndroidKeyStore": an in-memory store without passwords. The app loads it with
 * load(null) and reads the key pairs the RSA KeyPairGenerator stored with getKey and getCertificate;
 * it makes no other call, so the other operations throw.
 */
public final class AndroidKeyStoreSpi extends KeyStoreSpi {

    private final Map<String, AndroidKeyStoreProvider.Entry> entries = AndroidKeyStoreProvider.ENTRIES;

    /**
     * The stream and password are ignored here, while Android's keystore refuses a non-null stream
     * with an IllegalArgumentException.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // load(null): there is nothing to read
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("AndroidKeyStore can not be stored to a stream");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        return e == null ? null : e.key;
    }

    /**
     * Android's keystore returns the alias's certificate chain here, and answers the creation
     * date, alias, size and entry-kind queries below; this stub throws for each of them.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        return e == null ? null : e.chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("AndroidKeyStore does not take encoded keys");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Enumeration<String> engineAliases() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int engineSize() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException("not used by the app");
    }
}
