package dk.zenberia.oxalis.as4.config.documenttype;

import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Resolves the prefixes of a document type's XPaths from its configured namespaces.
 */
public class DocumentTypeNamespaceContext implements NamespaceContext {

    private final Map<String, String> namespaces;

    public DocumentTypeNamespaceContext(DocumentTypeConfig documentTypeConfig) {
        this.namespaces = documentTypeConfig.getNamespaces();
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix must not be null");
        }
        return namespaces.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
    }

    @Override
    public String getPrefix(String namespaceURI) {
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        return namespaces.entrySet().stream()
                .filter(e -> e.getValue().equals(namespaceURI))
                .map(Map.Entry::getKey)
                .iterator();
    }
}
