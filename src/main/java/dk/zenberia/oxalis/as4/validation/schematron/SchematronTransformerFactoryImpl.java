/*
 * Hands out a fresh Transformer for an XSLT path on each call, built from compiled Templates that
 * the injected Guava LoadingCache loads on the first request for a path and then reuses.
 */
package dk.zenberia.oxalis.as4.validation.schematron;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

/**
 * Creates a new Transformer per call from the cached Templates, because a Transformer is not
 * thread-safe.
 */
public class SchematronTransformerFactoryImpl implements SchematronTransformerFactory {

    private final LoadingCache<String, Templates> xsltCache;

    public SchematronTransformerFactoryImpl(LoadingCache<String, Templates> xsltCache) {
        this.xsltCache = xsltCache;
    }

    @Override
    public Transformer getSchematronTransformer(String xsltPath) throws ExecutionException {
        try {
            // A checked failure in the cache's loader already arrives as the ExecutionException of
            // get; only the configuration error of newTransformer is wrapped here into that same
            // type.
            return xsltCache.get(xsltPath).newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new ExecutionException("Unable to create transformer for " + xsltPath, e);
        }
    }
}
