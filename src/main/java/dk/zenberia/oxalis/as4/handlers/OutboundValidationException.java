package dk.zenberia.oxalis.as4.handlers;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;

import java.util.List;

/**
 * Validation of an outbound document found errors. Carries the validation result (the 400 answer)
 * and the log entries made so far, so the caller can persist them.
 */
public class OutboundValidationException extends OutboundException {

    private final ValidationResult validationResult;
    private final List<MessageLog> messageLogs;

    public OutboundValidationException(ValidationResult validationResult, List<MessageLog> messageLogs) {
        // Always reported as E-OUT-001 with a fixed text, while the details are in the validation
        // result. The logs are not persisted here; the catcher must do that, as SendSbdHandler
        // does.
        super(validationResult.getMessageUuid(), ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(), "Validation of the document failed");
        this.validationResult = validationResult;
        this.messageLogs = messageLogs;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public List<MessageLog> getMessageLogs() {
        return messageLogs;
    }
}
