// Stand-in for Android's keystore on the JVM: the RSA KeyPairGenerator.
package com.telbevan.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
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
 * KeyPairGenerator "RSA" of the AndroidKeyStore provider. It must be initialised with a
 * KeyGenParameterSpec (API 23 and later) or a KeyPairGeneratorSpec (before 23), as on the phone;
 * initialize(int) is refused the same way. generateKeyPair() makes a real RSA key pair with the
 * JDK, signs a self-signed certificate for it with the spec's subject, serial number and dates,
 * and stores both under the spec's alias, replacing what was there.
 */
public final class AndroidKeyStoreRsaKeyPairGenerator extends KeyPairGeneratorSpi {

    /** Android's defaults when a KeyGenParameterSpec leaves them out. */
    private static final int DEFAULT_KEY_SIZE = 2048;

    private final Provider self;
    private String alias;
    private int keySize;
    private BigInteger publicExponent;
    private X500Principal subject;
    private BigInteger serial;
    private Date notBefore;
    private Date notAfter;
    private SecureRandom random;

    /** Getter names per spec class: alias, key size, subject, serial, not before, not after, -, key type. */
    private static final java.util.Map<String, String[]> SPEC_GETTERS = java.util.Map.of(
            "android.security.keystore.KeyGenParameterSpec", new String[] {"getKeystoreAlias", "getKeySize",
                "getCertificateSubject", "getCertificateSerialNumber", "getCertificateNotBefore",
                "getCertificateNotAfter", null, null},
            "android.security.KeyPairGeneratorSpec", new String[] {"getKeystoreAlias", "getKeySize",
                "getSubjectDN", "getSerialNumber", "getStartDate", "getEndDate", null, "getKeyType"});

    private static Object call(Object target, String getter) throws InvalidAlgorithmParameterException {
        try {
            return target.getClass().getMethod(getter).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new InvalidAlgorithmParameterException("can not read " + getter + " of " + target, e);
        }
    }

    AndroidKeyStoreRsaKeyPairGenerator(Provider self) {
        this.self = self;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new IllegalArgumentException(
                "AndroidKeyStore RSA needs a KeyGenParameterSpec or KeyPairGeneratorSpec, not a key size");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        AlgorithmParameterSpec algorithmSpec;
        if (params instanceof KeyGenParameterSpec) {
            KeyGenParameterSpec s = (KeyGenParameterSpec) params;
            alias = s.getKeystoreAlias();
            keySize = s.getKeySize();
            algorithmSpec = s.getAlgorithmParameterSpec();
            subject = s.getCertificateSubject();
            serial = s.getCertificateSerialNumber();
            notBefore = s.getCertificateNotBefore();
            notAfter = s.getCertificateNotAfter();
        } else if (params instanceof android.security.KeyPairGeneratorSpec) {
            android.security.KeyPairGeneratorSpec s = (android.security.KeyPairGeneratorSpec) params;
            if (s.getKeyType() != null && !"RSA".equalsIgnoreCase(s.getKeyType())) {
                throw new InvalidAlgorithmParameterException("key type " + s.getKeyType() + " is not RSA");
            }
            alias = s.getKeystoreAlias();
            keySize = s.getKeySize();
            algorithmSpec = s.getAlgorithmParameterSpec();
            subject = s.getSubjectDN();
            serial = s.getSerialNumber();
            notBefore = s.getStartDate();
            notAfter = s.getEndDate();
        } else if (params != null && SPEC_GETTERS.containsKey(params.getClass().getName())) {
            // the same Android spec class from another class loader (another Robolectric sandbox)
            String[] g = SPEC_GETTERS.get(params.getClass().getName());
            Object keyType = g[7] == null ? null : call(params, g[7]);
            if (keyType != null && !"RSA".equalsIgnoreCase((String) keyType)) {
                throw new InvalidAlgorithmParameterException("key type " + keyType + " is not RSA");
            }
            alias = (String) call(params, g[0]);
            keySize = (Integer) call(params, g[1]);
            algorithmSpec = (AlgorithmParameterSpec) call(params, "getAlgorithmParameterSpec");
            subject = (X500Principal) call(params, g[2]);
            serial = (BigInteger) call(params, g[3]);
            notBefore = (Date) call(params, g[4]);
            notAfter = (Date) call(params, g[5]);
        } else {
            throw new InvalidAlgorithmParameterException(
                    "AndroidKeyStore RSA needs a KeyGenParameterSpec or KeyPairGeneratorSpec, got " + params);
        }
        if (alias == null || alias.isEmpty()) {
            throw new InvalidAlgorithmParameterException("the spec has no keystore alias");
        }
        publicExponent = RSAKeyGenParameterSpec.F4;
        if (algorithmSpec instanceof RSAKeyGenParameterSpec) {
            RSAKeyGenParameterSpec rsa = (RSAKeyGenParameterSpec) algorithmSpec;
            if (keySize <= 0) {
                keySize = rsa.getKeysize();
            } else if (rsa.getKeysize() != keySize) {
                throw new InvalidAlgorithmParameterException("key size " + keySize
                        + " differs from the RSAKeyGenParameterSpec's " + rsa.getKeysize());
            }
            publicExponent = rsa.getPublicExponent();
        } else if (algorithmSpec != null) {
            throw new InvalidAlgorithmParameterException("not an RSA parameter spec: " + algorithmSpec);
        }
        if (keySize <= 0) {
            keySize = DEFAULT_KEY_SIZE;
        }
        if (keySize < 512 || keySize > 8192) {
            throw new InvalidAlgorithmParameterException("unsupported RSA key size " + keySize);
        }
        // the phone's defaults for a certificate the spec does not describe
        if (subject == null) {
            subject = new X500Principal("CN=fake");
        }
        if (serial == null) {
            serial = BigInteger.ONE;
        }
        if (notBefore == null) {
            notBefore = new Date(0L);
        }
        if (notAfter == null) {
            notAfter = new Date(2461449600000L); // 2048-01-01
        }
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (alias == null) {
            throw new IllegalStateException("not initialised: call initialize(KeyGenParameterSpec) first");
        }
        try {
            KeyPairGenerator jdk = jdkRsaGenerator();
            RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(keySize, publicExponent);
            if (random != null) {
                jdk.initialize(spec, random);
            } else {
                jdk.initialize(spec);
            }
            KeyPair pair = jdk.generateKeyPair();
            X509Certificate cert = SelfSignedCertificate.make(pair, subject, serial, notBefore, notAfter);
            AndroidKeyStoreProvider.ENTRIES.put(alias,
                    new AndroidKeyStoreProvider.Entry(pair.getPrivate(), new Certificate[] {cert}, null));
            return pair;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("could not make an RSA key pair for " + alias, e);
        }
    }

    /** The first installed RSA key pair generator that is not this provider's own. */
    private KeyPairGenerator jdkRsaGenerator() throws GeneralSecurityException {
        for (Provider p : Security.getProviders("KeyPairGenerator.RSA")) {
            if (p != self && !AndroidKeyStoreProvider.NAME.equals(p.getName())) {
                return KeyPairGenerator.getInstance("RSA", p);
            }
        }
        throw new java.security.NoSuchAlgorithmException("no RSA key pair generator besides AndroidKeyStore");
    }
}
