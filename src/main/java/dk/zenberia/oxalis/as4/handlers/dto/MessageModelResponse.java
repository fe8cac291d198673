package dk.zenberia.oxalis.as4.handlers.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Root element wrapping a single {@link MessageModel}, which is not a root element itself.
 */
@XmlRootElement(namespace = "http://www.zenberia.dk/oxalis/api", name = "messageModelResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageModelResponse {

    /**
     * JAXB omits a null field by default, so a null message gives an empty root element.
     */
    @XmlElement
    @Schema(description = "The message", implementation = MessageModel.class)
    private MessageModel message;

    /**
     * No-arg constructor required by JAXB and JSON binding.
     */
    public MessageModelResponse() {
    }

    /**
     * Resources use this to give a plain MessageModel a root element.
     */
    public MessageModelResponse(MessageModel message) {
        this.message = message;
    }

    public MessageModel getMessage() {
        return message;
    }

    public void setMessage(MessageModel message) {
        this.message = message;
    }
}
