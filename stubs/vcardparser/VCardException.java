// Stand-in for the exception of the vCard parser that app/util/IntentFactory names (a small vCard library that is not
// served): a vCard could not be read.
package vcardparser;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }

    public VCardException(String message, Throwable cause) {
        super(message, cause);
    }
}
