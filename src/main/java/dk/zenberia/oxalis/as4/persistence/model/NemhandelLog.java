/*
 * Static helpers that build MessageLog entries for a Message from string codes, ErrorCodes
 * constants or ValidationMessage objects. Each overload taking an EntityManager ends up in the
 * six-argument string-code variant, which builds the entry through MessageLog.createMessageLog and
 * then calls persist(em); the other overloads only build. The nested WithMDC class puts message
 * and transmission identifiers into the SLF4J MDC and removes them again in cleanMDC.
 */
package dk.zenberia.oxalis.as4.persistence.model;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessageType;

import jakarta.persistence.EntityManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.MDC;

/**
 * Utility-class for constructing {@link MessageLog} instances.
 * <p>
 * Methods taking an {@link EntityManager} persist the constructed {@link MessageLog}
 * instances into it; the others only construct them.
 */
public class NemhandelLog {

    /**
     * Log templates whose {} placeholders are filled in order, for example the id first and then
     * the text for ENTRY_TEXT and MERGE_TEXT.
     */
    static final String EVENT_TEXT = "DocumentLog event recorded with text: \"{}\"";

    static final String ENTRY_TEXT = "Entry inserted into DocumentLog with id = [{}], and text: \"{}\"";

    static final String MERGE_TEXT = "Entry updated in DocumentLog with id = [{}], and text \"{}\"";

    private NemhandelLog() {
    }

    /**
     * Returns the result of persist rather than the built msgLog, so callers should keep the
     * returned instance.
     */
    public static MessageLog createMessageLog(EntityManager em, Message message, String errorCode, ValidationMessageType type, String lineReference, String text ) {
        MessageLog msgLog = MessageLog.createMessageLog(message,errorCode,type,lineReference,text);
        return msgLog.persist(em);
    }

    public static MessageLog createMessageLog(EntityManager em, Message message, String errorCode, ValidationMessageType type, String lineReference) {
        return createMessageLog(em,message,errorCode,type,lineReference, null);
    }

    /**
     * The String code selects this overload instead of the ErrorCodes one, and both the type and
     * the line reference are passed as null.
     */
    public static MessageLog createMessageLog(EntityManager em, Message message, String errorCode, String text ) {
        return createMessageLog(em, message, errorCode, null, null, text);
    }

    /**
     * The two nulls resolve to the ErrorCodes overload with type and line reference, which
     * converts the constant with getErrorCode before persisting.
     */
    public static MessageLog createMessageLog(EntityManager em, Message message, ErrorCodes errorCode, String text) {
        return createMessageLog(em, message, errorCode, null, null, text);
    }

    public static MessageLog createMessageLog(EntityManager em, Message message, ErrorCodes errorCode, ValidationMessageType type, String lineReference, String text) {
        return createMessageLog(em, message, errorCode.getErrorCode(), type, lineReference, text);
    }

    public static MessageLog createMessageLog(EntityManager em, Message message, ErrorCodes errorCode, ValidationMessageType type, String lineReference) {
        return createMessageLog(em, message, errorCode.getErrorCode(), type, lineReference, null);
    }

    /**
     * Copies the code, type, line reference and message text from the validation message into one
     * persisted entry.
     */
    public static MessageLog createMessageLog(EntityManager em, Message message, ValidationMessage validationMessage) {
        return createMessageLog(em, message, validationMessage.getCode(), validationMessage.getValidationMessageType(), validationMessage.getLineReference(), validationMessage.getMessage());
    }

    public static MessageLog createMessageLog(Message msg, ValidationMessage validationMessage) {
        return MessageLog.createMessageLog(msg, validationMessage.getCode(), validationMessage.getValidationMessageType(), validationMessage.getLineReference(), validationMessage.getMessage());
    }

    /**
     * Builds without persisting and uses the constant's formatErrorMessage as the log text.
     */
    public static MessageLog createMessageLog(Message msg, ErrorCodes errorCodes) {
        return createMessageLog(msg, errorCodes, errorCodes.formatErrorMessage());
    }

    public static MessageLog createMessageLog(Message msg, ErrorCodes errorCodes, String text) {
        return MessageLog.createMessageLog(msg, errorCodes.getErrorCode(), text);
    }

    /**
     * Chooses c2Er when isC2 is true and c3Er otherwise; for example, isC2 false with both
     * constants given logs c3Er, and neither entry is persisted.
     */
    public static MessageLog createMessageLogOr(boolean isC2, Message msg, ErrorCodes c2Er, ErrorCodes c3Er) {
        if (isC2) {
            return createMessageLog(msg, c2Er);
        } else {
            return createMessageLog(msg, c3Er);
        }
    }

    /**
     * Persisting counterpart of the two-argument builder, but it discards the result, so the saved
     * entry is not handed back.
     */
    public static void createMessageLog(EntityManager entityManager, Message m, ErrorCodes errorCodes) {
        createMessageLog(entityManager, m, errorCodes, errorCodes.formatErrorMessage());
    }

    /**
     * MDC values belong to one thread, so each setter affects only the calling thread, and
     * cleanMDC must run on that same thread to clear them.
     */
    public static class WithMDC {

        private static final String UUID_KEY = "messageUuid";

        private static final String TRANS_KEY = "transmissionId";

        /**
         * Records every key ever set through this class so cleanMDC can remove them. It is a
         * static concurrent set shared across threads while MDC itself is per-thread.
         */
        private static final Set<String> MDC_KEYS = ConcurrentHashMap.newKeySet();

        public static void setMessageUuid(String messageUuid) {
            MDC_KEYS.add(UUID_KEY);
            MDC.put(UUID_KEY, messageUuid);
        }

        /**
         * Any custom key is also remembered for cleanMDC, so the shared key set only ever grows.
         */
        public static void setCustomMDC(String key, String value) {
            MDC_KEYS.add(key);
            MDC.put(key, value);
        }

        public static void setTransmissionId(String transmissionId) {
            MDC_KEYS.add(TRANS_KEY);
            MDC.put(TRANS_KEY, transmissionId);
        }

        private WithMDC() {
        }

        /**
         * Clears from the current thread's MDC every key registered by any thread, skipping keys
         * that hold no value here; keys put into MDC directly, not through this class, are left in
         * place.
         */
        public static void cleanMDC() {
            for( String x : MDC_KEYS ) {
                if(MDC.get(x) != null) {
                    MDC.remove(x);
                }
            }
        }
    }
}
