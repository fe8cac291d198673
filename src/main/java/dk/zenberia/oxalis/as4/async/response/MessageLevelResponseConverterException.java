package dk.zenberia.oxalis.as4.async.response;

import dk.zenberia.oxalis.as4.error.ErrorCodes;

/**
 * Thrown when a message level response cannot be converted. The message is the error code's
 * template filled with the given arguments.
 */
public class MessageLevelResponseConverterException extends Exception {

    private final ErrorCodes errorCode;

    public MessageLevelResponseConverterException(ErrorCodes errorCode, Object... args) {
        // Too few arguments for the template's %s placeholders make String.format throw before
        // this exception exists; extra arguments are ignored.
        super(errorCode.formatErrorMessage(args));
        this.errorCode = errorCode;
    }

    public MessageLevelResponseConverterException(ErrorCodes errorCode, Throwable cause, Object... args) {
        super(errorCode.formatErrorMessage(args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCodes getErrorCode() {
        return errorCode;
    }
}
