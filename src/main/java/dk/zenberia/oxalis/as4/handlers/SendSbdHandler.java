/*
 * Sends a raw SBD string for an account. The string is UTF-8 encoded, and those same bytes are
 * both parsed and stored as the message content. The message UUID, sender, receiver, document type
 * and process are read by XPath from the SBDH. The message is persisted before
 * DocumentSender.send, so a send failure can update the stored row. The transmission id and
 * delivery time are merged after a successful send. Every write goes through inTx, which picks the
 * caller's entity manager or a new transaction per write based on ctx.
 */
package dk.zenberia.oxalis.as4.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.handlers.dto.MessageResponse;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageContent;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.util.DocumentSender;
import dk.zenberia.oxalis.as4.util.OxalisDocumentSender;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.TxUtil;

import jakarta.persistence.EntityManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.UUID;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;

import network.oxalis.ng.api.outbound.TransmissionResponse;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.ProcessIdentifier;
import network.oxalis.vefa.peppol.common.model.Scheme;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import static dk.zenberia.oxalis.as4.error.ErrorCodes.OUTBOUND_EXCEPTION;
import static dk.zenberia.oxalis.as4.util.XPathUtil.evaluateXPath;

/**
 * Sends an SBD for an account: reads the header, stores the OUT message, hands it to the
 * DocumentSender and records the transmission. For internal message level responses the caller's
 * entity manager and transaction are used; otherwise each write runs in its own transaction.
 */
public class SendSbdHandler {

    private static final Logger logger = LoggerFactory.getLogger(SendSbdHandler.class);

    /**
     * Absolute path prefix for all header lookups; the sbd prefix must be bound by the XPath from
     * createSBDXpath.
     */
    private static final String SBDH = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader";

    private final Provider<EntityManager> em;
    private final Provider<DocumentBuilder> documentBuilderProvider;
    private final DocumentSender documentSender;

    @Inject
    public SendSbdHandler(Provider<EntityManager> em, Provider<DocumentBuilder> documentBuilderProvider, DocumentSender documentSender) {
        this.em = em;
        this.documentBuilderProvider = documentBuilderProvider;
        this.documentSender = documentSender;
    }

    public MessageResponse handle(Account account, String sbd, String channel, SBDMessageContext ctx) throws OutboundException, SAXException, IOException {
        byte[] content = sbd.getBytes(StandardCharsets.UTF_8);
        Document document;
        try (ByteArrayInputStream bis = new ByteArrayInputStream(content)) {
            // A fresh builder is taken from the provider for each call. Malformed XML throws
            // SAXException here, before anything is stored.
            document = documentBuilderProvider.get().parse(bis);
        }
        XPath xpath = OxalisDocumentSender.createSBDXpath();

        // A missing or blank InstanceIdentifier gets a new UUID; the sender writes it into the
        // document, so the stored UUID and the one in the document are the same.
        String messageUuid = evaluateXPath(document, xpath, SBDH + "/sbd:DocumentIdentification/sbd:InstanceIdentifier", null);
        // isBlank covers null, empty and whitespace-only values.
        if (StringUtils.isBlank(messageUuid)) {
            messageUuid = UUID.randomUUID().toString();
        }

        String sender;
        String receiver;
        try {
            // The Sender is read before the Receiver. Both failures carry the message UUID, even
            // though no message has been stored yet.
            sender = readParticipant(document, xpath, "Sender", messageUuid);
            receiver = readParticipant(document, xpath, "Receiver", messageUuid);
        } catch (PeppolParsingException e) {
            // A malformed participant value surfaces as PeppolParsingException and is wrapped
            // here.
            throw new OutboundException(messageUuid, OUTBOUND_EXCEPTION.getErrorCode(), "Error while parsing peppol values", e);
        }

        // The predicate selects the Scope whose Type is DOCUMENTID. That scope is required, while
        // PROCESSID below is optional.
        String documentScope = SBDH + "/sbd:BusinessScope/sbd:Scope[sbd:Type='DOCUMENTID']";
        String documentTypeValue = evaluateXPath(document, xpath, documentScope + "/sbd:InstanceIdentifier", null);
        if (StringUtils.isBlank(documentTypeValue)) {
            throw new OutboundException(messageUuid, OUTBOUND_EXCEPTION.getErrorCode(), "The SBDH has no DOCUMENTID scope");
        }
        // A Scope without Identifier uses the default scheme, as the MLR factories write it.
        String documentTypeScheme = evaluateXPath(document, xpath, documentScope + "/sbd:Identifier", null);
        // The identifier is converted to its string form, which is stored as the message's
        // document type.
        String documentTypeId = DocumentTypeIdentifier.of(documentTypeValue,
                StringUtils.isBlank(documentTypeScheme) ? DocumentTypeIdentifier.BUSDOX_DOCID_QNS_SCHEME : Scheme.of(documentTypeScheme)).toString();

        String processScope = SBDH + "/sbd:BusinessScope/sbd:Scope[sbd:Type='PROCESSID']";
        String processValue = evaluateXPath(document, xpath, processScope + "/sbd:InstanceIdentifier", null);
        String processScheme = evaluateXPath(document, xpath, processScope + "/sbd:Identifier", null);
        // processId stays null when the PROCESSID scope has no InstanceIdentifier. Without an
        // Identifier, ProcessIdentifier.DEFAULT_SCHEME is used.
        String processId = StringUtils.isBlank(processValue) ? null : ProcessIdentifier.of(processValue,
                StringUtils.isBlank(processScheme) ? ProcessIdentifier.DEFAULT_SCHEME : Scheme.of(processScheme)).toString();

        Message message = new Message(account, MessageDirection.OUT, sender, receiver, channel, messageUuid, documentTypeId, new MessageContent(content));
        message.setPeppolProcessId(processId);

        boolean internal = ctx.isInternalMessageLevelResponse();
        // Persisted before sending, so both failure branches below can update this row.
        inTx(internal, entityManager -> entityManager.persist(message));
        // The context receives the UUID only after the row exists.
        ctx.setMessageUuid(messageUuid);
        logger.info("Sending message {} from {} to {} through channel {}", messageUuid, sender, receiver, channel);

        TransmissionResponse response;
        try {
            response = documentSender.send(message, ctx);
        } catch (OutboundValidationException e) {
            // A validation failure stores only the log entries it carries and rethrows; the
            // message status is left unchanged here.
            inTx(internal, entityManager -> e.getMessageLogs().forEach(log -> log.persist(entityManager)));
            throw e;
        } catch (OutboundException e) {
            // Any other OutboundException marks the message ERROR with its stack trace before
            // rethrowing. Unchecked exceptions propagate without updating the row.
            message.setStatus(MessageStatus.ERROR);
            message.setStacktrace(ExceptionUtils.getStackTrace(e));
            inTx(internal, entityManager -> entityManager.merge(message));
            throw e;
        }

        // The status stays CREATED; a rejecting response from the receiver later marks it ERROR.
        message.setTransmissionId(response.getTransmissionIdentifier().getIdentifier());
        // Set only after a successful send, using the local clock.
        message.setDelivered(LocalDateTime.now());
        inTx(internal, entityManager -> entityManager.merge(message));

        // The response carries the UUID used for storage, including a generated one when the
        // header had none.
        return new MessageResponse(messageUuid);
    }

    /**
     * Reads sbd:Sender or sbd:Receiver as "authority::value".
     */
    private String readParticipant(Document document, XPath xpath, String partner, String messageUuid) throws OutboundException, PeppolParsingException {
        // For example, Authority="iso6523-actorid-upis" with the value 0088:5798000000001 is
        // parsed from "iso6523-actorid-upis::0088:5798000000001", and its string form is what gets
        // stored.
        String path = SBDH + "/sbd:" + partner + "/sbd:Identifier";
        String authority = evaluateXPath(document, xpath, path + "/@Authority", null);
        String value = evaluateXPath(document, xpath, path, null);
        // isAnyBlank also catches a missing Authority attribute, because the lookup then yields
        // nothing.
        if (StringUtils.isAnyBlank(authority, value)) {
            throw new OutboundException(messageUuid, OUTBOUND_EXCEPTION.getErrorCode(), "The SBDH has no " + partner + " identifier with an Authority");
        }
        return ParticipantIdentifier.parse(authority + "::" + value).toString();
    }

    /**
     * When internal, the work runs on the entity manager the provider returns, and no transaction
     * is begun or committed here, so it commits or rolls back with the caller. Otherwise TxUtil
     * opens a separate transaction for each call.
     */
    private void inTx(boolean internal, Consumer<EntityManager> work) {
        if (internal) {
            work.accept(em.get());
        } else {
            TxUtil.doInTx(em, entityManager -> work.accept(entityManager));
        }
    }
}
