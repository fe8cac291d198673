/*
 * Each constant pairs a stable code string with an English message template. getErrorCode gives
 * the code, and formatErrorMessage fills the template's %s placeholders in argument order. The
 * exception classes and NemhandelPersister build their messages through formatErrorMessage, and
 * the persister also prefixes the code. Constants are grouped by the party that logs them: C2
 * codes for the sending side, C3 codes for the receiving side, the inbox access codes, outbound
 * failures, message level responses and signing.
 */
package dk.zenberia.oxalis.as4.error;

/**
 * Codes and message templates for the document log and for outbound errors. Codes starting with
 * 'E' are errors, 'W' warnings and 'I' information (see ValidationMessage.fromErrorCode). The
 * templates use String.format placeholders (%s).
 */
public enum ErrorCodes {

    // C2: sending access point
    C2_SIGNING_DOCUMENT_INIT("I-C2-001", "Signing of document started"),
    C2_SIGNING_DOCUMENT_DONE("I-C2-002", "Signing of document done"),
    C2_SMP_LOOK_UP_INIT("I-C2-003", "SMP lookup started"),
    C2_SMP_LOOK_UP_DONE("I-C2-004", "SMP lookup done"),
    C2_AS4_TRANSMISSION_TO_C3_INIT("I-C2-005", "AS4 transmission to C3 started"),
    /**
     * Takes one argument.
     */
    C2_AS4_TRANSMISSION_TO_C3_DONE("I-C2-006", "AS4 transmission to C3 done for document %s"),
    C2_SCHEMA_VALIDATION_INIT("I-C2-007", "Schema validation started"),
    C2_SCHEMA_VALIDATION_DONE("I-C2-008", "Schema validation done"),
    C2_SCHEMATRON_VALIDATION_INIT("I-C2-009", "Schematron validation started"),
    C2_SCHEMATRON_VALIDATION_DONE("I-C2-010", "Schematron validation done"),
    C2_SIGNATURE_VALIDATION_INIT("I-C2-011", "Signature validation started"),
    C2_SIGNATURE_VALIDATION_DONE("I-C2-012", "Signature validation done"),
    /**
     * Takes one argument.
     */
    C2_RECEIVES_MLR_OR_AR("I-C2-013", "Message level response %s received for this document"),
    C2_RECEIVES_MLR_OR_AR_NO_ORIGINAL_MESSAGE("W-C2-001", "Message level response received, but the original document was not found"),
    /**
     * Has the same text as SENDER_MISSING_COUNTRY_C1_SCOPE_C3; only the code tells which side
     * logged it.
     */
    SENDER_MISSING_COUNTRY_C1_SCOPE_C2("E-C2-001", "The sender is missing the COUNTRY_C1 scope in the StandardBusinessDocumentHeader"),

    // C3: receiving access point
    C3_SCHEMA_VALIDATION_INIT("I-C3-001", "Schema validation started"),
    C3_SCHEMA_VALIDATION_DONE("I-C3-002", "Schema validation done"),
    C3_SCHEMATRON_VALIDATION_INIT("I-C3-003", "Schematron validation started"),
    C3_SCHEMATRON_VALIDATION_DONE("I-C3-004", "Schematron validation done"),
    C3_SIGNATURE_VALIDATION_INIT("I-C3-005", "Signature validation started"),
    C3_SIGNATURE_VALIDATION_DONE("I-C3-006", "Signature validation done"),
    /**
     * Takes one argument, the receiver identifier. The code does not follow the numbered pattern
     * of the others, but it still starts with 'E'.
     */
    C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN("E-C3-RECEIVER-UNKNOWN", "The receiving access point does not know the receiver %s"),
    SENDER_MISSING_COUNTRY_C1_SCOPE_C3("E-C3-001", "The sender is missing the COUNTRY_C1 scope in the StandardBusinessDocumentHeader"),

    // C3/C4: access by the end user through the inbox API
    C3_C4_ACCESS_DOCUMENT_INIT("I-C4-001", "Document access started"),
    /**
     * These constants are named C3_C4 but their codes use the C4 prefix.
     */
    C3_C4_ACCESS_DOCUMENT_DONE("I-C4-002", "Document access done"),
    /**
     * Takes one argument.
     */
    C3_C4_MARKED_DOCUMENT_RECEIVED_INIT("I-C4-003", "Marking document as %s started"),
    C3_C4_MARKED_DOCUMENT_RECEIVED_DONE("I-C4-004", "Marking document as %s done"),

    // Outbound failures
    OUTBOUND_EXCEPTION("E-OUT-001", "Error while sending document"),
    OUTBOUND_SMP_NOT_FOUND_ERROR("E-OUT-002", "The receiver was not found in the SMP"),
    /**
     * Takes two arguments: the receiver first, then the document type.
     */
    OUTBOUND_RECEIVER_DOES_NOT_EXIST_ERROR("E-OUT-003", "The receiver %s does not support document type %s"),
    OUTBOUND_SMP_ERROR("E-OUT-004", "Error during SMP lookup"),

    // Message level responses
    MLR_CREATION_ERROR("E-MLR-001", "Could not create message level response for document %s"),
    /**
     * Takes one argument.
     */
    MLR_NO_SCHEME_ID_FOUND("E-MLR-002", "No scheme id found in participant identifier %s"),
    /**
     * Takes one argument.
     */
    MLR_CONVERSION_ERROR("E-MLR-003", "Could not convert message level response: %s"),

    // Signing
    SIGNING_EDELIVERY_SBD_EMPTY_OR_NULL("E-SIG-001", "The document to sign is empty or null");

    private final String errorCode;
    private final String errorMessage;

    ErrorCodes(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The raw template, with any placeholders left unfilled.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String formatErrorMessage(Object... args) {
        // String.format throws MissingFormatArgumentException when fewer arguments than
        // placeholders are given, and ignores extra ones. Templates without %s come back
        // unchanged. For example,
        // C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.formatErrorMessage("0088:5798000000001")
        // gives "The receiving access point does not know the receiver 0088:5798000000001".
        return String.format(errorMessage, args);
    }
}
