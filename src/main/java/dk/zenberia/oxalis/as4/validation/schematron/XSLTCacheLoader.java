/*
 * Compiles an XSLT found on the classpath into reusable Saxon Templates, acting as the loader a
 * Guava cache calls for a key it does not hold yet.
 */
package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.common.cache.CacheLoader;

import java.io.IOException;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compiles an XSLT found on the classpath with Saxon-HE (schematron XSLTs are XSLT 2.0).
 * xsl:include and xsl:import are resolved relative to the stylesheet's classpath URL.
 */
public class XSLTCacheLoader extends CacheLoader<String, Templates> {

    private static final Logger logger = LoggerFactory.getLogger(XSLTCacheLoader.class);

    @Override
    public Templates load(String xsltPath) throws TransformerException, IOException {
        logger.info("Compiling XSLT {}", xsltPath);
        // A missing resource fails with IllegalArgumentException; because it is unchecked, Guava's
        // LoadingCache.get rethrows it as UncheckedExecutionException rather than
        // ExecutionException.
        URL url = getClass().getClassLoader().getResource(xsltPath);
        if (url == null) {
            throw new IllegalArgumentException("XSLT not found on the classpath: " + xsltPath);
        }
        TransformerFactory transformerFactory = new net.sf.saxon.TransformerFactoryImpl();
        // The URL's external form is set as the system id; without it, relative xsl:include and
        // xsl:import hrefs would have no base to resolve against.
        Source source = new StreamSource(url.openStream(), url.toExternalForm());
        return transformerFactory.newTemplates(source);
    }
}
