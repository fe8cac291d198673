package dk.zenberia.oxalis.as4.config.documenttype;

import org.w3c.dom.Document;

/**
 * Finds the configured document type of an SBD.
 */
public interface DocumentTypeConfigResolver {

    /**
     * @return the matching config, or null when no configured type matches
     * @throws DocumentTypeConfigResolverException when the SBD holds no payload
     */
    DocumentTypeConfig getDocumentTypeConfig(Document sbd) throws DocumentTypeConfigResolverException;
}
