/*
 * Parses the stored SBD and checks two header values against fixed expectations, adding an error
 * for each mismatch rather than stopping at the first. The supported specification identifiers
 * come from a VersionCache looked up from the injector on each call, together with a
 * DocumentBuilder from its provider. Parsing or XPath failures are not findings; they are rethrown
 * as ValidationException.
 */
package dk.zenberia.oxalis.as4.validation.version;

import com.google.inject.Injector;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.util.XPathUtil;
import dk.zenberia.oxalis.as4.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Checks the SBD header only: the header version must be {@value #SUPPORTED_HEADER_VERSION}, and
 * the specification identifier of every NEMHANDEL_EDELIVERY_SIGNATURE scope must be one this
 * access point supports.
 */
public class VersionValidatorImpl implements VersionValidator {

    private static final Logger logger = LoggerFactory.getLogger(VersionValidatorImpl.class);

    static final String SUPPORTED_HEADER_VERSION = "1.0";
    static final String HEADER_VERSION_CODE = "E-VER-001";
    static final String SPECIFICATION_CODE = "E-VER-002";

    private static final String SBDH = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader";

    private final Injector injector;

    public VersionValidatorImpl(Injector injector) {
        this.injector = injector;
    }

    @Override
    public ValidationResult isVersionValid(Message message) throws ValidationException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(message.getMessageContent().getData())) {
            Document document = injector.getProvider(DocumentBuilder.class).get().parse(bis);
            VersionCache versionCache = injector.getInstance(VersionCache.class);

            XPath xpath = XPathFactory.newInstance().newXPath();
            MapNamespaceContext ns = new MapNamespaceContext();
            // Without this mapping, the sbd-prefixed XPath expressions below would match nothing.
            ns.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
            xpath.setNamespaceContext(ns);

            ValidationResult result = new ValidationResult();
            // The comparison is exact, so "2.0", or "1.0 " with a trailing space, both give
            // HEADER_VERSION_CODE.
            String headerVersion = XPathUtil.evaluateXPath(document, xpath, SBDH + "/sbd:HeaderVersion", null);
            if (!SUPPORTED_HEADER_VERSION.equals(headerVersion)) {
                result.addError(HEADER_VERSION_CODE, "Unsupported SBDH HeaderVersion '" + headerVersion + "', expected '" + SUPPORTED_HEADER_VERSION + "'");
            }

            // This reads the Identifier of the signature scopes, not the InstanceIdentifier that
            // SignatureValidatorImpl verifies; a document with no such scope produces no
            // specification error.
            NodeList specifications = XPathUtil.evaluateXPathNodeList(document, xpath,
                    SBDH + "/sbd:BusinessScope/sbd:Scope[sbd:Type='NEMHANDEL_EDELIVERY_SIGNATURE']/sbd:Identifier");
            for (int i = 0; i < specifications.getLength(); i++) {
                String specification = specifications.item(i).getTextContent();
                // Each unsupported identifier adds its own error, so two scopes with the same
                // unknown identifier give two errors; matching is exact and case-sensitive.
                if (!versionCache.getSupportedSpecifications().contains(specification)) {
                    result.addError(SPECIFICATION_CODE, "Unsupported NemHandel eDelivery specification '" + specification + "', supported: " + versionCache.getSupportedSpecifications());
                }
            }
            logger.debug("Version check of message {}: {}", message.getMessageUuid(), result);
            return result;
        } catch (IOException | SAXException | XPathExpressionException e) {
            // IOException, SAXException and XPathExpressionException are wrapped together with the
            // message UUID; version mismatches never take this path.
            throw new ValidationException("Unable to read the SBD header of message " + message.getMessageUuid(), e);
        }
    }
}
