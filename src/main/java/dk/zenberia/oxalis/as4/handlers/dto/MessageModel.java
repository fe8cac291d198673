/*
 * Maps a stored Message to the shape the API returns for one document: status, direction,
 * timestamps, parties, channel, identifiers, endpoint, and the UUID of any response sent for it.
 * fromMessage copies all thirteen fields from the entity one to one without conversion. The model
 * therefore mirrors the entity at the moment of the call and does not follow later changes to it.
 * JAXB reads the fields directly and writes them under the type name Message, in propOrder order.
 * It is used nested, as in MessageAndResponses.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.time.LocalDateTime;

@XmlAccessorType (XmlAccessType.FIELD)
@XmlType(name = "Message", propOrder = {
		"messageUuid",
		"status",
		"direction",
		"received",
		"delivered",
		"sender",
		"receiver",
		"channel",
		"transmissionId",
		"documentTypeId",
		"peppolProcessId",
		"remoteHost",
		"messageLevelResponseUuid"
})
public class MessageModel {
	
	@XmlElement
	@Schema(description = "Status of the document")
	private MessageStatus status;

	// fromMessage copies transmissionId and remoteHost whatever the direction. This class does not
	// clear them for incoming documents.
	@XmlElement
	@Schema(description = "Direction of the document wrt. the AP - OUT for documents sent through this AP and IN for documents received by this AP")
	private MessageDirection direction;

	// LocalDateTime with no zone, copied as stored, so the model records no offset for either
	// timestamp.
	@XmlElement	
	@Schema(description = "Timestamp when the document was received")
	private LocalDateTime received;

	@XmlElement		
	@Schema(description = "Timestamp when the document was delivered to the recipient")
	private LocalDateTime delivered;

	@XmlElement
	@Schema(description = "ParticipantIdentifier for the sender of the document",
		example = "iso6523-actorid-upis::0184:12345678")
	private String sender;
	
	@XmlElement
	@Schema(description = "ParticipantIdentifier for the receiver of the document",
		example = "iso6523-actorid-upis::0184:12345678")
	private String receiver;
	
	// Free text rather than an enum, so any channel name stored on the message is passed through
	// as is.
	@XmlElement 
	@Schema(description = "Channel that the document was sent/received through (usually api or async)",
		example = "api")
	private String channel;

	@XmlElement
	@Schema(description = "Unique identifier of this particular document",
		example = "cfa510ec-2465-4a41-9289-db1290936785")
	private String messageUuid;

	@XmlElement
	@Schema(description = "For outgoing documents, this is an unique TransmissionIdentifier returned in the AS4 SOAP response",
		example = "18797ccf-8be1-499e-b1b7-072476d3a11e")
	private String transmissionId;

	@XmlElement
	@Schema(description = "Document type identifier " +
			"(extracted from StandardBusinessDocumentHeader/BusinessScope/Scope[Type=\"DOCUMENTID\"])",
			example = "busdox-docid-qns::urn:oasis:names:specification:ubl:schema:xsd:Catalogue-2::Catalogue##urn:fdc:peppol.eu:poacc:trns:catalogue:3::2.1")
	private String documentTypeId;

	@XmlElement
	@Schema(description = "Peppol process ID from the document " +
				"(extracted from StandardBusinessDocumentHeader/BusinessScope/Scope[Type=\"PROCESSID\"])",
				example = "cenbii-procid-ubl::urn:fdc:peppol.eu:poacc:bis:catalogue_only:3")
	private String peppolProcessId;
	
	@XmlElement
	@Schema(description = "For outgoing documents, the endpoint that the document was delivered to",
			example = "http://localhost:8080/oxalis/as4")
	private String remoteHost;

	// Copied as stored, so it is null whenever the entity holds null.
	@XmlElement
	@Schema(description = "The UUID of the Message Level Response or OIOUBL Application Response which has been sent for this message in the event of validation errors")
	private String messageLevelResponseUuid;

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

	public static MessageModel fromMessage(Message m) {
		// The order of these setter calls does not matter. Each writes a separate field and none
		// reads another.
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
		model.setMessageLevelResponseUuid(m.getMessageLevelResponseUuid());
		return model;
	}

	// Declared after fromMessage, but still written last in the XML, because propOrder lists it
	// last.
	public String getMessageLevelResponseUuid() {
		return messageLevelResponseUuid;
	}

	public void setMessageLevelResponseUuid(String messageLevelResponseUuid) {
		this.messageLevelResponseUuid = messageLevelResponseUuid;
	}
}
