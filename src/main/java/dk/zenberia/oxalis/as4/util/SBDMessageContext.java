/*
 * Holds the per-send options for an SBD message: whether the caller's current EntityManager should
 * be reused instead of new transactions, the message direction, whether a document signature is
 * required, and a message UUID. The constructors default to a non-internal outbound message that
 * requires a signature, and messageUuid stays null until it is set.
 */
package dk.zenberia.oxalis.as4.util;

import network.oxalis.ng.api.model.Direction;

public class SBDMessageContext {
    /*
        If true, the current entity manager is used directly and no new transactions are created
        for merging the message and persisting its log entries.
    */

    private boolean internalMessageLevelResponse;

    /**
     * Every constructor overwrites this initializer, so it matters only as a reminder of the
     * default.
     */
    private boolean documentSignatureRequired = true;

    private Direction direction;

    private String messageUuid;

    /**
     * Same as new SBDMessageContext(false, Direction.OUT, true).
     */
    public SBDMessageContext() {
        this(false, Direction.OUT, true);
    }

    public SBDMessageContext(boolean internalMessageLevelResponse, Direction direction) {
        this(internalMessageLevelResponse, direction, true);
    }

    public SBDMessageContext(boolean internalMessageLevelResponse, Direction direction, boolean documentSignatureRequired) {
        this.internalMessageLevelResponse = internalMessageLevelResponse;
        this.direction = direction;
        this.documentSignatureRequired = documentSignatureRequired;
    }

    public boolean isInternalMessageLevelResponse() {
        return internalMessageLevelResponse;
    }

    public void setInternalMessageLevelResponse(boolean internalMessageLevelResponse) {
        this.internalMessageLevelResponse = internalMessageLevelResponse;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * equals is called on the constant, so a null direction gives false instead of an exception.
     */
    public boolean isOutbound() {
        return Direction.OUT.equals(getDirection());
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(String messageUuid) {
        this.messageUuid = messageUuid;
    }

    public boolean isDocumentSignatureRequired() {
        return documentSignatureRequired;
    }

    public void setDocumentSignatureRequired(boolean documentSignatureRequired) {
        this.documentSignatureRequired = documentSignatureRequired;
    }
}
