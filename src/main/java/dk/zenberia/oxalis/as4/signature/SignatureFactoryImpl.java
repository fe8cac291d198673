package dk.zenberia.oxalis.as4.signature;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.EDeliverySpecification;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;
import dk.zenberia.oxalis.as4.util.XPathUtil;

import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation for signing an SBD in NemHandel context.
 */
public class SignatureFactoryImpl implements SignatureFactory {

    /**
     * Service, document builder and parameters come from providers on each signing call, while
     * token and private key are shared across calls.
     */
    private final Provider<XAdESService> signatureServiceProvider;
    private final AbstractKeyStoreTokenConnection signatureToken;
    private final DSSPrivateKeyEntry signaturePrivateKey;
    private final Provider<DocumentBuilder> documentBuilderProvider;
    private final SBDPayloadExtractor payloadExtractor;
    private final Provider<XAdESSignatureParameters> signatureParametersProvider;

    public SignatureFactoryImpl(Provider<XAdESService> signatureServiceProvider, AbstractKeyStoreTokenConnection signatureToken, DSSPrivateKeyEntry signaturePrivateKey, Provider<DocumentBuilder> documentBuilderProvider, SBDPayloadExtractor payloadExtractor, Provider<XAdESSignatureParameters> signatureParametersProvider) {
        this.signatureServiceProvider = signatureServiceProvider;
        this.signatureToken = signatureToken;
        this.signaturePrivateKey = signaturePrivateKey;
        this.documentBuilderProvider = documentBuilderProvider;
        this.payloadExtractor = payloadExtractor;
        this.signatureParametersProvider = signatureParametersProvider;
    }

    /**
     * A null or empty document raises IllegalArgumentException before the try, so it is not
     * wrapped; every later failure becomes a SignatureException.
     */
    @Override
    public byte[] signDocument(byte[] document, SBDMessageContext messageContext) throws SignatureException {
        // pre-condition check
        if (document == null || document.length == 0) {
            throw new IllegalArgumentException(ErrorCodes.SIGNING_EDELIVERY_SBD_EMPTY_OR_NULL.formatErrorMessage());
        }

        // setup XPath
        XPathFactory xPathFactory = XPathFactory.newInstance();
        // A new XPath is built per call because XPath objects are not thread-safe; the "sbd"
        // prefix bound here is the one the BusinessScope expression uses.
        XPath xpath = xPathFactory.newXPath();
        MapNamespaceContext nsCtx = new MapNamespaceContext();
        nsCtx.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
        xpath.setNamespaceContext(nsCtx);

        // parse document:
        DocumentBuilder db = documentBuilderProvider.get();
        try (ByteArrayInputStream bis = new ByteArrayInputStream(document)) {
            // Only a canonicalized copy of the payload is signed; doc itself is serialized as
            // parsed, plus the added Scope.
            Document doc = db.parse(bis);

            // extract payload document which should be signed
            Document payload = payloadExtractor.extractPayload(doc);

            // convert to DSS Document and canonicalize content
            DSSDocument unsigned = new InMemoryDocument(DocumentUtil.canonicalize(DocumentUtil.toByteArray(payload)), "payload.xml", MimeTypeEnum.XML);

            // create signature
            DSSDocument signature = createXAdESSignature(unsigned, signatureParametersProvider.get());

            // appending the NemHandel signature business scope
            // OBS: Do not execute/use canonicalize on signature, since that would render the XAdES signature invalid.
            appendNemhandelSignatureBusinessScope(doc, signature, xpath);

            // convert to byte-array and return
            // The returned bytes are the whole SBD, not only the payload or the signature.
            return DocumentUtil.toByteArray(doc);

        } catch (Exception e) {
            throw new SignatureException("Error while signing document", e);
        }
    }

    /**
     * Appends a Scope to the BusinessScope in the SBD header containing the base64 encoded signature.
     *
     * @param document  Document containing a SBD element (used to create new elements).
     * @param signature XAdES signature to include.
     * @param xpath     XPath query object, used to fetch the document elements.
     * @throws XPathExpressionException If the BusinessScope XPath expression cannot be evaluated.
     * @throws IOException              If unable to write the signature to a stream.
     */
    private void appendNemhandelSignatureBusinessScope(Document document, DSSDocument signature, XPath xpath) throws XPathExpressionException, IOException {
        // The Scope children are appended in the order Type, InstanceIdentifier, Identifier.
        Element scope = document.createElementNS("http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader", "Scope");

        Element type = document.createElementNS("http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader", "Type");
        type.appendChild(document.createTextNode("NEMHANDEL_EDELIVERY_SIGNATURE"));
        scope.appendChild(type);

        Element instanceId = document.createElementNS("http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader", "InstanceIdentifier");
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            signature.writeTo(bos);
            byte[] signatureContent = bos.toByteArray();
            // The whole XAdES document is Base64 encoded, so every 3 bytes become 4 characters,
            // e.g. 300 bytes give 400 characters.
            String encoded = new String(Base64.getEncoder().encode(signatureContent), StandardCharsets.UTF_8);
            instanceId.setTextContent(encoded);
        }
        scope.appendChild(instanceId);

        Element identifier = document.createElementNS("http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader", "Identifier");
        identifier.setTextContent(EDeliverySpecification.NEMHANDEL_EDELIVERY_1_2.value());
        scope.appendChild(identifier);

        String expr = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope";
        Node businessScopeNode = XPathUtil.evaluateXPathNode(document, xpath, expr);
        // Without a BusinessScope element the Scope is not attached and no error is raised, so the
        // document comes back without the signature.
        if (businessScopeNode != null) {
            businessScopeNode.appendChild(scope);
        }
    }


    /* creates an XAdES signature of the given document */
    private DSSDocument createXAdESSignature(DSSDocument unsigned, XAdESSignatureParameters signatureParameters) {
        // The same parameters instance must be passed to getDataToSign and signDocument, because
        // the signature value is computed over data derived from it.
        XAdESService service = signatureServiceProvider.get();
        ToBeSigned dataToSign = service.getDataToSign(unsigned, signatureParameters);
        // The token signs with the digest algorithm taken from the parameters, so both sides agree
        // on it.
        SignatureValue signatureValue = signatureToken.sign(dataToSign, signatureParameters.getDigestAlgorithm(), signaturePrivateKey);
        return service.signDocument(unsigned, signatureParameters, signatureValue);
    }

}
