/*
 * Returns the log entries of one message for an account and direction. handle loads the entries
 * that match account, direction and UUID, and fails with OutboundException when none exist.
 * Otherwise it maps them to models and, for inbound messages, adds the UUID of a message-level
 * response if one is recorded. Both queries use an EntityManager taken straight from the provider,
 * outside a TxUtil transaction.
 */
package dk.zenberia.oxalis.as4.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.MessageLogModel;
import dk.zenberia.oxalis.as4.handlers.dto.MessageLogResponse;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;

import java.util.List;
import java.util.stream.Collectors;

public class GetMessageLogHandler {

    private final Provider<EntityManager> em;

    @Inject
    public GetMessageLogHandler(Provider<EntityManager> em) {
        this.em = em;
    }

    public MessageLogResponse handle(Account account, String messageUUID, MessageDirection messageDirection) throws OutboundException {
        List<MessageLog> messageLogList = getMessageLog(messageUUID, account, messageDirection, em.get());
        // An empty list has the same outcome whether the UUID is unknown, belongs to another
        // account or has the other direction.
        if (messageLogList.isEmpty()) {
            throw new OutboundException(messageUUID, ErrorCodes.OUTBOUND_EXCEPTION.getErrorCode(), "There exist no message log for " + messageUUID);
        } else {
            List<MessageLogModel> modelList = messageLogList.stream()
                    .map(MessageLogModel::fromMessageLog)
                    .collect(Collectors.toList());
            // The message-level response UUID is looked up only for IN messages; for OUT it is
            // null.
            return new MessageLogResponse(messageUUID,
                    messageDirection == MessageDirection.IN ? getMlrMessageUuid(messageUUID, account, messageDirection, em.get()) : null,
                    modelList);
        }

    }

    private List<MessageLog> getMessageLog(String messageUUID, Account account, MessageDirection messageDirection, EntityManager entityManager) {
        List<MessageLog> ml = entityManager.createQuery("from MessageLog ml where ml.message.account = :account and ml.message.direction = :direction and ml.message.messageUuid = :messageUUID", MessageLog.class)
                .setParameter("account", account)
                .setParameter("direction", messageDirection)
                .setParameter("messageUUID", messageUUID)
                .getResultList();
        // The MDC message UUID is set only when entries exist for this account, so an unmatched
        // UUID is not tagged on later log lines.
        if (!ml.isEmpty()) {
            NemhandelLog.WithMDC.setMessageUuid(messageUUID);
        }
        return ml;
    }

    private String getMlrMessageUuid(String messageUUID, Account account, MessageDirection messageDirection, EntityManager entityManager) {
        try {
            // Only a row with a response UUID set matches. Without one, getSingleResult throws
            // NoResultException and the method returns null.
            Message m = entityManager.createQuery("from Message m where m.account = :account and m.direction = :direction and m.messageUuid = :messageUUID and m.messageLevelResponseUuid is not null", Message.class)
                    .setParameter("account", account)
                    .setParameter("direction", messageDirection)
                    .setParameter("messageUUID", messageUUID)
                    .getSingleResult();
            return m != null ? m.getMessageLevelResponseUuid() : null;
        } catch (NoResultException e) {
            return null;
        }
    }
}
