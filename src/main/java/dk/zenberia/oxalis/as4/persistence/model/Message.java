/*
 * JPA entity for one row of the Message table, recording a sent or received document with its
 * account, parties, channel, status, timing and content. A message can point to an original
 * message, and the responses set is the inverse of that link, so only originalMessage decides what
 * is stored. The content and receipt rows are cascaded from the message. MessageLog entries own
 * the documentLogs relation and are added through addDocumentLog, which checks that they reference
 * this message.
 */
package dk.zenberia.oxalis.as4.persistence.model;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a sent or received message.
 */
@Entity
@Table(name = "Message")
public class Message extends AbstractEntity {

    /**
     * Placeholder written into required text columns when createErrorMessage has no real sender,
     * receiver or document type.
     */
    private static final String UNKNOWN = "unknown";

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumns({@JoinColumn(name = "account_id", nullable = false)})
    private Account account;

    /**
     * Owning side of the self-relation in original_message; setting it is what makes this row
     * appear in the other message's responses.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "original_message", nullable = true)
    private Message originalMessage;

    /**
     * Inverse side mapped by originalMessage, with no initializer, so it is null on a new message
     * until it is set or loaded, and changing it alone writes nothing.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "originalMessage")
    private Set<Message> responses;

    /**
     * Stored by constant name, so renaming a MessageStatus constant breaks existing rows; new
     * messages start as CREATED.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private MessageStatus status = MessageStatus.CREATED;

    /**
     * Also stored by name and has no default, so users of the no-argument constructor must set it
     * before persisting.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "direction", nullable = false)
    private MessageDirection direction;

    /**
     * Defaults to the local time when the object is built; loading a row overwrites it with the
     * stored value.
     */
    @Column(name = "received", nullable = false)
    private LocalDateTime received = LocalDateTime.now();

    @Column(name = "delivered")
    private LocalDateTime delivered;

    @Column(name = "sender", nullable = false)
    private String sender;

    @Column(name = "receiver", nullable = false)
    private String receiver;

    @Column(name = "channel", nullable = false)
    private String channel;

    @Column(name = "message_uuid", nullable = false)
    private String messageUuid;

    @Column(name = "transmission_id")
    private String transmissionId;

    @Column(name = "document_type_id", nullable = false)
    private String documentTypeId;

    @Column(name = "peppol_process_id")
    private String peppolProcessId;

    @Column(name = "remote_host")
    private String remoteHost;

    /**
     * Large object column for a stack trace text; createErrorMessage fills it, while ordinary
     * messages may leave it null.
     */
    @Lob
    @Basic
    @Column(name = "stacktrace", length = Integer.MAX_VALUE)
    private String stacktrace;


    /**
     * Holds a UUID in its own column, separate from the originalMessage and responses relation.
     */
    @Column(name = "message_level_response_uuid")
    private String messageLevelResponseUuid;

    /**
     * Required content with CascadeType.ALL, so persisting, merging or removing the message does
     * the same to its content, and the content need not be saved first.
     */
    @OneToOne(fetch = FetchType.LAZY, optional = false, cascade = CascadeType.ALL)
    @JoinColumns({@JoinColumn(name = "message_content_id", nullable = false)})
    private MessageContent messageContent;

    /**
     * Optional second MessageContent row, cascaded the same way as the content and null until
     * setReceipt is called.
     */
    @OneToOne(fetch = FetchType.LAZY, optional = true, cascade = CascadeType.ALL)
    @JoinColumns({@JoinColumn(name = "receipt_id", nullable = true)})
    private MessageContent receipt;

    /**
     * Inverse side mapped by MessageLog.message, initialized empty so addDocumentLog works on a
     * message that has not been loaded.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "message")
    private Set<MessageLog> documentLogs = new HashSet<>();

    /**
     * Leaves account, direction, channel and content null, so callers must fill these required
     * columns before persisting.
     */
    public Message() {
    }

    /**
     * Sets every required column except status and received, which keep their defaults of CREATED
     * and the construction time.
     */
    public Message(Account account, MessageDirection direction, String sender, String receiver, String channel, String messageUuid, String documentTypeId, MessageContent messageContent) {
        this.account = account;
        this.direction = direction;
        this.sender = sender;
        this.receiver = receiver;
        this.channel = channel;
        this.messageUuid = messageUuid;
        this.documentTypeId = documentTypeId;
        this.messageContent = messageContent;
    }

    /**
     * Builds an unsaved ERROR message with a fresh random UUID and the placeholder for sender,
     * receiver and document type; account, direction, channel and content remain for the caller to
     * set.
     */
    public static Message createErrorMessage(String stacktrace) {

        Message msg = new Message();
        msg.setStacktrace(stacktrace);
        msg.setMessageUuid(UUID.randomUUID().toString());
        msg.setDocumentTypeId(UNKNOWN);
        msg.setReceiver(UNKNOWN);
        msg.setSender(UNKNOWN);
        msg.setStatus(MessageStatus.ERROR);
        msg.setDocumentTypeId(UNKNOWN);
        return msg;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public MessageDirection getDirection() {
        return direction;
    }

    public void setDirection(MessageDirection direction) {
        this.direction = direction;
    }

    public LocalDateTime getReceived() {
        return received;
    }

    public void setReceived(LocalDateTime received) {
        this.received = received;
    }

    public LocalDateTime getDelivered() {
        return delivered;
    }

    public void setDelivered(LocalDateTime delivered) {
        this.delivered = delivered;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(String messageUuid) {
        this.messageUuid = messageUuid;
    }

    public String getTransmissionId() {
        return transmissionId;
    }

    public void setTransmissionId(String transmissionId) {
        this.transmissionId = transmissionId;
    }

    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(String documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    public String getPeppolProcessId() {
        return peppolProcessId;
    }

    public void setPeppolProcessId(String peppolProcessId) {
        this.peppolProcessId = peppolProcessId;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(MessageContent messageContent) {
        this.messageContent = messageContent;
    }

    public MessageContent getReceipt() {
        return receipt;
    }

    public void setReceipt(MessageContent receipt) {
        this.receipt = receipt;
    }

    public Set<MessageLog> getDocumentLogs() {
        return documentLogs;
    }

    public void setDocumentLogs(Set<MessageLog> documentLogs) {
        this.documentLogs = documentLogs;
    }

    /**
     * Adds only to the in-memory set; the stored link lives on the MessageLog side, so the log
     * must be persisted on its own.
     */
    public void addDocumentLog(MessageLog log) {

        if (log == null)
            throw new IllegalArgumentException("log cannot be null");

        // Uses equals as defined by the entity classes; a log whose getMessage returns null raises
        // NullPointerException here instead of IllegalArgumentException.
        if (!log.getMessage().equals(this))
            throw new IllegalArgumentException("log must reference this Message");

        this.documentLogs.add(log);
    }

    public String getMessageLevelResponseUuid() {
        return messageLevelResponseUuid;
    }

    public void setMessageLevelResponseUuid(String responseMessageUuid) {
        this.messageLevelResponseUuid = responseMessageUuid;
    }

    public Message getOriginalMessage() {
        return originalMessage;
    }

    public void setOriginalMessage(Message originalMessage) {
        this.originalMessage = originalMessage;
    }

    public Set<Message> getResponses() {
        return responses;
    }

    /**
     * Replacing this set does not change any stored links, because this is the inverse side of the
     * relation.
     */
    public void setResponses(Set<Message> responses) {
        this.responses = responses;
    }
}
