/*
 * Collects the errors and warnings from one validation run, tagged with the validation type and
 * the transmission's message UUID, and serializes as the validationResult root element. Findings
 * are added one at a time through addError and addWarning, or merged from another result with
 * addAll. Each adder creates its list when the list is null, so a result whose lists were set to
 * null still accepts entries. hasErrors and hasWarnings treat a null list as empty, and toString
 * sums up both lists with each entry rendered by ValidationMessage.toString.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.validation.ValidationType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@XmlRootElement(namespace = "http://www.zenberia.dk/oxalis/api", name = "validationResult")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidationResult", propOrder = {"validationType", "errors", "warnings", "messageUuid"})
public class ValidationResult {
    @Schema(description = "The type of validation performed that created the validation result")
    private ValidationType validationType;
    @Schema(description = "A list of validation errors, if any")
    private List<ValidationMessage> errors;
    @Schema(description = "A list of validation warnings, if any")
    private List<ValidationMessage> warnings;
    @Schema(description = "Unique identification of the document transmission", example = "cfa510ec-2465-4a41-9289-db1290936785")
    private String messageUuid;

    // Starts with empty ArrayLists so the adders and addAll can append right away; validationType
    // and messageUuid stay null.
    public ValidationResult() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    // Stores the given list objects themselves, not copies, so later additions go into the
    // caller's lists; validationType is left null.
    public ValidationResult(List<ValidationMessage> errors, List<ValidationMessage> warnings) {
        this.errors = errors;
        this.warnings = warnings;
    }

    // Same as the two-list constructor but also records which validation produced the findings.
    public ValidationResult(ValidationType validationType, List<ValidationMessage> errors, List<ValidationMessage> warnings) {
        this.validationType = validationType;
        this.errors = errors;
        this.warnings = warnings;
    }

    public List<ValidationMessage> getErrors() {
        return errors;
    }

    public void setErrors(List<ValidationMessage> errors) {
        this.errors = errors;
    }

    public List<ValidationMessage> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<ValidationMessage> warnings) {
        this.warnings = warnings;
    }

    public ValidationType getValidationType() {
        return validationType;
    }

    public void setValidationType(ValidationType validationType) {
        this.validationType = validationType;
    }

    // True only for a non-null, non-empty error list, so callers need no separate null check.
    public boolean hasErrors() {
        return this.errors != null && this.errors.size() > 0;
    }

    public boolean hasWarnings() {
        return this.warnings != null && this.warnings.size() > 0;
    }

    public String getMessageUuid() {
        return messageUuid;
    }

    public void setMessageUuid(String messageUuid) {
        this.messageUuid = messageUuid;
    }

    public void addError(ValidationMessage error) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(error);
    }

    // Wraps the code and text in an ERROR-typed ValidationMessage that has no location.
    public void addError(String errorCode, String errorMessage) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(new ValidationMessage(ValidationMessageType.ERROR, errorCode, errorMessage));
    }

    public void addError(String errorCode, String errorMessage, String errorLocation) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(new ValidationMessage(ValidationMessageType.ERROR, errorCode, errorMessage, errorLocation));
    }

    // The message is always typed WARNING, whatever letter the code starts with, unlike
    // fromErrorCode.
    public void addWarning(String warningCode, String warningMessage) {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        warnings.add(new ValidationMessage(ValidationMessageType.WARNING, warningCode, warningMessage));
    }

    public void addWarning(String warningCode, String warningMessage, String warningLocation) {
        if (warnings == null) {
            warnings = new ArrayList<>();
        }
        warnings.add(new ValidationMessage(ValidationMessageType.WARNING, warningCode, warningMessage, warningLocation));
    }

    // Appends the other result's errors and warnings to this one. A null argument is ignored, and
    // a list stays as it is when the other side has nothing of that kind; the other result's
    // validationType and messageUuid are not merged.
    public void addAll(ValidationResult validationResult) {
        if (validationResult == null) return;
        if (validationResult.hasErrors()) {
            if (errors == null) {
                errors = new ArrayList<>();
            }
            errors.addAll(validationResult.getErrors());
        }
        if (validationResult.hasWarnings()) {
            if (warnings == null) {
                warnings = new ArrayList<>();
            }
            warnings.addAll(validationResult.getWarnings());
        }
    }

    // Produces e.g. "Validation result (validation type: X): 1 errors: [E1: Bad total], 0
    // warnings". The type part is left out when validationType is null, and the plural wording is
    // used even for a count of one.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Validation result");
        if (validationType != null) {
            sb.append(" (validation type: ").append(validationType).append(")");
        }
        sb.append(": ");

        if (hasErrors()) {
            sb.append(getErrors().size()).append(" errors: [").append(
                getErrors().stream().map(e -> e.toString()).collect(Collectors.joining(", "))
            ).append("]");
        } else {
            sb.append("0 errors");
        }

        sb.append(", ");

        if (hasWarnings()) {
            sb.append(getWarnings().size()).append(" warnings: [").append(
                getWarnings().stream().map(e -> e.toString()).collect(Collectors.joining(", "))
            ).append("]");
        } else {
            sb.append("0 warnings");
        }

        return sb.toString();
    }
}
