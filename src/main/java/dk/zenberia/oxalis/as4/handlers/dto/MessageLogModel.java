/*
 * Flattens one MessageLog entry, together with fields of the message it belongs to, into a single
 * record for the API. fromMessageLog reads the document's identity, parties, timestamps and
 * current status from the parent message. It reads the entry's own time, transmission ID, status,
 * code, type and description from the log entry. The class has no root element annotation, so it
 * is used as a nested element, as in the MessageLogResponse entries, with its element order fixed
 * by propOrder.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageLogModel", propOrder = {
		"messageUuid",
		"status",
		"sender",
		"receiver",
		"received",
		"delivered",
		"documentTypeId",
		"timestamp",
		"transmissionId",
		"documentStatus",
		"code",
		"type",
		"text"
})
public class MessageLogModel {

	@XmlElement
	@Schema(description = "Unique identifier of this particular document",
		example = "cfa510ec-2465-4a41-9289-db1290936785")
	private String messageUuid;

	@XmlElement
	@Schema(description = "Status of the document")
	private MessageStatus status;

	@XmlElement
	@Schema(description = "ParticipantIdentifier for the sender of the document",
		example = "iso6523-actorid-upis::0184:12345678")
	private String sender;
	
	@XmlElement
	@Schema(description = "ParticipantIdentifier for the receiver of the document",
		example = "iso6523-actorid-upis::0184:12345678")
	private String receiver;
	
	// Held as LocalDateTime with no offset, like delivered, while timestamp below is a
	// ZonedDateTime that keeps one.
	@XmlElement	
	@Schema(description = "Timestamp when the document was received")
	private LocalDateTime received;

	@XmlElement		
	@Schema(description = "Timestamp when the document was delivered to the recipient")
	private LocalDateTime delivered;

	@XmlElement
	@Schema(description = "Document type identifier " +
			"(extracted from StandardBusinessDocumentHeader/BusinessScope/Scope[Type=\"DOCUMENTID\"])",
			example = "busdox-docid-qns::urn:oasis:names:specification:ubl:schema:xsd:Catalogue-2::Catalogue##urn:fdc:peppol.eu:poacc:trns:catalogue:3::2.1")
	private String documentTypeId;

	@XmlElement	
	@Schema(description = "Timestamp when the document log was created",
			example = "2025-01-07T09:07:30.633+01:00")
	private ZonedDateTime timestamp;

	@XmlElement
	@Schema(description = "For outgoing documents, this is an unique TransmissionIdentifier returned in the AS4 SOAP response",
		example = "18797ccf-8be1-499e-b1b7-072476d3a11e")
	private String transmissionId;

	@XmlElement
	@Schema(description = "Status of the document when the document log was created")
	private MessageStatus documentStatus;

	@XmlElement
	@Schema(description = "A unique code for the error/warning",
	example = "SCHMTRN-1")
	private String code;

	@XmlElement
	@Schema(description = "Type of validation message")
	private ValidationMessageType type;

	@XmlElement
	@Schema(description = "The error/validation message or information",
	example = "[BR-CO-16]-Amount due for payment (BT-115) = Invoice total amount with VAT (BT-112) -Paid amount (BT-113) +Rounding amount (BT-114).")
	private String text;

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public MessageStatus getStatus() {
		return status;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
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

	public String getDocumentTypeId() {
		return documentTypeId;
	}

	public void setDocumentTypeId(String documentTypeId) {
		this.documentTypeId = documentTypeId;
	}

	public ZonedDateTime getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(ZonedDateTime timestamp) {
		this.timestamp = timestamp;
	}

	public String getTransmissionId() {
		return transmissionId;
	}

	public void setTransmissionId(String transmissionId) {
		this.transmissionId = transmissionId;
	}

	public MessageStatus getDocumentStatus() {
		return documentStatus;
	}

	public void setDocumentStatus(MessageStatus documentStatus) {
		this.documentStatus = documentStatus;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ValidationMessageType getType() {
		return type;
	}

	public void setType(ValidationMessageType type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public static MessageLogModel fromMessageLog(MessageLog ml) {
		MessageLogModel response = new MessageLogModel();

		// Each message field calls ml.getMessage() again. If the log has no message, this first
		// line throws NullPointerException and nothing is returned.
		response.setMessageUuid(ml.getMessage().getMessageUuid());
		response.setStatus(ml.getMessage().getStatus());
		response.setSender(ml.getMessage().getSender());
		response.setReceiver(ml.getMessage().getReceiver());
		response.setReceived(ml.getMessage().getReceived());
		response.setDelivered(ml.getMessage().getDelivered());
		response.setDocumentTypeId(ml.getMessage().getDocumentTypeId());
		// From here on the values come from the log entry itself. For example, take a log written
		// while the message had one status and read after the message moved on: status shows the
		// newer value and documentStatus the older one.
		response.setTimestamp(ml.getTimestamp());
		response.setTransmissionId(ml.getTransmissionId());
		response.setDocumentStatus(ml.getMessageStatus());
		response.setCode(ml.getCode());
		response.setType(ml.getType());
		response.setText(ml.getDescription());
 
		return response;
	}
}
