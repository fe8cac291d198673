package dk.zenberia.oxalis.as4.async.response;

import org.w3c.dom.Document;

/**
 * Converts a message level response, wrapped in an SBD, into another response format, wrapped in
 * a new SBD.
 */
public interface MessageLevelResponseConverter {

    /**
     * Returns the converted SBD; the given document is left unchanged.
     */
    Document convert(Document mlr) throws MessageLevelResponseConverterException;
}
