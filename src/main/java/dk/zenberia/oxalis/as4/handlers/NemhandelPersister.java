/*
 * PersisterHandler with three entry points. The payload variant stores the message and runs
 * synchronous validation, throwing IOException to refuse the document. The receipt variant looks
 * up the message stored by the payload variant, saves the receipt and only then queues
 * asynchronous processing. The failure variant marks the stored message ERROR or stores a fresh
 * error message. The calls share no state in memory; each finds the message again by SBDH instance
 * identifier, IN direction and transmission id. Each database step runs in its own TxUtil
 * transaction, so earlier steps stay committed when a later one fails.
 */
package dk.zenberia.oxalis.as4.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.async.AsyncProcessingRunnableFactory;
import dk.zenberia.oxalis.as4.async.NemhandelExecutorService;
import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageContent;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.util.DataPairs;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;
import dk.zenberia.oxalis.as4.util.TxUtil;
import dk.zenberia.oxalis.as4.validation.MessageValidator;
import dk.zenberia.oxalis.as4.validation.ValidationException;
import dk.zenberia.oxalis.as4.validation.ValidationType;

import jakarta.persistence.EntityManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import network.oxalis.ng.api.model.Direction;
import network.oxalis.ng.api.model.TransmissionIdentifier;
import network.oxalis.ng.api.persist.PersisterHandler;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.Receipt;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores documents received over AS4 as inbound messages of the account owning the receiver
 * participant, validates them synchronously, keeps their receipts and queues their asynchronous
 * processing. A document failing the synchronous validation is refused with an exception, so the
 * sender gets the errors in the AS4 error answer.
 */
@Singleton
public class NemhandelPersister implements PersisterHandler {

    private static final Logger logger = LoggerFactory.getLogger(NemhandelPersister.class);

    /**
     * Stored as the channel of every message and error message written here.
     */
    private static final String CHANNEL = "as4";

    private final Provider<EntityManager> entityManagerProvider;
    private final MessageValidator messageValidator;
    private final ExecutorService executorService;
    private final AsyncProcessingRunnableFactory asyncProcessingRunnableFactory;

    @Inject
    public NemhandelPersister(Provider<EntityManager> entityManagerProvider,
                              MessageValidator messageValidator,
                              @NemhandelExecutorService ExecutorService executorService,
                              AsyncProcessingRunnableFactory asyncProcessingRunnableFactory) {
        this.entityManagerProvider = entityManagerProvider;
        this.messageValidator = messageValidator;
        this.executorService = executorService;
        this.asyncProcessingRunnableFactory = asyncProcessingRunnableFactory;
    }

    @Override
    public void persist(TransmissionIdentifier transmissionIdentifier, Header header, byte[] payload) throws IOException {
        // Only the identifier part of the receiver is used, without its scheme, because that is
        // how AccountReceiver rows are matched.
        String receiver = header.getReceiver().getIdentifier();
        // The account is looked up before anything is stored, so an unknown receiver leaves no row
        // behind. The IOException message then reads like "E-C3-RECEIVER-UNKNOWN: The receiving
        // access point does not know the receiver 0088:5798000000001".
        Account account = TxUtil.doInTxResult(entityManagerProvider, em -> findAccount(em, receiver));
        if (account == null) {
            ErrorCodes code = ErrorCodes.C3_RECEIVES_DOCUMENT_WITH_RECEIVER_NOT_KNOWN;
            throw new IOException(code.getErrorCode() + ": " + code.formatErrorMessage(receiver));
        }

        // The SBDH instance identifier becomes the message UUID. The same value is later passed to
        // findMessage by both other persist variants.
        Message message = new Message(account, MessageDirection.IN, header.getSender().toString(), header.getReceiver().toString(),
                CHANNEL, header.getIdentifier().getIdentifier(), header.getDocumentType().toString(), new MessageContent(payload));
        message.setPeppolProcessId(header.getProcess().toString());
        message.setTransmissionId(transmissionIdentifier.getIdentifier());
        message.setStatus(MessageStatus.PROCESSING);
        // Committed before validation, so a later failure can find this row through findMessage
        // and mark it ERROR.
        TxUtil.doInTx(entityManagerProvider, em -> em.persist(message));
        logger.info("Stored inbound message {} for account {}", message.getMessageUuid(), account.getUsername());

        SBDMessageContext msgCtx = new SBDMessageContext(false, Direction.IN, true);
        msgCtx.setMessageUuid(message.getMessageUuid());
        DataPairs.Tuple2<List<MessageLog>, ValidationResult> validation;
        try {
            // A ValidationException is rethrown as IOException, the only checked exception this
            // method may throw. In that path the message keeps PROCESSING and no validation logs
            // are stored here.
            validation = messageValidator.validate(message, ValidationType.SYNCHRONOUS, msgCtx);
        } catch (ValidationException e) {
            throw new IOException(e.getMessage(), e);
        }
        ValidationResult result = validation.t2;
        // The validation logs and the ERROR status commit together in one transaction, before the
        // refusal is thrown below.
        TxUtil.doInTx(entityManagerProvider, em -> {
            validation.t1.forEach(x -> x.persist(em));
            if (result.hasErrors()) {
                message.setStatus(MessageStatus.ERROR);
                // merge is needed because the message was persisted by an entity manager whose
                // transaction has already ended.
                em.merge(message);
            }
        });

        if (result.hasErrors()) {
            // Error texts are joined with "; ", giving e.g. "Synchronous validation of message
            // <uuid> failed: error A; error B".
            String errors = result.getErrors().stream().map(ValidationMessage::toString).collect(Collectors.joining("; "));
            throw new IOException("Synchronous validation of message " + message.getMessageUuid() + " failed: " + errors);
        }
    }

    /**
     * Stores the receipt on the inbound message and, once that is committed, queues its
     * asynchronous processing.
     */
    @Override
    public void persist(TransmissionIdentifier transmissionIdentifier, Header header, Receipt receipt) {
        // Matches on the SBDH identifier, the IN direction and the transmission id, all of which
        // were stored by the payload variant.
        Message message = TxUtil.doInTxResult(entityManagerProvider, em -> findMessage(em, header.getIdentifier().getIdentifier(), transmissionIdentifier.getIdentifier()));
        TxUtil.doInTx(entityManagerProvider, em -> {
            message.setReceipt(new MessageContent(receipt.getValue()));
            em.merge(message);
        });

        // Submitted only after the receipt transaction has committed, so the runnable, which loads
        // the message by UUID on an executor thread, sees the receipt. This method returns without
        // waiting for the processing.
        executorService.submit(asyncProcessingRunnableFactory.createRunnable(message.getMessageUuid()));
        logger.info("Queued asynchronous processing of inbound message {}", message.getMessageUuid());
    }

    /**
     * Marks the inbound message ERROR with the stack trace. When no message was stored but the
     * receiver's account is known, an error message is stored for that account; otherwise the
     * failure is only logged.
     */
    @Override
    public void persist(TransmissionIdentifier transmissionIdentifier, Header header, byte[] payload, Exception exception) {
        logger.error("Inbound transmission {} failed", transmissionIdentifier, exception);
        // Without a header, neither the message nor the receiver can be looked up, so the failure
        // is only logged.
        if (header == null) {
            return;
        }

        String stacktrace = ExceptionUtils.getStackTrace(exception);

        // The lookup, the decision and the write all run in one transaction.
        TxUtil.doInTx(entityManagerProvider, em -> {
            Message message = findMessage(em, header.getIdentifier().getIdentifier(), transmissionIdentifier.getIdentifier());
            if (message != null) {
                message.setStatus(MessageStatus.ERROR);
                message.setStacktrace(stacktrace);
                em.merge(message);
                return;
            }

            Account account = findAccount(em, header.getReceiver().getIdentifier());
            if (account == null) {
                logger.warn("Failure of transmission {} not stored: no account for receiver {}", transmissionIdentifier, header.getReceiver());
                return;
            }

            // The new error row is tied to the receiver's account. A null payload is stored as an
            // empty byte array.
            Message errorMessage = Message.createErrorMessage(stacktrace);
            errorMessage.setAccount(account);
            errorMessage.setDirection(MessageDirection.IN);
            errorMessage.setChannel(CHANNEL);
            errorMessage.setTransmissionId(transmissionIdentifier.getIdentifier());
            errorMessage.setMessageContent(new MessageContent(payload != null ? payload : new byte[0]));
            em.persist(errorMessage);
        });
    }

    /**
     * Receiver participants are stored without scheme, e.g. "0088:5798000000001", and matched
     * without regard to case, because vefa lower-cases parsed identifiers.
     */
    private Account findAccount(EntityManager em, String participantId) {
        // Both sides are lower-cased. When several receiver rows match, the first one returned is
        // used; when none match, the result is null.
        return em.createQuery("select ar.account from AccountReceiver ar where lower(ar.participantId) = :participantId", Account.class)
                .setParameter("participantId", participantId.toLowerCase())
                .getResultStream()
                .findFirst()
                .orElse(null);
    }

    private Message findMessage(EntityManager em, String messageUuid, String transmissionId) {
        // An OUT message with the same UUID is never matched, because the direction is fixed to
        // IN.
        return em.createQuery("from Message m where m.messageUuid = :messageUuid and m.direction = :direction and m.transmissionId = :transmissionId", Message.class)
                .setParameter("messageUuid", messageUuid)
                .setParameter("direction", MessageDirection.IN)
                .setParameter("transmissionId", transmissionId)
                .getResultStream()
                .findFirst()
                .orElse(null);
    }
}
