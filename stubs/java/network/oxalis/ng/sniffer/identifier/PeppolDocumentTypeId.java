// Stand-in for the host server library's document sniffer identifiers (not served by any registry).
package network.oxalis.ng.sniffer.identifier;

import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;

/**
 * A document type identifier made of root namespace, local name, customization and version:
 * {@code <ns>::<localName>##<customization>::<version>}.
 */
public class PeppolDocumentTypeId {

    private final String rootNamespace;

    private final String localName;

    private final CustomizationIdentifier customizationIdentifier;

    private final String version;

    public PeppolDocumentTypeId(String rootNamespace, String localName, CustomizationIdentifier customizationIdentifier, String version) {
        this.rootNamespace = rootNamespace;
        this.localName = localName;
        this.customizationIdentifier = customizationIdentifier;
        this.version = version;
    }

    public DocumentTypeIdentifier toVefa() {
        return DocumentTypeIdentifier.of(
                String.format("%s::%s##%s::%s", rootNamespace, localName, customizationIdentifier, version),
                DocumentTypeIdentifier.BUSDOX_DOCID_QNS_SCHEME);
    }
}
