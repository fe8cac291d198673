/*
 * NamespaceContext for XPath evaluation that passes every lookup to a CXF MapNamespaceContext
 * built from one document type's prefix-to-URI map.
 */
package dk.zenberia.oxalis.as4.config.documenttype;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import org.apache.cxf.helpers.MapNamespaceContext;

/**
 * Resolves the prefixes of a document type's XPaths from its configured namespaces.
 */
public class DocumentTypeNamespaceContext implements NamespaceContext {

    private final MapNamespaceContext namespaces;

    public DocumentTypeNamespaceContext(DocumentTypeConfig documentTypeConfig) {
        // The context is built once from the config's map; later lookups only read it.
        this.namespaces = new MapNamespaceContext(documentTypeConfig.getNamespaces());
    }

    @Override
    public String getNamespaceURI(String prefix) {
        return namespaces.getNamespaceURI(prefix);
    }

    @Override
    public String getPrefix(String namespaceURI) {
        return namespaces.getPrefix(namespaceURI);
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        return namespaces.getPrefixes(namespaceURI);
    }
}
