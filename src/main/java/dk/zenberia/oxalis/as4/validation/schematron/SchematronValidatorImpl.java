/*
 * Validates an SBD payload against the schematron XSLTs listed in its document type configuration.
 * validate extracts and serializes the payload once, runs every configured XSLT over those bytes
 * into a fresh SVRL DOM, and readSvrl folds that DOM's assertions and reports into one shared
 * ValidationResult. The helpers code and text derive each finding's code and message. Findings
 * from all schematrons accumulate in the order the configuration lists them.
 */
package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolverException;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs each schematron XSLT of the document type on the SBD payload and reads the SVRL output:
 * a failed-assert is an error (a warning when its flag is "warning"), a successful-report is a
 * warning. The rule id is the code and the location the line reference.
 */
public class SchematronValidatorImpl implements SchematronValidator {

    private static final Logger logger = LoggerFactory.getLogger(SchematronValidatorImpl.class);

    private static final String SVRL_NAMESPACE = "http://purl.oclc.org/dsdl/svrl";
    static final String DEFAULT_CODE = "SCHMTRN";

    private final DocumentTypeConfigResolver documentTypeConfigResolver;
    private final SchematronTransformerFactory schematronTransformerFactory;
    private final SBDPayloadExtractor payloadExtractor;
    private final Provider<DocumentBuilder> documentBuilderProvider;

    public SchematronValidatorImpl(DocumentTypeConfigResolver documentTypeConfigResolver, SchematronTransformerFactory schematronTransformerFactory, SBDPayloadExtractor payloadExtractor, Provider<DocumentBuilder> documentBuilderProvider) {
        this.documentTypeConfigResolver = documentTypeConfigResolver;
        this.schematronTransformerFactory = schematronTransformerFactory;
        this.payloadExtractor = payloadExtractor;
        this.documentBuilderProvider = documentBuilderProvider;
    }

    @Override
    public ValidationResult validate(Document sbd, DocumentTypeConfig documentTypeConfig, SBDMessageContext ctx) throws ExecutionException, TransformerException, DocumentTypeConfigResolverException {
        // The caller normally passes the resolved config; it is resolved here only when missing.
        DocumentTypeConfig config = documentTypeConfig != null ? documentTypeConfig : documentTypeConfigResolver.getDocumentTypeConfig(sbd);
        ValidationResult result = new ValidationResult();
        // No configuration or no schematron list gives an empty result, not an error, so document
        // types without schematrons pass.
        if (config == null || config.getSchematronDocuments() == null) {
            return result;
        }

        // The payload is serialized once, and a new ByteArrayInputStream is opened on it for each
        // schematron because each transform consumes its input stream.
        byte[] payload = DocumentUtil.toByteArray(payloadExtractor.extractPayload(sbd));
        for (SchematronValidationConfig schematron : config.getSchematronDocuments()) {
            // Each schematron writes into its own empty DOM, so readSvrl sees only that run's
            // SVRL; a TransformerException here propagates, and the findings of earlier
            // schematrons are not returned.
            Document svrl = documentBuilderProvider.get().newDocument();
            schematronTransformerFactory.getSchematronTransformer(schematron.getSchematronDocumentPath())
                    .transform(new StreamSource(new ByteArrayInputStream(payload)), new DOMResult(svrl));
            readSvrl(svrl, result);
            logger.info("Schematron {} done", schematron.getSchematronDocumentPath());
        }
        return result;
    }

    private void readSvrl(Document svrl, ValidationResult result) {
        NodeList failedAsserts = svrl.getElementsByTagNameNS(SVRL_NAMESPACE, "failed-assert");
        for (int i = 0; i < failedAsserts.getLength(); i++) {
            Element failedAssert = (Element) failedAsserts.item(i);
            // The flag check ignores case, so flag="WARNING" also becomes a warning; a missing
            // flag attribute reads as the empty string and yields an error.
            if ("warning".equalsIgnoreCase(failedAssert.getAttribute("flag"))) {
                result.addWarning(code(failedAssert), text(failedAssert), failedAssert.getAttribute("location"));
            } else {
                result.addError(code(failedAssert), text(failedAssert), failedAssert.getAttribute("location"));
            }
        }

        NodeList reports = svrl.getElementsByTagNameNS(SVRL_NAMESPACE, "successful-report");
        for (int i = 0; i < reports.getLength(); i++) {
            Element report = (Element) reports.item(i);
            // Successful reports are always warnings, whatever their flag.
            result.addWarning(code(report), text(report), report.getAttribute("location"));
        }
    }

    private static String code(Element element) {
        String id = element.getAttribute("id");
        // DOM returns an empty string for an absent attribute, so a rule without an id gets
        // DEFAULT_CODE.
        return id.isEmpty() ? DEFAULT_CODE : id;
    }

    private static String text(Element element) {
        NodeList texts = element.getElementsByTagNameNS(SVRL_NAMESPACE, "text");
        // Prefers the first svrl:text descendant and falls back to the test expression; runs of
        // whitespace are then collapsed, e.g. "Total must" on one indented line and "be positive"
        // on the next becomes "Total must be positive".
        String text = texts.getLength() > 0 ? texts.item(0).getTextContent() : element.getAttribute("test");
        return text.replaceAll("\\s+", " ").trim();
    }
}
