package dk.zenberia.oxalis.as4.validation.signature;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;

import java.io.IOException;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Verifies the NemHandel eDelivery XAdES signature carried in the SBD header of a message.
 */
public interface SignatureValidator {

    /**
     * Parses the stored message content. Signature findings go into the result, while parse and
     * XPath failures are thrown.
     */
    ValidationResult validate(Message message, SBDMessageContext ctx) throws IOException, SAXException, XPathExpressionException, TransformerException;
}
