// Stand-in of the vendor cloud for local runs and tests: prints a valid signature header.
package cloud;

/**
 * Prints a `signature` header value for the current time, made the way the SDK makes it, with the
 * same settings as Main (cloud.appAccessKey, cloud.secretCode, cloud.signatureIv). For trying the
 * REST calls by hand:
 *   curl -H "signature: $(java -cp 'stubs/cloud/target/classes:stubs/cloud/target/lib/*' cloud.Sign)" ...
 */
public final class Sign {
    private Sign() {
    }

    public static void main(String[] args) {
        System.out.println(Main.signatureFromProperties().make(System.currentTimeMillis()));
    }
}
