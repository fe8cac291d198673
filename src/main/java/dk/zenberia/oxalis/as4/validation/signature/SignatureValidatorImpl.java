/*
 * Checks the XAdES signatures carried inside an SBD header against the document's current payload.
 * validate parses the stored message bytes and finds every signature instance identifier in the
 * signature scope; if there are none, isSignatureRequired decides between an error and a log line.
 * Otherwise the payload is canonicalized once, and verify decodes and analyzes each signature with
 * DSS. It calls isSignedContent for the payload match and isTrusted, which uses findIssuer, for
 * the certificate chain. All findings go into one ValidationResult, and a bad signature adds a
 * finding instead of throwing.
 */
package dk.zenberia.oxalis.as4.validation.signature;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;
import dk.zenberia.oxalis.as4.util.XPathUtil;

import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.signature.SignatureCryptographicVerification;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.signature.AdvancedSignature;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.spi.x509.ListCertificateSource;
import eu.europa.esig.dss.xades.validation.XMLDocumentAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Verifies the base64 XAdES in the NEMHANDEL_EDELIVERY_SIGNATURE scope, made by SignatureFactoryImpl
 * over the canonicalized payload (enveloped, or detached with the payload as detached content):
 * the signature must be intact, its signed content must be the current payload, and the signing
 * certificate must chain to a certificate trusted by the injected CertificateVerifier.
 * <p>
 * A missing signature is an error only for inbound messages in the NemHandel modes when the
 * context requires a signature: outbound documents are validated before they are signed.
 */
public class SignatureValidatorImpl implements SignatureValidator {

    private static final Logger logger = LoggerFactory.getLogger(SignatureValidatorImpl.class);

    static final String MISSING_CODE = "E-SIGVAL-001";
    static final String PAYLOAD_CHANGED_CODE = "E-SIGVAL-002";
    static final String INVALID_CODE = "E-SIGVAL-003";
    static final String UNTRUSTED_CODE = "E-SIGVAL-004";

    /**
     * The name SignatureFactoryImpl gives the signed payload, so the detached reference matches.
     */
    private static final String PAYLOAD_NAME = "payload.xml";

    /**
     * Selects the InstanceIdentifier of every Scope whose Type is NEMHANDEL_EDELIVERY_SIGNATURE;
     * several matching scopes give several signatures to check.
     */
    private static final String SIGNATURE_XPATH = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/sbd:Scope[sbd:Type='NEMHANDEL_EDELIVERY_SIGNATURE']/sbd:InstanceIdentifier";

    private final CertificateVerifier certificateVerifier;
    private final Mode mode;
    private final SBDPayloadExtractor payloadExtractor;
    private final Provider<DocumentBuilder> documentBuilderProvider;

    @Inject
    public SignatureValidatorImpl(CertificateVerifier certificateVerifier, Mode mode, SBDPayloadExtractor payloadExtractor, Provider<DocumentBuilder> documentBuilderProvider) {
        this.certificateVerifier = certificateVerifier;
        this.mode = mode;
        this.payloadExtractor = payloadExtractor;
        this.documentBuilderProvider = documentBuilderProvider;
    }

    @Override
    public ValidationResult validate(Message message, SBDMessageContext ctx) throws IOException, SAXException, XPathExpressionException, TransformerException {
        ValidationResult result = new ValidationResult();
        Document sbd;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(message.getMessageContent().getData())) {
            sbd = documentBuilderProvider.get().parse(bis);
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        MapNamespaceContext ns = new MapNamespaceContext();
        // The sbd prefix must map to the SBDH namespace, or the XPath, which uses that prefix on
        // every step, would match nothing.
        ns.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
        xpath.setNamespaceContext(ns);
        NodeList signatures = XPathUtil.evaluateXPathNodeList(sbd, xpath, SIGNATURE_XPATH);

        if (signatures.getLength() == 0) {
            if (isSignatureRequired(message, ctx)) {
                result.addError(MISSING_CODE, "The document has no NEMHANDEL_EDELIVERY_SIGNATURE scope");
            } else {
                logger.info("No signature on message {}, and none is required here", message.getMessageUuid());
            }
            return result;
        }

        // Canonicalized once here and reused for every signature, since each comparison in
        // isSignedContent needs the same canonical bytes.
        byte[] canonicalPayload = DocumentUtil.canonicalize(DocumentUtil.toByteArray(payloadExtractor.extractPayload(sbd)));
        for (int i = 0; i < signatures.getLength(); i++) {
            verify(signatures.item(i).getTextContent(), canonicalPayload, result);
        }
        return result;
    }

    private boolean isSignatureRequired(Message message, SBDMessageContext ctx) {
        // With a context, its direction wins; without one, the stored message direction decides. A
        // missing context also counts as requiring a signature, so an inbound message in a
        // NemHandel mode with ctx null gets MISSING_CODE.
        boolean inbound = ctx != null ? !ctx.isOutbound() : MessageDirection.IN.equals(message.getDirection());
        boolean required = ctx == null || ctx.isDocumentSignatureRequired();
        return mode.isNemhandelEdeliveryMode() && inbound && required;
    }

    private void verify(String base64Signature, byte[] canonicalPayload, ValidationResult result) {
        byte[] signatureBytes;
        try {
            // The MIME decoder ignores line breaks and other characters outside the base64
            // alphabet, and trim removes whitespace around the element text.
            signatureBytes = Base64.getMimeDecoder().decode(base64Signature.trim());
        } catch (IllegalArgumentException e) {
            result.addError(INVALID_CODE, "The NEMHANDEL_EDELIVERY_SIGNATURE is not valid base64");
            return;
        }

        XMLDocumentAnalyzer analyzer;
        List<AdvancedSignature> advancedSignatures;
        try {
            // The decoded bytes are analyzed as a standalone XML signature document, with the
            // canonical payload supplied below as detached content under PAYLOAD_NAME.
            analyzer = new XMLDocumentAnalyzer(new InMemoryDocument(signatureBytes, "signature.xml", MimeTypeEnum.XML));
            analyzer.setCertificateVerifier(certificateVerifier);
            // DSS leaves trust anchors out of the signature's KeyInfo, so the signing certificate may
            // only be found among the trusted certificates.
            analyzer.setSigningCertificateSource(certificateVerifier.getTrustedCertSources());
            List<DSSDocument> detachedContents = List.of(new InMemoryDocument(canonicalPayload, PAYLOAD_NAME, MimeTypeEnum.XML));
            analyzer.setDetachedContents(detachedContents);
            advancedSignatures = analyzer.getSignatures();
        } catch (RuntimeException e) {
            logger.warn("Unable to read the XAdES signature", e);
            result.addError(INVALID_CODE, "The NEMHANDEL_EDELIVERY_SIGNATURE is not a readable XAdES signature: " + e.getMessage());
            return;
        }

        if (advancedSignatures.isEmpty()) {
            result.addError(INVALID_CODE, "The NEMHANDEL_EDELIVERY_SIGNATURE holds no XAdES signature");
            return;
        }

        for (AdvancedSignature signature : advancedSignatures) {
            // Must run before getSignatureCryptographicVerification, which reports the outcome of
            // this integrity check.
            signature.checkSignatureIntegrity();
            SignatureCryptographicVerification verification = signature.getSignatureCryptographicVerification();
            // The checks are ordered so each signature yields at most one error: payload mismatch
            // first, then a broken signature value, then trust. For example, an intact signature
            // over a changed payload reports only PAYLOAD_CHANGED_CODE.
            if (!verification.isReferenceDataFound() || !verification.isReferenceDataIntact() || !isSignedContent(analyzer, signature, canonicalPayload)) {
                result.addError(PAYLOAD_CHANGED_CODE, "The document payload has been changed after it was signed");
            } else if (!verification.isSignatureIntact()) {
                result.addError(INVALID_CODE, "The XAdES signature value is invalid: " + verification.getErrorMessage());
            } else if (!isTrusted(signature)) {
                result.addError(UNTRUSTED_CODE, "The signing certificate is not valid or not issued by a trusted certificate");
            } else {
                logger.info("Signature {} verified", signature.getId());
            }
        }
    }

    /**
     * The signed content (the detached document, or an enveloped signature's document without the
     * signature) must be the current payload.
     */
    private static boolean isSignedContent(XMLDocumentAnalyzer analyzer, AdvancedSignature signature, byte[] canonicalPayload) {
        List<DSSDocument> originals = analyzer.getOriginalDocuments(signature);
        // Exactly one original document must come back, and after the same canonicalization its
        // bytes must equal the current payload's; zero or several originals fail.
        return originals.size() == 1 && Arrays.equals(DocumentUtil.canonicalize(DSSUtils.toByteArray(originals.get(0))), canonicalPayload);
    }

    /**
     * Walks from the signing certificate up through the signature's and the trusted certificates
     * until a trusted certificate is reached.
     */
    private boolean isTrusted(AdvancedSignature signature) {
        CertificateToken signingCertificate = signature.getSigningCertificateToken();
        // Only the signing certificate's validity period is checked, against the current time; a
        // missing signing certificate fails at once.
        if (signingCertificate == null || !signingCertificate.isValidOn(new Date())) {
            return false;
        }

        ListCertificateSource trusted = certificateVerifier.getTrustedCertSources();
        // Issuer candidates are the certificates embedded in the signature followed by the trusted
        // ones, so findIssuer prefers an embedded issuer when both match.
        List<CertificateToken> candidates = new ArrayList<>(signature.getCertificates());
        candidates.addAll(trusted.getCertificates());

        CertificateToken current = signingCertificate;
        // The depth bound stops a certificate cycle from looping forever: with three candidates,
        // at most four certificates are tested. For a leaf, an embedded intermediate and a trusted
        // root, depth 0 tests the leaf, depth 1 the intermediate, and depth 2 finds the root
        // trusted.
        for (int depth = 0; current != null && depth <= candidates.size(); depth++) {
            if (trusted.isTrusted(current)) {
                return true;
            }
            current = findIssuer(current, candidates);
        }
        return false;
    }

    private static CertificateToken findIssuer(CertificateToken certificate, List<CertificateToken> candidates) {
        // A self-signed certificate has no other issuer, so reaching one that is not trusted ends
        // the walk as untrusted.
        if (certificate.isSelfSigned()) {
            return null;
        }
        for (CertificateToken candidate : candidates) {
            // Skipping the certificate itself keeps it from being returned as its own issuer.
            if (!candidate.equals(certificate) && certificate.isSignedBy(candidate)) {
                return candidate;
            }
        }
        return null;
    }
}
