package dk.zenberia.oxalis.as4.validation;

/**
 * Thrown when a message cannot be validated at all (as opposed to a message that fails validation).
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }

    /**
     * This keeps the underlying exception as the cause so its stack trace is not lost.
     */
    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
