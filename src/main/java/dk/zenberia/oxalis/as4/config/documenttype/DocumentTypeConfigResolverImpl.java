/*
 * Finds the configured document type of an SBD. It extracts the payload and reads the first
 * cbc:CustomizationID that is a direct child of the payload root. It then walks the injected set
 * of DocumentTypeConfig and returns the first entry whose root namespace, local name and
 * customization-id list all match. It keeps no state besides the injected set and extractor, and
 * returns null when no entry matches.
 */
package dk.zenberia.oxalis.as4.config.documenttype;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Matches the payload root element (namespace, local name) and its cbc:CustomizationID against the
 * configured document types.
 */
@Singleton
public class DocumentTypeConfigResolverImpl implements DocumentTypeConfigResolver {

    private static final Logger logger = LoggerFactory.getLogger(DocumentTypeConfigResolverImpl.class);

    private static final String CBC_NAMESPACE = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2";

    private final Set<DocumentTypeConfig> documentTypeConfigs;
    private final SBDPayloadExtractor payloadExtractor;

    @Inject
    public DocumentTypeConfigResolverImpl(Set<DocumentTypeConfig> documentTypeConfigs, SBDPayloadExtractor payloadExtractor) {
        this.documentTypeConfigs = documentTypeConfigs;
        this.payloadExtractor = payloadExtractor;
    }

    @Override
    public DocumentTypeConfig getDocumentTypeConfig(Document sbd) {
        // Only the payload's root element is used from here on; the SBD header plays no part in
        // the match.
        Element payload = payloadExtractor.extractPayload(sbd).getDocumentElement();
        String customizationId = findCustomizationId(payload);

        for (DocumentTypeConfig config : documentTypeConfigs) {
            // All three tests must pass. For example, a root
            // {urn:oasis:names:specification:ubl:schema:xsd:Invoice-2}Invoice whose
            // CustomizationID is listed in that config matches it, but the same root with an
            // unlisted CustomizationID does not.
            if (config.getRootNamespace().equals(payload.getNamespaceURI())
                    && config.getLocalName().equals(payload.getLocalName())
                    && config.getCustomizationIds().contains(customizationId)) {
                logger.debug("Resolved document type {}", config.getName());
                return config;
            }
        }
        logger.info("No document type configured for {{{}}}{} with CustomizationID {}", payload.getNamespaceURI(), payload.getLocalName(), customizationId);
        return null;
    }

    private static String findCustomizationId(Element payload) {
        // Only direct children of the root are searched, and the first matching one wins. The text
        // is trimmed, so whitespace around the value does not prevent a match. When there is no
        // such child, the result is null.
        for (Node child = payload.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && CBC_NAMESPACE.equals(child.getNamespaceURI()) && "CustomizationID".equals(child.getLocalName())) {
                return child.getTextContent().trim();
            }
        }
        return null;
    }
}
