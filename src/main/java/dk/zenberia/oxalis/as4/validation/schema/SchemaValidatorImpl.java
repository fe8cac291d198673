/*
 * Validates an SBD's payload against the XSD named by its document type. The payload is extracted,
 * serialised to bytes and streamed through a fresh Validator taken from the cached compiled
 * schema. A SAX error handler on that validator writes warnings and errors into the result that is
 * returned, so schema violations are collected rather than thrown. Failures to load the schema or
 * to serialise the payload reach the caller as exceptions.
 */
package dk.zenberia.oxalis.as4.validation.schema;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates the SBD payload against the XSD of the document type. Every SAX error or warning
 * becomes a validation message with "line:column" as line reference.
 */
public class SchemaValidatorImpl implements SchemaValidator {

    private static final Logger logger = LoggerFactory.getLogger(SchemaValidatorImpl.class);

    /**
     * All errors and fatal errors share one code and all warnings another, so findings differ only
     * by message and line reference.
     */
    static final String SCHEMA_ERROR_CODE = "E-XSD-001";
    static final String SCHEMA_WARNING_CODE = "W-XSD-001";

    private final SchemaResolver schemaResolver;
    private final SBDPayloadExtractor payloadExtractor;

    public SchemaValidatorImpl(SchemaResolver schemaResolver, SBDPayloadExtractor payloadExtractor) {
        this.schemaResolver = schemaResolver;
        this.payloadExtractor = payloadExtractor;
    }

    @Override
    public ValidationResult validate(Document sbd, DocumentTypeConfig documentTypeConfig, SBDMessageContext ctx) throws ExecutionException, TransformerException, IOException, SAXException {
        ValidationResult result = new ValidationResult();
        // The payload is serialised and validated as a stream, so SAX reports line numbers of the
        // payload as it would be sent on its own.
        byte[] payload = DocumentUtil.toByteArray(payloadExtractor.extractPayload(sbd));

        // Each call gets a fresh Validator because a Validator is not thread-safe, while the
        // shared compiled Schema is.
        Validator validator = schemaResolver.getSchema(documentTypeConfig.getSchemaPath()).newValidator();
        // The handler adds to result and its warning and error callbacks return normally, so
        // validation goes on and collects every violation.
        validator.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
                result.addWarning(SCHEMA_WARNING_CODE, e.getMessage(), lineReference(e));
            }

            @Override
            public void error(SAXParseException e) {
                result.addError(SCHEMA_ERROR_CODE, e.getMessage(), lineReference(e));
            }

            @Override
            public void fatalError(SAXParseException e) {
                // A fatal error, such as malformed XML, is recorded as an ordinary error with the
                // same code.
                result.addError(SCHEMA_ERROR_CODE, e.getMessage(), lineReference(e));
            }
        });
        validator.validate(new StreamSource(new ByteArrayInputStream(payload)));
        // Warnings are not counted in this log line.
        logger.info("Schema validation against {} gave {} errors", documentTypeConfig.getSchemaPath(), result.hasErrors() ? result.getErrors().size() : 0);
        return result;
    }

    private static String lineReference(SAXParseException e) {
        return e.getLineNumber() < 0 ? null : e.getLineNumber() + ":" + e.getColumnNumber();
    }
}
