package dk.zenberia.oxalis.as4.async;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.persist.UnitOfWork;

import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseConverter;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseConverterException;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseCreationException;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory;
import dk.zenberia.oxalis.as4.async.response.OIOUBL3;
import dk.zenberia.oxalis.as4.async.response.Peppol;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfig;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolver;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeConfigResolverException;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeNamespaceContext;
import dk.zenberia.oxalis.as4.config.documenttype.MessageLevelResponseType;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.handlers.SendSbdHandler;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.DataPairs;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.TxUtil;
import dk.zenberia.oxalis.as4.util.XPathUtil;
import dk.zenberia.oxalis.as4.validation.MessageValidator;
import dk.zenberia.oxalis.as4.validation.ValidationException;
import dk.zenberia.oxalis.as4.validation.ValidationType;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import network.oxalis.ng.api.model.Direction;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This runnable processes a received message asynchronously and updates the message
 * once processing is complete.
 */
public class AsyncProcessingRunnable implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(AsyncProcessingRunnable.class);

    private final Injector injector;
    private final String messageUuid;

    public AsyncProcessingRunnable(Injector injector, String messageUuid) {
        this.injector = injector;
        this.messageUuid = messageUuid;
    }

    /**
     * Never lets an exception escape: any failure is logged and the stored inbound message is
     * marked ERROR with its stack trace, since an async caller has no one to report to.
     */
    @Override
    public void run() {
        // Worker threads are reused, so MDC values left by an earlier task are cleared before new
        // ones are set, and again in the finally block.
        NemhandelLog.WithMDC.cleanMDC();

        UnitOfWork unitOfWork = injector.getInstance(UnitOfWork.class);
        Provider<EntityManager> entityManagerProvider = injector.getProvider(EntityManager.class);
        try {
            // The unit of work is opened before any transaction so the EntityManager obtained from
            // the provider is bound to this thread until end() in the finally block.
            unitOfWork.begin();

            NemhandelLog.WithMDC.setMessageUuid(messageUuid);
            NemhandelLog.WithMDC.setCustomMDC("runId", "ASYNC-" + UUID.randomUUID());

            logger.info("Starting asynchronous processing");

            // All processing runs in one transaction; if it throws, the error status is written in
            // a separate transaction below.
            TxUtil.doInTxThrows(entityManagerProvider, this::processMessage);
        } catch (Throwable t) {
            // The exception is never re-thrown. If an exception has been thrown something may have gone wrong while
            // processing the message or validating it. Since this is an async process, there is no way to return
            // an exception to the client. Instead we just set the message status to error, then gracefully terminate.
            logger.error("Error occured while performing asynchronous processing for message " + messageUuid, t);
            TxUtil.doInTx(entityManagerProvider, em -> {
                // Uses the lookup that returns null when no row matches, so an unknown UUID cannot
                // throw a second exception inside the error handler.
                Message message = findMessageSafe(em, messageUuid);
                if (message != null) {
                    logger.info("Marking message with status: {}", MessageStatus.ERROR);
                    message.setStatus(MessageStatus.ERROR);
                    StringWriter sw = new StringWriter();
                    try (PrintWriter pw = new PrintWriter(sw)) {
                        t.printStackTrace(pw);
                        message.setStacktrace(sw.toString());
                    }
                    em.merge(message);
                } else {
                    logger.warn("Could not mark message with status {} because the message could not be found.", MessageStatus.ERROR);
                }
            });
        } finally {
            logger.info("Asynchronous processing completed for message");

            NemhandelLog.WithMDC.cleanMDC();
            unitOfWork.end();
        }
    }


    /**
     * Validates the inbound message, stores the validation logs, links an incoming response to its
     * original, sets the status and, on failure, replies with a message level response.
     */
    private void processMessage(EntityManager em) throws ValidationException, OutboundException, MessageLevelResponseCreationException, IOException, TransformerException, PeppolParsingException, MessageLevelResponseConverterException, DocumentTypeConfigResolverException, SAXException {
        Message message = findMessage(em, messageUuid);
        MessageValidator messageValidator = injector.getInstance(MessageValidator.class);

        // Inbound message context for the stored message, tagged with its UUID so later steps can
        // correlate.
        SBDMessageContext msgCtx = new SBDMessageContext(false, Direction.IN, true);
        msgCtx.setMessageUuid(messageUuid);

        final DataPairs.Tuple2<List<MessageLog>, ValidationResult> tuplePair = messageValidator.validate(message, ValidationType.ASYNCHRONOUS, msgCtx);
        ValidationResult result = tuplePair.t2;

        // Validation logs are persisted even when the result has errors, so the reason for an
        // ERROR status is kept.
        tuplePair.t1.forEach(x -> {
            x.persist(em);
        });

        Document document = parseDocument(message);
        DocumentTypeConfig documentTypeConfig = resolveDocumentType(document);
        // A null result leaves the message RECEIVED in updateMessage and skips response handling.
        if (result != null) {
            logger.info(" {}", result);

            // If the validation produced no errors but the document is a message level response then handle it
            if (!result.hasErrors() && documentTypeConfig.isResponseType()) {
                handleMessageLevelResponse(em, message, document, documentTypeConfig);
            }
        }

        // The message should be marked as error, if errors were encountered.
        message = updateMessage(em, message, result);

        // In the event that the message has failed async validation and processing then a message level response should be sent.
        // This behaviour only applies to messages that are not already message level responses since sending an MLR for an MLR
        // leads to a vicious cycle.
        if (MessageStatus.ERROR.equals(message.getStatus()) && !documentTypeConfig.isResponseType()) {
            // Responses are never answered with another response, which would make two access
            // points reply to each other without end.
            sendMessageLevelResponse(message, documentTypeConfig);
        }
    }

    private void sendMessageLevelResponse(Message message, DocumentTypeConfig documentTypeConfig) throws MessageLevelResponseCreationException, IOException, TransformerException, OutboundException, DocumentTypeConfigResolverException, SAXException, MessageLevelResponseConverterException {
        // OIOUBL3 configs get the OIOUBL3 factory; every other value, null included, gets the
        // Peppol one.
        Class<? extends Annotation> qualifier =
                MessageLevelResponseType.OIOUBL3_MESSAGE_LEVEL_RESPONSE.equals(documentTypeConfig.getMessageLevelResponseType()) ?
                        OIOUBL3.class : Peppol.class;

        MessageLevelResponseFactory mlrFactory = injector.getInstance(Key.get(MessageLevelResponseFactory.class, qualifier));
        Document messageLevelResponse = mlrFactory.createMessageLevelResponse(message);

        // If the MLR needs to be converted, this is done before anything else since this changes the contents of the document
        // which will also affect the UUID contained therein.
        if (shouldConvertMessageLevelResponse(documentTypeConfig)) {
            MessageLevelResponseConverter converter = injector.getInstance(MessageLevelResponseConverter.class);
            messageLevelResponse = converter.convert(messageLevelResponse);
        }

        // Read the UUID from the MLR, this needs to be stored on the message for correlation.
        String mlrUuid = extractMessageLevelResponseUuid(messageLevelResponse);
        // Stored on the message so an incoming reply to this response can be matched back to it.
        message.setMessageLevelResponseUuid(mlrUuid);

        SendSbdHandler sendSbdHandler = injector.getInstance(SendSbdHandler.class);
        String mlrXml = new String(DocumentUtil.toByteArray(messageLevelResponse), StandardCharsets.UTF_8);
        SBDMessageContext msgContext = new SBDMessageContext(true, Direction.OUT, true);
        // Sent as an outbound message under the original message's account.
        sendSbdHandler.handle(message.getAccount(), mlrXml, "async", msgContext);
    }

    private boolean shouldConvertMessageLevelResponse(DocumentTypeConfig documentTypeConfig) {
        // Only OIOUBL_APPLICATION_RESPONSE configs are converted; a null config is never
        // converted.
        return documentTypeConfig != null && MessageLevelResponseType.OIOUBL_APPLICATION_RESPONSE.equals(documentTypeConfig.getMessageLevelResponseType());
    }

    private String extractMessageLevelResponseUuid(Document messageLevelResponse) {
        XPath xpath = XPathFactory.newInstance().newXPath();
        MapNamespaceContext ns = new MapNamespaceContext();
        ns.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
        xpath.setNamespaceContext(ns);
        // The UUID is taken from the SBDH InstanceIdentifier, so it reflects any conversion done
        // before this call.
        String mlrUuid = XPathUtil.evaluateXPath(messageLevelResponse, xpath, "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader/sbd:DocumentIdentification/sbd:InstanceIdentifier", null);
        return mlrUuid;
    }

    protected Message updateMessage(EntityManager em, Message message, ValidationResult result) {
        // Only a non-null result with errors gives ERROR; a null or clean result gives RECEIVED.
        MessageStatus status = result != null && result.hasErrors() ? MessageStatus.ERROR : MessageStatus.RECEIVED;
        logger.info("Updating message status to {} based on validation result for message", status);
        message.setStatus(status);
        return em.merge(message);
    }

    /**
     * Looks up inbound messages only; getSingleResult throws NoResultException when none match and
     * NonUniqueResultException when several do.
     */
    protected Message findMessage(EntityManager em, String messageUuid) {
        return em.createQuery("from Message m where m.messageUuid = :messageUuid and m.direction = :direction", Message.class)
                .setParameter("messageUuid", messageUuid)
                .setParameter("direction", MessageDirection.IN)
                .getSingleResult();
    }

    private Message findMessageSafe(EntityManager em, String messageUuid) {
        try {
            return findMessage(em, messageUuid);
        } catch (NoResultException noResultException) {
            return null;
        }
    }

    private DocumentTypeConfig resolveDocumentType(Document document) throws IOException, SAXException, DocumentTypeConfigResolverException {
        DocumentTypeConfigResolver documentTypeConfigResolver = injector.getInstance(DocumentTypeConfigResolver.class);
        return documentTypeConfigResolver.getDocumentTypeConfig(document);
    }

    /**
     * @return Document representation of xml stored within the Message
     */
    private Document parseDocument(Message message) throws IOException, SAXException {
        // Parse the XML message
        Provider<DocumentBuilder> documentBuilderProvider = injector.getProvider(DocumentBuilder.class);
        // The stored bytes are handed to the parser as-is, so the XML's own encoding declaration
        // decides how it is read.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(message.getMessageContent().getData())) {
            return documentBuilderProvider.get().parse(bis);
        }
    }

    /**
     * Looks up the original message sent from this AP.
     * If a message is found, it is linked to the original message and it's status is updated appropriately.
     * If the original message is not found, an error is logged.
     *
     * @param mlrMessage         the message containing the document
     * @param mlrDocument        the document that is a response to the original document
     */
    private void handleMessageLevelResponse(EntityManager em, Message mlrMessage, Document mlrDocument, DocumentTypeConfig mlrDocumentTypeConfig) {
        // Namespace prefixes in the configured XPath expressions are resolved from the response's
        // document type config.
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new DocumentTypeNamespaceContext(mlrDocumentTypeConfig));

        if (mlrDocumentTypeConfig.getMessageLevelResponse() == null) {
            logger.warn("Cannot handle message level response for document {} because no Message Level Response configuration is present for the resolved document type even though it has responseType = true", mlrMessage.getMessageUuid());
            return;
        }

        // Store information on the received message level response
        String originalMessageUUID = XPathUtil.evaluateXPath(mlrDocument, xpath, mlrDocumentTypeConfig.getMessageLevelResponse().getOriginalDocumentUUIDLocation(), null);
        // A response without a readable original UUID is only logged against itself; no original
        // is looked up.
        if (originalMessageUUID == null) {
            NemhandelLog.createMessageLog(em, mlrMessage, ErrorCodes.C2_RECEIVES_MLR_OR_AR_NO_ORIGINAL_MESSAGE);
        } else {
            // Only outbound messages can be originals; if several match, the first row returned is
            // used.
            Message originalMessage = em.createQuery("FROM Message m WHERE m.messageUuid = :messageUUID and m.direction = :direction", Message.class)
                    .setParameter("messageUUID", originalMessageUUID)
                    .setParameter("direction", MessageDirection.OUT)
                    .getResultStream()
                    .findFirst()
                    .orElse(null);
            if (originalMessage != null) {
                NemhandelLog.createMessageLog(em, originalMessage, ErrorCodes.C2_RECEIVES_MLR_OR_AR, ErrorCodes.C2_RECEIVES_MLR_OR_AR.formatErrorMessage(mlrMessage.getMessageUuid()));
                // Save original message
                mlrMessage.setOriginalMessage(originalMessage);
                String responseCode = XPathUtil.evaluateXPath(mlrDocument, xpath, mlrDocumentTypeConfig.getMessageLevelResponse().getResponseCodeLocation(), null);
                // Only response codes in the configured rejection list mark the original ERROR;
                // any other code leaves its status unchanged.
                if (mlrDocumentTypeConfig.getMessageLevelResponse().getRejectionCodes().contains(responseCode)) {
                    logger.info("Received MLR with UUID {} rejecting the original document {}. Marking the original document with status {}",
                            mlrMessage.getMessageUuid(), originalMessageUUID, MessageStatus.ERROR);
                    originalMessage.setStatus(MessageStatus.ERROR);
                }
            } else {
                // Without a known original document, a response still in processing is marked as received.
                mlrMessage.setStatus(MessageStatus.PROCESSING.equals(mlrMessage.getStatus()) ? MessageStatus.RECEIVED : mlrMessage.getStatus());
                logger.error("Received MLR with document UUID {}, that responds to the following document UUID {}, but that is an unknown document", mlrMessage.getMessageUuid(), originalMessageUUID);
                NemhandelLog.createMessageLog(em, mlrMessage, ErrorCodes.C2_RECEIVES_MLR_OR_AR_NO_ORIGINAL_MESSAGE);
            }
        }
    }
}
