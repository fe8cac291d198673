/*
 * Request body carrying the status a client wants set on a message, read by JAXB from
 * updateStatusRequest in the API namespace.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://www.zenberia.dk/oxalis/api", name = "updateStatusRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class UpdateStatusRequest {
	
	@XmlElement
	@Schema(description = "Status to set on the message. Must be either RECEIVED or CREATED.",
			example = "RECEIVED")
	private MessageStatus messageStatus;


	public MessageStatus getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(MessageStatus messageStatus) {
		this.messageStatus = messageStatus;
	}
}
