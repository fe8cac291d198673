/*
 * Holds one error as a code and a message, bound field by field to XML by JAXB and described for
 * OpenAPI by the Schema annotations; both fields are plain strings with getters and setters and no
 * checks on their values.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * One entry of an {@link ErrorResponse}: an error code and its message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorMessage {

    @XmlElement
    @Schema(description = "Code of the error", example = "E-OUT-001")
    private String code;

    @XmlElement
    @Schema(description = "Description of the error")
    private String message;

    /**
     * No-arg constructor required by JAXB and JSON binding.
     */
    public ErrorMessage() {
    }

    /**
     * Either argument may be null; the catch-all exception mapper builds entries with a null code
     * and the exception's message.
     */
    public ErrorMessage(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
