/*
 * Groups the log entries for one document under that document's UUID, plus the UUID of a related
 * response document, written by JAXB as messageLogResponse. Callers either build it empty and fill
 * it through the setters, or pass all values to a constructor.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(namespace = "http://www.zenberia.dk/oxalis/api", name = "messageLogResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageLogResponse {
	
	@XmlElement
	@Schema(description = "Unique identifier of this particular document",
		example = "cfa510ec-2465-4a41-9289-db1290936785")
	private String messageUuid;

	@XmlElement
	@Schema(description = "Unique identifier of the Message level response created in response to any errors in validation for this particular document",
		example = "cfa510ec-2465-4a41-9289-db1290936785")
	private String mlrMessageUuid;

	@XmlElement
	@Schema(description = "A list of validations")
	private List<MessageLogModel> entries = new ArrayList<>();	


	/**
	 * JAXB needs this no-argument constructor to create the object when reading XML. Both UUIDs
	 * stay null until set.
	 */
	public MessageLogResponse() {
	}

	public MessageLogResponse(List<MessageLogModel> entries) {
		this.entries = entries;
	}

	public MessageLogResponse(String messageUuid, String mlrMessageUuid, List<MessageLogModel> entries) {
		this.messageUuid = messageUuid;
		this.mlrMessageUuid = mlrMessageUuid;
		this.entries = entries;
	}

	public List<MessageLogModel> getEntries() {
		return entries;
	}

	public void setEntries(List<MessageLogModel> entries) {
		this.entries = entries;
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public String getMlrMessageUuid() {
		return mlrMessageUuid;
	}

	public void setMlrMessageUuid(String mlrMessageUuid) {
		this.mlrMessageUuid = mlrMessageUuid;
	}

}
