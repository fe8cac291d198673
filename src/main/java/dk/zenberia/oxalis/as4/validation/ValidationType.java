package dk.zenberia.oxalis.as4.validation;

/**
 * Which validation stages to run: SYNCHRONOUS is schema and country scope, ASYNCHRONOUS is
 * schematron and signature, ALL is both.
 */
public enum ValidationType {
    /**
     * ALL runs both stages; it is not a third kind of check.
     */
    ALL,
    SYNCHRONOUS,
    ASYNCHRONOUS
}
