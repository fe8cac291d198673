package dk.zenberia.oxalis.as4.validation.version;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.validation.ValidationException;

/**
 * Checks the versions stated in the SBD header of a message.
 */
public interface VersionValidator {

    /**
     * @return the findings; no errors when the versions are supported
     */
    ValidationResult isVersionValid(Message message) throws ValidationException;
}
