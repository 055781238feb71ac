// Stand-in for Android's keystore on the JVM: a minimal self-signed X.509 certificate.
package com.telbevan.stubs.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * Builds a version 3 X.509 certificate without extensions, issuer = subject, signed
 * sha256WithRSAEncryption with the pair's own private key, by writing the DER by hand (the JDK
 * has no public certificate builder), then parses it back with the X.509 CertificateFactory.
 */
final class SelfSignedCertificate {

    /** 1.2.840.113549.1.1.11 sha256WithRSAEncryption */
    private static final byte[] SHA256_WITH_RSA_OID = {
        0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b
    };

    private SelfSignedCertificate() {
    }

    static X509Certificate make(KeyPair pair, X500Principal subject, BigInteger serial, Date notBefore,
            Date notAfter) throws GeneralSecurityException {
        byte[] algorithm = sequence(tlv(0x06, SHA256_WITH_RSA_OID), tlv(0x05, new byte[0]));
        byte[] name = subject.getEncoded();
        byte[] tbs = sequence(
                tlv(0xa0, tlv(0x02, new byte[] {2})), // [0] EXPLICIT version v3
                tlv(0x02, serial.toByteArray()),
                algorithm,
                name,
                sequence(time(notBefore), time(notAfter)),
                name,
                pair.getPublic().getEncoded()); // SubjectPublicKeyInfo as the JDK encodes it

        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1]; // leading 0: no unused bits
        System.arraycopy(signature, 0, bitString, 1, signature.length);

        byte[] der = sequence(tbs, algorithm, tlv(0x03, bitString));
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der));
    }

    /** UTCTime, as RFC 5280 asks for 1950..2049, where the spec's dates (1970, 2048) fall. */
    private static byte[] time(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] sequence(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return tlv(0x30, out.toByteArray());
    }

    /**
     * One DER tag-length-value with the definite length form. For a 2048-bit key every length is
     * below 0x80 or takes two bytes (0x100..0xffff).
     */
    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
        out.write(tag);
        int n = value.length;
        if (n < 0x80) {
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
