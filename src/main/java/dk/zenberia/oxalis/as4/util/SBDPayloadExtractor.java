package dk.zenberia.oxalis.as4.util;

import org.w3c.dom.Document;

/**
 * Takes the business document out of a Standard Business Document.
 */
public interface SBDPayloadExtractor {

    /**
     * @return a new document holding a copy of the payload element of the SBD
     */
    Document extractPayload(Document sbd);
}
