package app.exception;

/**
 * A record could not be turned into a model object.
 */
public class ModelException extends Exception {

    public ModelException(String message) {
        super(message);
    }
}
