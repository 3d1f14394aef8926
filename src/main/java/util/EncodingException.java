package util;

/**
 * A text could not be encoded (an unsupported charset).
 */
public class EncodingException extends RuntimeException {

    public EncodingException(String message, Exception cause) {
        super(message, cause);
    }
}
