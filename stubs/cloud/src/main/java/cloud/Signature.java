// Stand-in of the vendor cloud for local runs and tests: the request signature check.
package cloud;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The `signature` header as the SDK's SecurityHeaderInterceptor builds it:
 * Base64( AES/CBC/PKCS5Padding( "appAccessKey&secretCode&epochMillis" ) ), the AES key being the
 * bytes of secretCode (16, 24 or 32 characters) and the IV the bytes of a fixed 16-character string.
 * Base64 is the standard alphabet with padding; the SDK strips the line breaks Android adds.
 *
 * The check decrypts the header, compares key and code exactly and wants the time within the
 * window of this machine's clock.
 */
public final class Signature {
    private final String accessKey;
    private final String secretCode;
    private final byte[] iv;
    private final long windowMillis;

    public Signature(String accessKey, String secretCode, String iv, long windowMillis) {
        this.accessKey = accessKey;
        this.secretCode = secretCode;
        this.iv = iv.getBytes(StandardCharsets.UTF_8);
        this.windowMillis = windowMillis;
    }

    /** Null when the header is valid, else the reason it is refused. */
    public String check(String header) {
        if (header == null) {
            return "no signature header";
        }
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(header);
        } catch (IllegalArgumentException e) {
            return "signature is not Base64";
        }
        String plain;
        try {
            plain = new String(cipher().doFinal(raw), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return "signature does not decrypt with the secret code (" + e.getClass().getSimpleName() + ")";
        }
        String prefix = accessKey + "&" + secretCode + "&";
        if (!plain.startsWith(prefix)) {
            return "signature carries another access key or secret code";
        }
        String time = plain.substring(prefix.length());
        if (time.isEmpty() || !time.chars().allMatch(Character::isDigit) || time.length() > 18) {
            return "signature time is not a number";
        }
        long millis = Long.parseLong(time);
        long skew = System.currentTimeMillis() - millis;
        if (Math.abs(skew) > windowMillis) {
            return "signature time " + millis + " is " + (skew / 1000) + " s away from this clock"
                    + " (window " + (windowMillis / 1000) + " s)";
        }
        return null;
    }

    private Cipher cipher() throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretCode.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return c;
    }
}
