/*
 * Turns DOM documents into bytes and canonicalises XML bytes. Each call builds its own transformer
 * or canonicaliser, so no state is kept between calls.
 */
package dk.zenberia.oxalis.as4.util;

import eu.europa.esig.dss.xml.utils.XMLCanonicalizer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Static helpers for serialising and canonicalising XML documents.
 */
public final class DocumentUtil {

    private DocumentUtil() {
    }

    /**
     * Serialises the document as UTF-8 bytes, without indentation.
     */
    public static byte[] toByteArray(Document document) throws TransformerException {
        // A new factory and transformer are made per call because a Transformer is not
        // thread-safe.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A TransformerException from transform goes to the caller, and the partly filled stream
        // is dropped.
        transformer.transform(new DOMSource(document), new StreamResult(bos));
        return bos.toByteArray();
    }

    /**
     * Exclusive XML canonicalization (without comments) of the given XML bytes.
     */
    public static byte[] canonicalize(byte[] xml) {
        // Exclusive canonicalisation keeps only the namespace declarations an element visibly
        // uses, so a fragment gives the same bytes whatever its ancestors declare.
        return XMLCanonicalizer.createInstance(CanonicalizationMethod.EXCLUSIVE).canonicalize(xml);
    }
}
