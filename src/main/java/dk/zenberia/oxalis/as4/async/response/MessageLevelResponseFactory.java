/*
 * Contract for building a message level response DOM document from a stored Message, with shared
 * UBL ApplicationResponse names and code values.
 */
package dk.zenberia.oxalis.as4.async.response;

import dk.zenberia.oxalis.as4.persistence.model.Message;

import org.w3c.dom.Document;

public interface MessageLevelResponseFactory {
    String MLR_NAMESPACE = "urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2";
    String MLR_LOCAL_NAME = "ApplicationResponse";

    /**
     * Response codes AP for accepted and RE for rejected, each paired with its description text.
     */
    String RESPONSE_CODE_OK = "AP";
    String RESPONSE_CODE_OK_DESCRIPTION = "Document valid";
    String RESPONSE_CODE_REJECTED = "RE";
    String RESPONSE_CODE_REJECTED_DESCRIPTION = "Document rejected due to validation errors";

    /**
     * Status reason codes: BV fatal business rule, BW business warning, SV syntax violation.
     */
    String RESPONSE_STATUS_BUSINESS_VIOLATION_FATAL = "BV";
    String RESPONSE_STATUS_BUSINESS_VIOLATION_WARNING = "BW";
    String RESPONSE_STATUS_SYNTAX_VIOLATION = "SV";

    Document createMessageLevelResponse(Message message) throws MessageLevelResponseCreationException;
}
