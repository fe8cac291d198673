/*
 * Returns the UUID under which a submitted document is tracked, written by JAXB as
 * messageResponse. The caller passes in the UUID; this class neither reads nor generates it.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://www.zenberia.dk/oxalis/api", name = "messageResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageResponse {
	@XmlElement
	@Schema(description = "Unique UUID of the document transmission " +
			"(extracted from StandardBusinessDocumentHeader/DocumentIdentifcation/InstanceIdentifier)." +
			"If not specified, one will be generated and added to the document.",
	example = "cfa510ec-2465-4a41-9289-db1290936785")
	private String messageUuid;

	/**
	 * JAXB needs this no-argument constructor to create the object when reading XML. messageUuid
	 * is then null until set.
	 */
	public MessageResponse() {
	}

	public MessageResponse(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}
	
}
