package dk.zenberia.oxalis.as4.handlers;

/**
 * Failure while sending or reading an outbound message. Carries the message UUID and the error
 * code that the REST layer returns in an ErrorResponse.
 */
public class OutboundException extends Exception {

    private final String messageUuid;
    private final String errorCode;

    /**
     * errorCode is the code string, e.g. "E-OUT-001", not an ErrorCodes constant. messageUuid may
     * be a generated UUID that the SBD did not contain.
     */
    public OutboundException(String messageUuid, String errorCode, String message) {
        super(message);
        this.messageUuid = messageUuid;
        this.errorCode = errorCode;
    }

    public OutboundException(String messageUuid, String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.messageUuid = messageUuid;
        this.errorCode = errorCode;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
