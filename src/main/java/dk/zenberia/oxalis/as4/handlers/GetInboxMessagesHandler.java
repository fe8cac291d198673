/*
 * Serves the account-facing inbox: it fetches the content or status of one received message, marks
 * one as received or created, and lists received messages page by page. Each single-message
 * operation first checks, in the same transaction, that the message belongs to the account, then
 * loads it restricted to the IN direction. A message that is missing or owned by another account
 * therefore surfaces as NotFoundException. Loading a message puts its UUID into the logging MDC.
 * Content access and status changes write NemhandelLog entries before and after the work.
 */
package dk.zenberia.oxalis.as4.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ListMessageResponse;
import dk.zenberia.oxalis.as4.handlers.dto.MessageModel;
import dk.zenberia.oxalis.as4.handlers.dto.UpdateStatusRequest;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.util.TxUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetInboxMessagesHandler {
    private static final Logger logger = LoggerFactory.getLogger(GetInboxMessagesHandler.class);
    /**
     * Passed to TxUtil calls; the EntityManager that each lambda receives runs all queries of that
     * step.
     */
    private final Provider<EntityManager> em;
    private final static MessageDirection messageDirectionIN = MessageDirection.IN;

    @Inject
    public GetInboxMessagesHandler(Provider<EntityManager> em) {
        this.em = em;
    }

    public InputStream getSpecificDocument(String uuid, Account account) {
        return TxUtil.doInTxResult(em, entityManager -> {
            try {
                // Ownership is checked before loading, so another account's message gets the same
                // NotFoundException as a missing one. No owned row makes isNotAuthorized throw
                // NoResultException, which the catch below turns into NotFoundException.
                if (isNotAuthorized(account, uuid, entityManager)) {
                    throw new NotFoundException();
                }
                Message m = getMessage(uuid, entityManager);
                // The INIT and DONE access entries are written in this transaction once the
                // message has loaded, just before its content is returned.
                NemhandelLog.createMessageLog(entityManager, m, ErrorCodes.C3_C4_ACCESS_DOCUMENT_INIT);
                NemhandelLog.createMessageLog(entityManager, m, ErrorCodes.C3_C4_ACCESS_DOCUMENT_DONE);
                // The whole stored payload is read inside the transaction and returned as an
                // in-memory stream.
                return new ByteArrayInputStream(m.getMessageContent().getData());
            } catch (NoResultException e) {
                logger.debug("No message with id: {} found", uuid);
                throw new NotFoundException();
            }
        });
    }

    public MessageModel getDocumentStatus(String uuid, Account account) {
        return TxUtil.doInTxResult(em, entityManager -> {
            try {
                if (isNotAuthorized(account, uuid, entityManager)) {
                    throw new NotFoundException();
                }
                Message m = getMessage(uuid, entityManager);
                // The model is built inside the transaction, while the loaded message is still
                // managed.
                return MessageModel.fromMessage(m);
            } catch (NoResultException e) {
                logger.debug("No message with id: {} found", uuid);
                throw new NotFoundException();
            }
        });
    }

    public void updateStatus(String uuid, UpdateStatusRequest request, Account account) {
        MessageStatus status = request.getMessageStatus();
        // Only RECEIVED and CREATED may be set. A null or any other status is rejected with
        // BadRequestException before the database is touched, so a client can mark a message
        // received or set it back to created.
        if (status != null && (status.equals(MessageStatus.RECEIVED) || status.equals(MessageStatus.CREATED))) {
            try {
                TxUtil.doInTx(em, entityManager -> {
                    if (isNotAuthorized(account, uuid, entityManager)) {
                        logger.warn("User {} tried to access message {} which is not owned by them.", account.getUsername(), uuid);
                        throw new NotFoundException();
                    }
                    // Same lookup as getMessage: only an IN message with this UUID matches, and no
                    // match throws NoResultException.
                    Message msg = entityManager.createQuery("FROM Message m where m.messageUuid = :uuid and m.direction = :direction", Message.class)
                            .setParameter("uuid", uuid)
                            .setParameter("direction", messageDirectionIN)
                            .getSingleResult();

                    // The INIT entry carrying the requested status name is written before the
                    // change, and the DONE entry after the merge. Both are written in the same
                    // transaction as the status update.
                    NemhandelLog.createMessageLog(entityManager, msg, ErrorCodes.C3_C4_MARKED_DOCUMENT_RECEIVED_INIT, ErrorCodes.C3_C4_MARKED_DOCUMENT_RECEIVED_INIT.formatErrorMessage(status.name()));
                    msg.setStatus(status);
                    NemhandelLog.WithMDC.setMessageUuid(msg.getMessageUuid());
                    entityManager.merge(msg);

                    NemhandelLog.createMessageLog(entityManager, msg, ErrorCodes.C3_C4_MARKED_DOCUMENT_RECEIVED_DONE, ErrorCodes.C3_C4_MARKED_DOCUMENT_RECEIVED_DONE.formatErrorMessage(status.name()));
                });
            } catch (NoResultException e) {
                logger.error("No message with id: {} found", uuid);
                throw new NotFoundException();
            }
        } else {
            throw new BadRequestException("Not correct status");
        }

    }

    public ListMessageResponse getFullListOfDocuments(Account account, MessageStatus status, int page) {
        int pageSize = 20;
        logger.debug("Finding all documents for {}", account.getUsername());

        String select = "select m";
        // Ordering by received and then by UUID keeps rows with equal received times in a stable
        // order across pages.
        String orderby = " ORDER BY m.received, m.messageUuid ASC";
        // This FROM/WHERE part is shared by the page query and the count, so total counts exactly
        // the rows being paged. The status filter is added only when a status is given.
        StringBuilder sb = new StringBuilder(" FROM Message m where m.account = :account and m.direction = :direction");

        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("direction", messageDirectionIN);
        if (status != null) {
            sb.append(" and m.status = :status");
            params.put("status", status);
        }

        List<MessageModel> msgs = TxUtil.doInTxResult(em, entityManager -> {
            // Page numbers start at 1, and page 0 or a negative page reads the first page. For
            // example, page 3 skips 40 rows and takes 20. The response still echoes the page value
            // that was passed in.
            TypedQuery<Message> q = entityManager.createQuery(select + sb + orderby, Message.class)
                    .setFirstResult(Math.max(0, page - 1) * pageSize)
                    .setMaxResults(pageSize);

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                q.setParameter(entry.getKey(), entry.getValue());
            }
            return q.getResultStream().map(MessageModel::fromMessage).collect(Collectors.toList());
        });

        // The count runs in its own transaction after the page query, with the same parameters.
        Long total = TxUtil.doInTxResult(em, entityManager -> {
            TypedQuery<Long> q = entityManager.createQuery("select count(*)" + sb, Long.class);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                q.setParameter(entry.getKey(), entry.getValue());
            }
            return q.getSingleResult();
        });

        return new ListMessageResponse(msgs, page, pageSize, total);
    }

    /**
     * Throws NoResultException when no IN message has this UUID. On success it sets the MDC
     * message UUID for the log lines that follow.
     */
    private Message getMessage(String uuid, EntityManager entityManager) throws NoResultException {
        Message m = entityManager.createQuery("FROM Message m where m.messageUuid = :uuid and m.direction = :direction", Message.class)
                .setParameter("uuid", uuid)
                .setParameter("direction", messageDirectionIN)
                .getSingleResult();
        NemhandelLog.WithMDC.setMessageUuid(m.getMessageUuid());
        return m;
    }

    /**
     * Returns false when a row exists. For a UUID the account does not own, no row matches and
     * getSingleResult throws NoResultException, which the callers turn into NotFoundException.
     */
    private boolean isNotAuthorized(Account account, String uuid, EntityManager entityManager) {
        return !entityManager.createQuery("SELECT true FROM Message m WHERE m.messageUuid = :uuid and m.account.id = :account", Boolean.class)
                .setParameter("uuid", uuid)
                .setParameter("account", account.getId())
                .getSingleResult();
    }
}
