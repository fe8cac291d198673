/*
 * Builds the error body returned for a failed message operation: a message UUID and a list of code
 * and text error entries, written by JAXB as errorResponse in the API namespace. Both constructors
 * and addError keep the errors list non-null, so callers can add entries one by one.
 * fromOutboundException turns one outbound failure into a response with a single entry.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.handlers.OutboundException;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(namespace = "http://www.zenberia.dk/oxalis/api", name = "errorResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
public class ErrorResponse {

	@XmlElement
	@Schema(description = "MessageUUID this error response belongs to")
	private String messageUuid;
	
	@XmlElement
	@Schema(description = "List of error messages")
	private List<ErrorMessage> errors;
	
	public ErrorResponse() {
		this.errors = new ArrayList<>();
	}
	
	public ErrorResponse(String messageUuid, List<ErrorMessage> errors) {
		this.messageUuid = messageUuid;
		// A null list becomes an empty one. A non-null list is stored as given, so later changes
		// the caller makes to it show up here.
		this.errors = errors != null ? errors : new ArrayList<>();
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
	}

	public List<ErrorMessage> getErrors() {
		return errors;
	}

	public void setErrors(List<ErrorMessage> errors) {
		this.errors = errors;
	}
	
	public void addError(ErrorMessage error) {
		// setErrors can store null, so the list is recreated before the add.
		if (this.errors == null) {
			this.errors = new ArrayList<>();
		}
		this.errors.add(error);
	}
	
	public static ErrorResponse fromOutboundException(OutboundException ex) {
		ErrorResponse errorResponse = new ErrorResponse();
		errorResponse.setMessageUuid(ex.getMessageUuid());
		errorResponse.addError(new ErrorMessage(ex.getErrorCode(), ex.getMessage()));
		return errorResponse;
	}
}
