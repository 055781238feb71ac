// Stand-in for Android's keystore on the JVM: the RSA KeyPairGenerator.
package com.telbevan.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * KeyPairGenerator "RSA" of the AndroidKeyStore provider. It is initialised with a
 * KeyGenParameterSpec, as the app does on API 23 and later; initialize(int) is refused, as on the
 * phone. generateKeyPair() makes a real RSA key pair with the JDK, signs a self-signed certificate
 * for it with the spec's subject, serial number and dates, and stores both under the spec's alias,
 * replacing what was there.
 */
public final class AndroidKeyStoreRsaKeyPairGenerator extends KeyPairGeneratorSpi {

    private String alias;
    private int keySize;
    private X500Principal subject;
    private BigInteger serial;
    private Date notBefore;
    private Date notAfter;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new IllegalArgumentException(
                "AndroidKeyStore RSA needs a KeyGenParameterSpec, not a key size");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
        KeyGenParameterSpec s = (KeyGenParameterSpec) params;
        alias = s.getKeystoreAlias();
        keySize = s.getKeySize();
        subject = s.getCertificateSubject();
        serial = s.getCertificateSerialNumber();
        notBefore = s.getCertificateNotBefore();
        notAfter = s.getCertificateNotAfter();
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            KeyPairGenerator jdk = jdkRsaGenerator();
            jdk.initialize(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4), random);
            KeyPair pair = jdk.generateKeyPair();
            X509Certificate cert = SelfSignedCertificate.make(pair, subject, serial, notBefore, notAfter);
            AndroidKeyStoreProvider.ENTRIES.put(alias,
                    new AndroidKeyStoreProvider.Entry(pair.getPrivate(), new Certificate[] {cert}));
            return pair;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("could not make an RSA key pair for " + alias, e);
        }
    }

    /** The first installed RSA key pair generator that is not this provider's own. */
    private KeyPairGenerator jdkRsaGenerator() throws GeneralSecurityException {
        for (Provider p : Security.getProviders("KeyPairGenerator.RSA")) {
            if (!AndroidKeyStoreProvider.NAME.equals(p.getName())) {
                return KeyPairGenerator.getInstance("RSA", p);
            }
        }
        throw new java.security.NoSuchAlgorithmException("no RSA key pair generator besides AndroidKeyStore");
    }
}
