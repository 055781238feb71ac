// Stand-in for Android's keystore on the JVM: the KeyStore engine.
package com.telbevan.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

/**
 * KeyStore "AndroidKeyStore": an in-memory store without passwords. Like the phone's, it is loaded
 * with load(null) (or a null LoadStoreParameter), cannot be read from or written to a stream, and
 * hands out entries with a null protection parameter.
 */
public final class AndroidKeyStoreSpi extends KeyStoreSpi {

    private final Map<String, AndroidKeyStoreProvider.Entry> entries = AndroidKeyStoreProvider.ENTRIES;

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) {
            throw new IllegalArgumentException("AndroidKeyStore does not load from a stream; use load(null)");
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) {
        // null and the phone's own load parameters are all fine: there is nothing to read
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

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        return e == null || e.chain == null ? null : e.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        if (e == null) {
            return null;
        }
        if (e.trusted != null) {
            return e.trusted;
        }
        return e.chain == null || e.chain.length == 0 ? null : e.chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        return e == null ? null : new Date(e.created.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        if (alias == null || key == null) {
            throw new KeyStoreException("alias and key must not be null");
        }
        if (key instanceof PrivateKey && (chain == null || chain.length == 0)) {
            throw new KeyStoreException("a private key needs a certificate chain");
        }
        entries.put(alias, new AndroidKeyStoreProvider.Entry(key, chain, null));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("AndroidKeyStore does not take encoded keys");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (alias == null || cert == null) {
            throw new KeyStoreException("alias and certificate must not be null");
        }
        AndroidKeyStoreProvider.Entry old = entries.get(alias);
        if (old != null && old.key != null) {
            throw new KeyStoreException("alias " + alias + " holds a key");
        }
        entries.put(alias, new AndroidKeyStoreProvider.Entry(null, null, cert));
    }

    @Override
    public void engineDeleteEntry(String alias) {
        entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        return e != null && e.key != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        return e != null && e.trusted != null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, AndroidKeyStoreProvider.Entry> me : entries.entrySet()) {
            AndroidKeyStoreProvider.Entry e = me.getValue();
            if (cert.equals(e.trusted) || (e.chain != null && e.chain.length > 0 && cert.equals(e.chain[0]))) {
                return me.getKey();
            }
        }
        return null;
    }

    /** Entries come out without a password, as on the phone: getEntry(alias, null). */
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
            throws UnrecoverableEntryException {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        if (e == null) {
            return null;
        }
        if (e.trusted != null) {
            return new KeyStore.TrustedCertificateEntry(e.trusted);
        }
        if (e.key instanceof PrivateKey) {
            return new KeyStore.PrivateKeyEntry((PrivateKey) e.key, e.chain.clone());
        }
        if (e.key instanceof javax.crypto.SecretKey) {
            return new KeyStore.SecretKeyEntry((javax.crypto.SecretKey) e.key);
        }
        throw new UnrecoverableEntryException("entry " + alias + " holds an unknown kind of key");
    }

    /** Takes an entry with any protection parameter (the phone's KeyProtection included) or none. */
    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException {
        if (entry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry p = (KeyStore.PrivateKeyEntry) entry;
            engineSetKeyEntry(alias, p.getPrivateKey(), null, p.getCertificateChain());
        } else if (entry instanceof KeyStore.SecretKeyEntry) {
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
        } else if (entry instanceof KeyStore.TrustedCertificateEntry) {
            engineSetCertificateEntry(alias, ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate());
        } else {
            throw new KeyStoreException("unsupported entry " + entry);
        }
    }

    @Override
    public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
        AndroidKeyStoreProvider.Entry e = entries.get(alias);
        if (e == null) {
            return false;
        }
        if (entryClass == KeyStore.TrustedCertificateEntry.class) {
            return e.trusted != null;
        }
        if (entryClass == KeyStore.PrivateKeyEntry.class) {
            return e.key instanceof PrivateKey;
        }
        if (entryClass == KeyStore.SecretKeyEntry.class) {
            return e.key instanceof javax.crypto.SecretKey;
        }
        return false;
    }
}
