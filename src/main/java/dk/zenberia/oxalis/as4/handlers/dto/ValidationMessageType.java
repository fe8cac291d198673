package dk.zenberia.oxalis.as4.handlers.dto;

/**
 * Severity of a validation message or document log entry, stored by name.
 */
public enum ValidationMessageType {
    /**
     * Values are stored by name, so renaming a constant breaks existing rows.
     */
    ERROR,
    WARNING,
    INFORMATION
}
