package dk.zenberia.oxalis.as4.signature;

/**
 * Signing of a document failed.
 */
public class SignatureException extends Exception {

    /**
     * This is checked, so every caller of signDocument has to handle a failed signing.
     */
    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
