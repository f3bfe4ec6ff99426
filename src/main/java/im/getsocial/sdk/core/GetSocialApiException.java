package im.getsocial.sdk.core;

/**
 * An error reported by the back end, with its message and code.
 */
public class GetSocialApiException extends Exception {
    private final int errorCode;

    public GetSocialApiException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
