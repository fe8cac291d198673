/*
 * Declares the schematron validation step for a parsed SBD, which reports its findings as a
 * ValidationResult.
 */
package dk.zenberia.oxalis.as4.validation.schematron;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolverException;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;

import java.util.concurrent.ExecutionException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Runs the schematrons of the document type on the payload of an SBD.
 */
public interface SchematronValidator {

    /**
     * The documentTypeConfig argument may be null; the implementation then resolves it from the
     * SBD, which is where DocumentTypeConfigResolverException can come from.
     */
    ValidationResult validate(Document sbd, DocumentTypeConfig documentTypeConfig, SBDMessageContext ctx) throws ExecutionException, TransformerException, DocumentTypeConfigResolverException;
}
