/*
 * Pairs one document with every response document linked to it, both in the MessageModel shape,
 * for JAXB and OpenAPI output as messageAndResponses. The fields are plain references filled by
 * the setters. responses stays null until it is set, and JAXB then writes no responses element.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(namespace = "http://www.zenberia.dk/oxalis/api", name = "messageAndResponses")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageAndResponses {
	
	@XmlElement
	@Schema(description = "The original document", implementation = MessageModel.class)
	private MessageModel originalDocument;

	@XmlElement
	@Schema(description = "The list of all responses for the original document", implementation = MessageModel.class)
	private List<MessageModel> responses;

	public MessageModel getOriginalDocument() {
		return originalDocument;
	}

	public void setOriginalDocument(MessageModel originalDocument) {
		this.originalDocument = originalDocument;
	}

	public List<MessageModel> getResponses() {
		return responses;
	}

	public void setResponses(List<MessageModel> responses) {
		this.responses = responses;
	}
}
