package dk.zenberia.oxalis.as4.validation.registration;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;

/**
 * Checks that the receiver of an outbound message is registered for its document type.
 */
public interface RegistrationValidator {

    /**
     * @return the findings, or null when the check does not apply
     */
    ValidationResult validate(Message message, DocumentTypeConfig documentTypeConfig);
}
