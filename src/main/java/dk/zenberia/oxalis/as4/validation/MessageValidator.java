package dk.zenberia.oxalis.as4.validation;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.util.DataPairs;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;

import java.util.List;

/**
 * Validates a stored message and returns the log entries and the validation result.
 */
public interface MessageValidator {

    /**
     * validationType selects which stages run. Findings from a stage that ran go into the returned
     * result, not into the exception.
     */
    DataPairs.Tuple2<List<MessageLog>, ValidationResult> validate(Message message, ValidationType validationType, SBDMessageContext msctx) throws ValidationException;
}
