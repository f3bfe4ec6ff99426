package im.getsocial.sdk.core.resource;

/**
 * A reply that does not have the expected shape.
 */
public class ParsingException extends Exception {
    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(Throwable cause) {
        super(cause);
    }
}
