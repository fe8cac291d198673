/*
 * Sends a stored outbound message through the Oxalis transmitter after validating it, writing an
 * instance identifier into its SBD header and, in Nemhandel eDelivery mode, signing it. send runs
 * these steps in a fixed order: validation, addUUID rewriting the payload bytes, optional signing,
 * merging the message entity, building the transmission request from the merged entity,
 * transmitting, and finally persisting the MessageLog entries gathered along the way.
 * SBDMessageContext.isInternalMessageLevelResponse decides whether the merge and the log
 * persistence use the caller's current EntityManager or a new transaction through TxUtil. Every
 * checked failure is rethrown as an OutboundException carrying the message UUID and an error code,
 * and SMP lookup and receiver-unknown failures get their own codes.
 */
package dk.zenberia.oxalis.as4.util;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.handlers.OutboundValidationException;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.signature.SignatureException;
import dk.zenberia.oxalis.as4.signature.SignatureFactory;
import dk.zenberia.oxalis.as4.validation.MessageValidator;
import dk.zenberia.oxalis.as4.validation.ValidationException;
import dk.zenberia.oxalis.as4.validation.ValidationType;

import jakarta.persistence.EntityManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import network.oxalis.ng.api.lang.OxalisContentException;
import network.oxalis.ng.api.lang.OxalisTransmissionException;
import network.oxalis.ng.api.outbound.TransmissionRequest;
import network.oxalis.ng.api.outbound.TransmissionResponse;
import network.oxalis.ng.api.outbound.Transmitter;
import network.oxalis.ng.as4.lang.OxalisAs4TransmissionException;
import network.oxalis.ng.outbound.transmission.TransmissionRequestBuilder;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.ProcessIdentifier;
import network.oxalis.vefa.peppol.lookup.api.LookupException;
import network.oxalis.vefa.peppol.lookup.api.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.cxf.helpers.MapNamespaceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static dk.zenberia.oxalis.as4.error.ErrorCodes.C2_AS4_TRANSMISSION_TO_C3_DONE;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.C2_AS4_TRANSMISSION_TO_C3_INIT;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.C2_SIGNING_DOCUMENT_DONE;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.C2_SIGNING_DOCUMENT_INIT;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.C2_SMP_LOOK_UP_DONE;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.C2_SMP_LOOK_UP_INIT;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.OUTBOUND_EXCEPTION;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.OUTBOUND_RECEIVER_DOES_NOT_EXIST_ERROR;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.OUTBOUND_SMP_ERROR;
import static dk.zenberia.oxalis.as4.error.ErrorCodes.OUTBOUND_SMP_NOT_FOUND_ERROR;
import static dk.zenberia.oxalis.as4.persistence.model.NemhandelLog.createMessageLog;
import static dk.zenberia.oxalis.as4.util.XPathUtil.evaluateXPath;

/**
 * Bound as a singleton, so send keeps its working state in locals and the MDC, and it takes the
 * XML parser and request builder from their providers on each use instead of holding one in a
 * field.
 */
@Singleton
public class OxalisDocumentSender implements DocumentSender {

    private static final Logger logger = LoggerFactory.getLogger(OxalisDocumentSender.class);

    /**
     * Provider for the EntityManager: send calls em.get() directly for internal message-level
     * responses and hands the provider to TxUtil otherwise.
     */
    private final Provider<EntityManager> em;
    private final Provider<TransmissionRequestBuilder> requestBuilderProvider;
    private final Transmitter transmitter;
    private final MessageValidator messageValidator;
    private final SignatureFactory signatureFactory;
    private final Mode mode;
    private final Provider<DocumentBuilder> documentBuilderProvider;
    /**
     * Must match the whole cause message and captures the receiver and the document type
     * identifier as runs of non-whitespace; for example "Combination of receiver (0088:123) and
     * document type identifier (abc) is not supported." yields "0088:123" and "abc", while any
     * extra text or whitespace inside an identifier makes it fail and the generic SMP error is
     * used.
     */
    private final Pattern OXALIS_SMP_LOOKUP_ERROR_PATTERN = Pattern.compile("^Combination of receiver \\((\\S+)\\) and document type identifier \\((\\S+)\\) is not supported\\.$");

    @Inject
    public OxalisDocumentSender(
            Provider<TransmissionRequestBuilder> requestBuilderProvider,
            Transmitter transmitter,
            MessageValidator messageValidator,
            SignatureFactory signatureFactory,
            Mode mode,
            Provider<DocumentBuilder> documentBuilderProvider,
            Provider<EntityManager> em) {
        this.em = em;
        this.requestBuilderProvider = requestBuilderProvider;
        this.transmitter = transmitter;
        this.messageValidator = messageValidator;
        this.signatureFactory = signatureFactory;
        this.mode = mode;
        this.documentBuilderProvider = documentBuilderProvider;
    }

    /**
     * Returns the transmitter's response on success; the log entries are persisted only after a
     * successful transmit, except on validation errors, where they travel inside the
     * OutboundValidationException.
     */
    @Override
    public TransmissionResponse send(
            Message message,
            SBDMessageContext messageContext) throws OutboundException {
        // The MDC is cleared first so that values such as a transmission id left on this thread by
        // an earlier send do not appear in this message's log lines.
        NemhandelLog.WithMDC.cleanMDC();
        NemhandelLog.WithMDC.setMessageUuid(message.getMessageUuid());

        try {


            // First we validate the message payload for validity.
            DataPairs.Tuple2<List<MessageLog>, ValidationResult> tuplePair = messageValidator.validate(message, ValidationType.ALL, messageContext);
            List<MessageLog> messageLogList = tuplePair.t1;
            ValidationResult result = tuplePair.t2;
            // Validation errors stop the send before the payload is touched, while warnings are
            // only logged and the send goes on.
            if (result != null && result.hasErrors()) {
                throw new OutboundValidationException(result, messageLogList);
            }

            if (result != null && result.hasWarnings()) {
                logger.warn("Validation warnings for with result {}", result);
            }

            // Use message identifier from document if set, otherwise set it from the message
            byte [] sbd = addUUID(message);
            // The stamped bytes replace the stored content even when the identifier was already
            // present, because addUUID always re-serializes the document.
            message.getMessageContent().setData(sbd);

            // Create request
            TransmissionRequestBuilder requestBuilder = requestBuilderProvider.get();
            // Resetting before configuring keeps values from any earlier use of the builder from
            // carrying over into this request.
            requestBuilder.reset();


            // Sign the document
            if (mode.isNemhandelEdeliveryMode() && !isSigned(sbd)) {
                messageLogList.add(createMessageLog(message, C2_SIGNING_DOCUMENT_INIT));
                // The stamped bytes are signed and the result overwrites the content, so the
                // payload read from the merged message below is the signed one.
                byte[] signedSBD = signatureFactory.signDocument(sbd, messageContext);
                message.getMessageContent().setData(signedSBD);
                messageLogList.add(createMessageLog(message, C2_SIGNING_DOCUMENT_DONE));
            } else {
                logger.info("Skipping signing of message {} because the document is already signed.", message.getMessageUuid());
            }

            // An effectively final copy is needed for the lambda, because message itself is
            // reassigned to the merged instance.
            Message msg = message;
            // For internal message-level responses the merge joins the caller's current
            // persistence context; otherwise TxUtil runs it in its own transaction, and all later
            // steps read from the merged instance.
            if (messageContext != null && messageContext.isInternalMessageLevelResponse()) {
                message = em.get().merge(msg);
            } else {
                message = TxUtil.doInTxResult(em, entityManager -> entityManager.merge(msg));
            }

            messageLogList.add(createMessageLog(message, C2_SMP_LOOK_UP_INIT));

            // Parsing the sender, receiver, document type or process id can throw
            // PeppolParsingException, which is mapped below; the payload is the stamped and
            // possibly signed content.
            requestBuilder = requestBuilder.sender(ParticipantIdentifier.parse(message.getSender()))
                    .receiver(ParticipantIdentifier.parse(message.getReceiver()))
                    .documentType(DocumentTypeIdentifier.parse(message.getDocumentTypeId()))
                    .payLoad(new ByteArrayInputStream(message.getMessageContent().getData()));

            messageLogList.add(createMessageLog(message, C2_SMP_LOOK_UP_DONE));

            // The process type is set only when the message stores one; otherwise the builder's
            // own handling applies.
            if (message.getPeppolProcessId() != null) {
                requestBuilder = requestBuilder.processType(ProcessIdentifier.parse(message.getPeppolProcessId()));
            }
            TransmissionRequest transmissionRequest = requestBuilder.build();

            // Log status that the transmission request has been created and send it for transport.
            messageLogList.add(createMessageLog(message, C2_AS4_TRANSMISSION_TO_C3_INIT));
            TransmissionResponse transmissionResponse = transmitter.transmit(transmissionRequest);
            // The transmission id goes into the MDC so that every later log line for this send
            // carries it.
            NemhandelLog.WithMDC.setTransmissionId(transmissionResponse.getTransmissionIdentifier().getIdentifier());
            messageLogList.add(createMessageLog(message, C2_AS4_TRANSMISSION_TO_C3_DONE, C2_AS4_TRANSMISSION_TO_C3_DONE.formatErrorMessage(message.getMessageUuid())));

            // The same choice as for the merge: the caller's EntityManager for internal responses,
            // otherwise one new transaction that persists all collected entries.
            if (messageContext != null && messageContext.isInternalMessageLevelResponse()) {
                messageLogList.forEach(x -> x.persist(em.get()));
            } else {
                TxUtil.doInTx(em, entityManager -> messageLogList.forEach(x -> x.persist(entityManager)));
            }

            logger.info("Message sent to {} using {} was assigned transmissionId : {}",
                    transmissionRequest.getEndpoint().getAddress(),
                    transmissionRequest.getEndpoint().getTransportProfile().getIdentifier(),
                    transmissionResponse.getTransmissionIdentifier());

            return transmissionResponse;

        } catch (OxalisContentException | XPathExpressionException | IOException | TransformerException e) {
            // Failures while stamping the identifier, reading the XML or building the request are
            // reported under the generic outbound code.
            throw new OutboundException(
                    message.getMessageUuid(),
                    OUTBOUND_EXCEPTION.getErrorCode(),
                    "Error while building transmission request",
                    e);
        } catch (OxalisTransmissionException e) {
            // indexOfType matches LookupException or any subclass anywhere in the cause chain, so
            // wrapped SMP failures are caught here.
            if (ExceptionUtils.indexOfType(e, LookupException.class) >= 0) {
                // SMP lookup failed

                int notFoundIndex = ExceptionUtils.indexOfThrowable(e, NotFoundException.class);

                if (notFoundIndex >= 0) {
                    throw new OutboundException(
                            message.getMessageUuid(),
                            OUTBOUND_SMP_NOT_FOUND_ERROR.getErrorCode(),
                            OUTBOUND_SMP_NOT_FOUND_ERROR.formatErrorMessage(),
                            e);
                }

                // Attempt to parse the message from the inner exception
                if (e.getCause() != null && e.getCause().getMessage() != null) {
                    // Only the direct cause's message is checked against the receiver and document
                    // type pattern.
                    Matcher m = OXALIS_SMP_LOOKUP_ERROR_PATTERN.matcher(e.getCause().getMessage());
                    if (m.matches()) {
                        String receiverIdent = m.group(1);
                        String docType = m.group(2);
                        throw new OutboundException(
                                message.getMessageUuid(),
                                OUTBOUND_RECEIVER_DOES_NOT_EXIST_ERROR.getErrorCode(),
                                OUTBOUND_RECEIVER_DOES_NOT_EXIST_ERROR.formatErrorMessage(receiverIdent, docType),
                                e);
                    }
                }

                // SMP lookup failed for another reason
                throw new OutboundException(
                        message.getMessageUuid(),
                        OUTBOUND_SMP_ERROR.getErrorCode(),
                        OUTBOUND_SMP_ERROR.formatErrorMessage(),
                        e);
            } else if (e.getClass().equals(OxalisAs4TransmissionException.class) &&
                    ExceptionUtils.indexOfType(e, OxalisAs4TransmissionException.class) >= 0 &&
                    ((OxalisAs4TransmissionException) e).getErrorCode().getErrorCode().equals("EBMS:0004") &&
                    e.getCause().getMessage().contains(C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.getErrorCode())) {
                // OxalisAs4TransmissionException: EBMS:0004

                throw new OutboundException(
                        message.getMessageUuid(),
                        C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.getErrorCode(),
                        C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN.formatErrorMessage(message.getReceiver()),
                        e);
            } else {
                // Any other transmission failure, including AS4 errors that fail one of the four
                // conditions of the receiver-unknown branch above (exact class, EBMS:0004 code,
                // matching cause message), is reported under the generic outbound code.
                throw new OutboundException(
                        message.getMessageUuid(),
                        OUTBOUND_EXCEPTION.getErrorCode(),
                        "Error while transmitting request",
                        e);

            }
        } catch (ValidationException e) {
            throw new OutboundException(
                    message.getMessageUuid(),
                    OUTBOUND_EXCEPTION.getErrorCode(),
                    "Error while performing validation",
                    e);
        } catch (PeppolParsingException e) {
            // Thrown by the identifier parse calls used while building the request.
            throw new OutboundException(
                    message.getMessageUuid(),
                    OUTBOUND_EXCEPTION.getErrorCode(),
                    "Error while parsing peppol values",
                    e);
        } catch (SAXException e) {
            // Parse failures from isSigned end up here, because addUUID converts its own
            // SAXException.
            throw new OutboundException(
                    message.getMessageUuid(),
                    OUTBOUND_EXCEPTION.getErrorCode(),
                    "Error while parsing xml",
                    e);
        } catch (SignatureException e) {
            // Thrown when signatureFactory cannot sign the stamped document.
            throw new OutboundException(
                    message.getMessageUuid(),
                    OUTBOUND_EXCEPTION.getErrorCode(),
                    "Error while signing document",
                    e);
        }
    }

    /**
     * Parses the payload, picks the SBDH InstanceIdentifier or falls back to the message UUID,
     * writes that value only into an empty element, and returns the whole document serialized
     * again.
     */
    private byte[] addUUID(Message message) throws OutboundException, XPathExpressionException, IOException, TransformerException {
        byte[] sbd = message.getMessageContent().getData();
        String messageUuid = null;

        try (ByteArrayInputStream bis = new ByteArrayInputStream(sbd)) {
            Document document = documentBuilderProvider.get().parse(bis);
            XPath xpath = createSBDXpath();

            // Get message uuid (instance identifier) from document if set
            messageUuid = evaluateXPath(document, xpath,
                    "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:DocumentIdentification/sbd:InstanceIdentifier",
                    message.getMessageUuid());
            // isBlank also covers empty and null, so a missing or whitespace-only identifier falls
            // back to the message UUID.
            if (StringUtils.isBlank(messageUuid) || StringUtils.isEmpty(messageUuid)) {
                messageUuid = message.getMessageUuid();
            }

            // Set message uuid (instance identifier) in document
            String expr = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:DocumentIdentification/sbd:InstanceIdentifier";
            Node node = XPathUtil.evaluateXPathNode(document, xpath, expr);
            // A header without an InstanceIdentifier element is rejected, since there is nowhere
            // to write the identifier.
            if (node == null) {
                throw new OutboundException(message.getMessageUuid(), OUTBOUND_EXCEPTION.getErrorCode(), "The SBDH has no InstanceIdentifier");
            }
            // Existing text is kept: an element holding "abc" stays "abc", while an empty element
            // receives the chosen value, which in that case is the message UUID.
            if (node.getTextContent() == null || node.getTextContent().isEmpty()) {
                node.setTextContent(messageUuid);
            }

            return DocumentUtil.toByteArray(document);
        } catch (SAXException e) {
            throw new OutboundException(
                    message.getMessageUuid(),
                    OUTBOUND_EXCEPTION.getErrorCode(),
                    "Error while parsing xml",
                    e);
        }
    }

    /**
     *  Checks whether the SBD already carries a NEMHANDEL_EDELIVERY_SIGNATURE business scope.
     */
    private boolean isSigned(byte[] sbd) throws XPathExpressionException, IOException, SAXException {
        // A null payload counts as unsigned.
        if (sbd == null) {
            return false;
        }

        try (ByteArrayInputStream bis = new ByteArrayInputStream(sbd)) {

            Document document = documentBuilderProvider.get().parse(bis);
            XPath xpath = createSBDXpath();
            NodeList documentSignatures = XPathUtil.evaluateXPathNodeList(document, xpath,
                    "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:BusinessScope/sbd:Scope[sbd:Type='NEMHANDEL_EDELIVERY_SIGNATURE']/sbd:InstanceIdentifier");

            // True when at least one InstanceIdentifier exists under a Scope whose Type is
            // NEMHANDEL_EDELIVERY_SIGNATURE.
            return documentSignatures != null && documentSignatures.getLength() > 0;
        }
    }

    /**
     * Builds a new XPath on each call with the prefix "sbd" bound to the SBDH namespace, which
     * every expression in this class relies on; a fresh instance avoids sharing XPath objects,
     * which are not thread-safe, across threads.
     */
    public static XPath createSBDXpath() {
        MapNamespaceContext namespaceContext = new MapNamespaceContext();
        namespaceContext.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");

        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(namespaceContext);
        return xpath;
    }
}
