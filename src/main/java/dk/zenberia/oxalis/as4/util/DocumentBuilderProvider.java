package dk.zenberia.oxalis.as4.util;

import com.google.inject.Provider;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Gives a new namespace-aware {@link DocumentBuilder} on every call, because a builder is not
 * thread-safe.
 */
public class DocumentBuilderProvider implements Provider<DocumentBuilder> {

    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    static {
        // This is set once in the static initialiser before any builder exists, so every builder
        // handed out is namespace-aware.
        FACTORY.setNamespaceAware(true);
    }

    @Override
    public DocumentBuilder get() {
        // The shared factory is not guaranteed to be thread-safe, so builder creation is serialised.
        synchronized (FACTORY) {
            try {
                // Each call returns a separate builder. One builder must not be shared between
                // threads.
                return FACTORY.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException("Unable to create DocumentBuilder", e);
            }
        }
    }
}
