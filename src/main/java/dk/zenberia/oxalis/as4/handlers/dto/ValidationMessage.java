/*
 * Holds one validation finding (its severity, code, text and an optional XPath location) as a DTO
 * that JAXB serializes field by field in the propOrder sequence and OpenAPI describes through the
 * @Schema notes. Instances come from the constructors or from fromErrorCode, which takes the
 * severity from the first letter of an ErrorCodes code.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.error.ErrorCodes;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidationMessage", propOrder = {"validationMessageType", "code", "message", "lineReference"})
public class ValidationMessage
{

    @Schema(description = "Type of validation message")
    private ValidationMessageType validationMessageType;
    @Schema(description = "A unique code for the error/warning", example = "SCHMTRN-1")
    private String code;
    @Schema(description = "The error/validation message", example = "[BR-CO-16]-Amount due for payment (BT-115) = Invoice total amount with VAT (BT-112) -Paid amount (BT-113) +Rounding amount (BT-114).")
    private String message;
    @Schema(description = "XPath expression indicating where in the document the error/warning applies (if applicable)", example = "/*:CreditNote[namespace-uri()='urn:oasis:names:specification:ubl:schema:xsd:CreditNote-2'][1]/*:LegalMonetaryTotal[namespace-uri()='urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2'][1]")
    private String lineReference;

    // No-argument constructor, which JAXB needs to create instances when unmarshalling; every
    // field starts null.
    public ValidationMessage()
    {
    }

    // For findings that have no place in the document; lineReference stays null.
    public ValidationMessage(ValidationMessageType validationMessageType, String code, String message)
    {
        this(validationMessageType, code, message, null);
    }

    public ValidationMessage(ValidationMessageType validationMessageType, String code, String message, String lineReference)
    {
        this.validationMessageType = validationMessageType;
        this.code = code;
        this.message = message;
        this.lineReference = lineReference;
    }


    public ValidationMessageType getValidationMessageType()
    {
        return validationMessageType;
    }

    public void setValidationMessageType(ValidationMessageType validationMessageType)
    {
        this.validationMessageType = validationMessageType;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }


    // Puts the code in front when it is non-empty, e.g. code "E1" with message "Bad total" gives
    // "E1: Bad total"; a null or empty code returns the message alone, which may itself be null.
    @Override
    public String toString() {
        if (code != null && !code.isEmpty()) {
            return String.format("%s: %s", code, message);
        }
        return message;
    }

    // Builds a message from an ErrorCodes constant and formats its text with messageParams; the
    // severity is ERROR for a code starting with 'E', WARNING for 'W' and INFORMATION for any
    // other first character, so "W12" becomes a WARNING.
    public static ValidationMessage fromErrorCode(ErrorCodes errorCode, String lineReference, Object... messageParams) {
        String code = errorCode.getErrorCode();
        String message = errorCode.formatErrorMessage(messageParams);
        ValidationMessageType type;
        // The code must be non-null and non-empty, because taking [0] of an empty string's char
        // array throws ArrayIndexOutOfBoundsException. The match is case-sensitive, so a lowercase
        // 'e' falls through to INFORMATION.
        switch (code.toCharArray()[0])
        {
            case 'E':
                type = ValidationMessageType.ERROR;
                break;
            case 'W':
                type = ValidationMessageType.WARNING;
                break;
            default:
                type = ValidationMessageType.INFORMATION;
        }
        return new ValidationMessage(type, code, message, lineReference);
    }

    public String getLineReference()
    {
        return lineReference;
    }

    public void setLineReference(String lineReference)
    {
        this.lineReference = lineReference;
    }
}
