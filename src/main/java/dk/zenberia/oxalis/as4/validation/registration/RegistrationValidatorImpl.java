/*
 * Checks that the lookup service can find an outbound message's receiver for its sender, process
 * and document type, and turns a failed lookup into an error on a ValidationResult. Outside the
 * NemHandel eDelivery mode, or when the enabled setting is not exactly "true", the check is
 * skipped and null is returned. Identifier parsing and the lookup share one try block, so a
 * malformed identifier is reported the same way as a failed lookup.
 */
package dk.zenberia.oxalis.as4.validation.registration;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.persistence.model.Message;

import network.oxalis.ng.api.lang.OxalisTransmissionException;
import network.oxalis.ng.api.lookup.LookupService;
import network.oxalis.ng.api.settings.Settings;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.ProcessIdentifier;
import network.oxalis.vefa.peppol.lookup.api.NotFoundException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In the NemHandel modes, and when enabled, looks the receiver up for the message's document type
 * and process; a failed lookup is a validation error.
 */
public class RegistrationValidatorImpl implements RegistrationValidator {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationValidatorImpl.class);

    private final LookupService lookupService;
    private final Settings<RegistrationValidationConf> settings;
    private final Mode mode;

    public RegistrationValidatorImpl(LookupService lookupService, Settings<RegistrationValidationConf> settings, Mode mode) {
        this.lookupService = lookupService;
        this.settings = settings;
        this.mode = mode;
    }

    @Override
    public ValidationResult validate(Message message, DocumentTypeConfig documentTypeConfig) {
        // Null means the check does not apply, unlike an empty result, which means it passed. A
        // setting such as "TRUE" or " true" also skips the check.
        if (!mode.isNemhandelEdeliveryMode() || !"true".equals(settings.getString(RegistrationValidationConf.ENABLED))) {
            return null;
        }

        ValidationResult result = new ValidationResult();
        try {
            // The process id is optional: a null id gives a header without a process, while a
            // present but malformed id throws PeppolParsingException.
            ProcessIdentifier process = message.getPeppolProcessId() == null ? null : ProcessIdentifier.parse(message.getPeppolProcessId());
            Header header = Header.of(
                    ParticipantIdentifier.parse(message.getSender()),
                    ParticipantIdentifier.parse(message.getReceiver()),
                    process,
                    DocumentTypeIdentifier.parse(message.getDocumentTypeId()));
            // Only whether lookup throws matters here; the returned endpoint is not used.
            lookupService.lookup(header);
        } catch (OxalisTransmissionException | PeppolParsingException e) {
            logger.info("Receiver {} is not registered for document type {}: {}", message.getReceiver(), message.getDocumentTypeId(), e.getMessage());
            // An unregistered participant is reported as such; any other failure names the combination.
            if (ExceptionUtils.indexOfThrowable(e, NotFoundException.class) >= 0) {
                // The whole cause chain is searched for NotFoundException, so a wrapped one still
                // selects the SMP-not-found code, whose message takes no arguments.
                result.addError(ErrorCodes.OUTBOUND_SMP_NOT_FOUND_ERROR.getErrorCode(), ErrorCodes.OUTBOUND_SMP_NOT_FOUND_ERROR.formatErrorMessage());
                return result;
            }
            // Every other failure, including an identifier that does not parse, gets the
            // receiver-does-not-exist code with the receiver and document type in its message.
            result.addError(ErrorCodes.OUTBOUND_RECEIVER_DOES_NOT_EXIST_ERROR.getErrorCode(),
                    ErrorCodes.OUTBOUND_RECEIVER_DOES_NOT_EXIST_ERROR.formatErrorMessage(message.getReceiver(), message.getDocumentTypeId()));
        }
        // An empty result here means the receiver was found.
        return result;
    }
}
