/*
 * Declares the schema validation step for an SBD and returns payload findings as a
 * ValidationResult.
 */
package dk.zenberia.oxalis.as4.validation.schema;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Validates the payload of an SBD against the XSD of its document type.
 */
public interface SchemaValidator {

    /**
     * Findings go into the result, while the exceptions mean the schema could not be loaded or the
     * payload could not be serialised or read.
     */
    ValidationResult validate(Document sbd, DocumentTypeConfig documentTypeConfig, SBDMessageContext ctx) throws ExecutionException, TransformerException, IOException, SAXException;
}
