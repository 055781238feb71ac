// Stand-in of the vendor cloud for local runs and tests: a refused request.
package cloud;

/**
 * A refusal the cloud answers with an error envelope. The code is a FinishStates name
 * (PasswordError, AccountNotExist, ...), which the SDK maps back with FinishStates.fromName.
 */
public final class CloudError extends Exception {
    private final String code;

    public CloudError(String code, String message) {
        super(message);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
