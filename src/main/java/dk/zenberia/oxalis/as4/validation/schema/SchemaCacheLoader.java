/*
 * Compiles an XSD found on the classpath into a Schema when a Guava loading cache has no entry for
 * its path. The schema is read from its classpath URL, and that URL is given as the system id, so
 * relative includes and imports resolve next to it. A resolver steps in only for imports that give
 * a namespace but no location, and maps the four listed namespaces to classpath resources.
 */
package dk.zenberia.oxalis.as4.validation.schema;

import com.google.common.cache.CacheLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Compiles an XSD found on the classpath. Includes and imports with a schemaLocation are resolved
 * relative to the schema's classpath URL; imports by namespace only (the UBL XSDs import CCTS,
 * XML-DSig and XAdES that way) are taken from the classpath paths of the ph-xsds jars.
 */
public class SchemaCacheLoader extends CacheLoader<String, Schema> {

    private static final Logger logger = LoggerFactory.getLogger(SchemaCacheLoader.class);

    /**
     * Keys must equal the import's namespace exactly. An import without a location in any other
     * namespace is left to the factory's default handling.
     */
    private static final Map<String, String> NAMESPACE_ONLY_IMPORTS = Map.of(
            "urn:un:unece:uncefact:data:specification:CoreComponentTypeSchemaModule:2", "schemas/CCTS_CCT_SchemaModule.xsd",
            "http://www.w3.org/2000/09/xmldsig#", "schemas/xmldsig-core-schema.xsd",
            "http://uri.etsi.org/01903/v1.3.2#", "schemas/XAdES01903v132-201601.xsd",
            "http://uri.etsi.org/01903/v1.4.1#", "schemas/XAdES01903v141-201601.xsd");

    @Override
    public Schema load(String schemaPath) throws Exception {
        logger.info("Compiling XSD schema {}", schemaPath);
        // A missing path throws IllegalArgumentException, which the cache passes to callers
        // wrapped in an exception. Nothing is stored for that path.
        URL url = getResource(schemaPath);
        // A new SchemaFactory is made per load because a factory is not thread-safe, and the cache
        // may load different paths at the same time.
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        schemaFactory.setResourceResolver(new NamespaceImportResolver());
        // The stream is closed once newSchema has returned.
        try (InputStream is = url.openStream()) {
            return schemaFactory.newSchema(new StreamSource(is, url.toExternalForm()));
        }
    }

    private static URL getResource(String path) {
        URL url = SchemaCacheLoader.class.getClassLoader().getResource(path);
        if (url == null) {
            throw new IllegalArgumentException("Schema not found on the classpath: " + path);
        }
        return url;
    }

    /**
     * Returns null (default resolution) for everything but a namespace-only import.
     */
    private static class NamespaceImportResolver implements LSResourceResolver {

        @Override
        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
            // A non-null systemId means the import names a location, and default resolution
            // resolves that against baseURI.
            if (systemId != null || !NAMESPACE_ONLY_IMPORTS.containsKey(namespaceURI)) {
                return null;
            }
            URL url = getResource(NAMESPACE_ONLY_IMPORTS.get(namespaceURI));
            try {
                // A document builder is created only to reach the DOM Load and Save
                // implementation, which makes LSInput objects.
                DOMImplementationLS domImplementation = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
                LSInput input = domImplementation.createLSInput();
                input.setSystemId(url.toExternalForm());
                input.setByteStream(url.openStream());
                return input;
            } catch (IOException e) {
                // The checked IO and parser configuration failures are rethrown unchecked because
                // resolveResource cannot declare checked exceptions.
                throw new UncheckedIOException(e);
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
