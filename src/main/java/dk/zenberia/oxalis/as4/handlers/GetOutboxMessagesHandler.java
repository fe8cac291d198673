/*
 * Serves the account-facing outbox: a paged list of sent messages, one sent message together with
 * the messages recorded as responses to it, and the status or content of a single sent message.
 * Listing and response lookup query through the provider's EntityManager directly. Status and
 * content run through TxUtil and check ownership before loading the message restricted to the OUT
 * direction. A message that is missing or owned by another account surfaces as NotFoundException.
 */
package dk.zenberia.oxalis.as4.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.handlers.dto.ListMessageResponse;
import dk.zenberia.oxalis.as4.handlers.dto.MessageAndResponses;
import dk.zenberia.oxalis.as4.handlers.dto.MessageModel;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.TxUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.ws.rs.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetOutboxMessagesHandler {
    private static final Logger logger = LoggerFactory.getLogger(GetOutboxMessagesHandler.class);

    private final Provider<EntityManager> em;

    @Inject
    public GetOutboxMessagesHandler(Provider<EntityManager> em) {
        this.em = em;
    }

    public ListMessageResponse handle(Account account, int page) {
        // A page of 0 or below is clamped to 1, and the clamped value is echoed in the response.
        // Page 2, for example, skips 20 rows.
        if (page <= 0) {
            page = 1;
        }
        int pageSize = 20;
        // Ordering by id gives a stable order across pages.
        List<Message> messages = em.get().createQuery("from Message where account = :account and direction = :direction order by id", Message.class)
                .setParameter("account", account)
                .setParameter("direction", MessageDirection.OUT)
                .setFirstResult((page - 1) * pageSize)
                .setMaxResults(pageSize)
                .getResultList();

        List<MessageModel> dtos = messages.stream().map(m -> toDto(m)).collect(Collectors.toList());

        // The count uses the same account and direction filter as the page query, so total matches
        // the rows being paged.
        Long total = em.get().createQuery("select count(*) from Message where account = :account and direction = :direction", Long.class)
                .setParameter("account", account)
                .setParameter("direction", MessageDirection.OUT)
                .getSingleResult();

        return new ListMessageResponse(dtos, page, pageSize, total);
    }

    /**
     * Copies only the listed metadata fields; the message payload is not read.
     */
    private MessageModel toDto(Message m) {
        MessageModel model = new MessageModel();

        model.setChannel(m.getChannel());

        model.setDelivered(m.getDelivered());
        model.setDirection(m.getDirection());
        model.setMessageUuid(m.getMessageUuid());
        model.setReceived(m.getReceived());
        model.setReceiver(m.getReceiver());
        model.setStatus(m.getStatus());
        model.setSender(m.getSender());
        model.setRemoteHost(m.getRemoteHost());

        model.setDocumentTypeId(m.getDocumentTypeId());
        model.setPeppolProcessId(m.getPeppolProcessId());
        model.setTransmissionId(m.getTransmissionId());
        return model;
    }

    public MessageAndResponses getMessageAndAllResponses(Account account, String uuid) {
        Message m;
        try {
            // The message must be outbound and owned by the account, and no match gives
            // NotFoundException.
            m = em.get().createQuery("FROM Message m WHERE m.direction = :direction AND m.messageUuid = :uuid AND m.account = :account", Message.class)
                    .setParameter("direction", MessageDirection.OUT)
                    .setParameter("account", account)
                    .setParameter("uuid", uuid)
                    .getSingleResult();
        } catch (NoResultException e) {
            throw new NotFoundException();
        }
        MessageAndResponses result = new MessageAndResponses();
        result.setOriginalDocument(MessageModel.fromMessage(m));
        // Responses are messages of the same account whose originalMessage is this message, in
        // either direction. They are ordered by received time, then by id, and the list is empty
        // when there are none.
        List<MessageModel> responses = em.get().createQuery("FROM Message r WHERE r.originalMessage = :original AND r.account = :account order by r.received, r.id", Message.class)
                .setParameter("account", account)
                .setParameter("original", m)
                .getResultStream()
                .map(MessageModel::fromMessage)
                .collect(Collectors.toList());
        result.setResponses(responses);
        return result;
    }

    public MessageModel getDocumentStatus(String uuid, Account account) {
        return TxUtil.doInTxResult(em, entityManager -> {
            try {
                // Ownership is checked before loading, so another account's message is reported as
                // not found, just like a missing one.
                if (isNotAuthorized(account, uuid, entityManager)) {
                    throw new NotFoundException();
                }
                Message m = getMessage(uuid, entityManager);
                return MessageModel.fromMessage(m);
            } catch (NoResultException e) {
                logger.debug("No message with id: {} found", uuid);
                throw new NotFoundException();
            }
        });
    }

    private boolean isNotAuthorized(Account account, String uuid, EntityManager entityManager) {
        // Returns false when the account owns a message with this UUID. Otherwise getSingleResult
        // throws NoResultException, which the callers turn into NotFoundException.
        return !entityManager.createQuery("SELECT true FROM Message m WHERE m.messageUuid = :uuid and m.account.id = :account", Boolean.class)
                .setParameter("uuid", uuid)
                .setParameter("account", account.getId())
                .getSingleResult();
    }

    private Message getMessage(String uuid, EntityManager entityManager) throws NoResultException {
        // Only OUT messages match, so an inbound message with this UUID throws NoResultException
        // even for its owner.
        Message m = entityManager.createQuery("FROM Message m where m.messageUuid = :uuid and m.direction = :direction", Message.class)
                .setParameter("uuid", uuid)
                .setParameter("direction", MessageDirection.OUT)
                .getSingleResult();
        NemhandelLog.WithMDC.setMessageUuid(m.getMessageUuid());
        return m;
    }

    public InputStream getMessageContent(String uuid, Account account) {
        return TxUtil.doInTxResult(em, entityManager -> {
            try {
                if (isNotAuthorized(account, uuid, entityManager)) {
                    throw new NotFoundException();
                }
                Message m = getMessage(uuid, entityManager);
                // The payload bytes are read inside the transaction and returned as an in-memory
                // stream.
                return new ByteArrayInputStream(m.getMessageContent().getData());
            } catch (NoResultException e) {
                logger.debug("No message with id: {} found in outbox", uuid);
                throw new NotFoundException();
            }
        });
    }
}
