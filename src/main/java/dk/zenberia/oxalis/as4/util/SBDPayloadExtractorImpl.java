/*
 * Walks the direct children of the SBD root element and deep-copies the first element that is not
 * the namespaced header into a fresh document made by the injected provider.
 */
package dk.zenberia.oxalis.as4.util;

import com.google.inject.Provider;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Copies the first element after the StandardBusinessDocumentHeader into a document of its own.
 */
public class SBDPayloadExtractorImpl implements SBDPayloadExtractor {

    private static final String SBDH_NAMESPACE = "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader";

    private final Provider<DocumentBuilder> documentBuilderProvider;

    public SBDPayloadExtractorImpl(Provider<DocumentBuilder> documentBuilderProvider) {
        this.documentBuilderProvider = documentBuilderProvider;
    }

    @Override
    public Document extractPayload(Document sbd) {
        // Only direct children of the root are visited, and text, comment and whitespace nodes
        // fail the node-type check. A header element in another namespace counts as payload.
        for (Node child = sbd.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && !(SBDH_NAMESPACE.equals(child.getNamespaceURI()) && "StandardBusinessDocumentHeader".equals(child.getLocalName()))) {
                Document payload = documentBuilderProvider.get().newDocument();
                // importNode with deep set to true copies the whole subtree into the new document
                // and leaves the input SBD unchanged.
                payload.appendChild(payload.importNode(child, true));
                return payload;
            }
        }
        // Reached when the root has no element child besides the header, for example an SBD
        // holding only StandardBusinessDocumentHeader.
        throw new IllegalArgumentException("The SBD holds no payload element");
    }
}
