package dk.zenberia.oxalis.as4.validation.schematron;

import java.util.concurrent.ExecutionException;

import javax.xml.transform.Transformer;

/**
 * Gives a new transformer for a compiled XSLT (schematron or conversion) at a classpath path.
 */
public interface SchematronTransformerFactory {

    /**
     * Each call returns a transformer that only the caller uses.
     */
    Transformer getSchematronTransformer(String xsltPath) throws ExecutionException;
}
