package dk.zenberia.oxalis.as4.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static XPath helpers; the caller supplies an XPath with its namespace context.
 */
public final class XPathUtil {

    private static final Logger logger = LoggerFactory.getLogger(XPathUtil.class);

    private XPathUtil() {
    }

    /**
     * Returns the text of the first match, or the default value when nothing matches or the
     * expression cannot be evaluated.
     */
    public static String evaluateXPath(Document doc, XPath xpath, String expression, String defaultValue) {
        try {
            Node node = evaluateXPathNode(doc, xpath, expression);
            // A node that matches with empty text returns the empty string, not the default value.
            return node != null ? node.getTextContent() : defaultValue;
        } catch (XPathExpressionException e) {
            // Only the message is logged, without the stack trace.
            logger.warn("Error evaluating xpath expression {}: {}", expression, e.getMessage());
            return defaultValue;
        }
    }

    /**
     * Returns the first matching node, or null when none matches.
     */
    public static Node evaluateXPathNode(Document doc, XPath xpath, String expression) throws XPathExpressionException {
        // Only the first node in document order is returned.
        return (Node) xpath.evaluate(expression, doc, XPathConstants.NODE);
    }

    public static NodeList evaluateXPathNodeList(Document doc, XPath xpath, String expression) throws XPathExpressionException {
        // An expression that matches nothing gives an empty list. An expression whose result is
        // not a node-set throws XPathExpressionException.
        return (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);
    }
}
