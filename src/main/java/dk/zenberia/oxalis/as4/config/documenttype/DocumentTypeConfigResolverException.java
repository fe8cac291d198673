package dk.zenberia.oxalis.as4.config.documenttype;

/**
 * Thrown when the document type of a document cannot be determined.
 */
public class DocumentTypeConfigResolverException extends Exception {

    /**
     * Use this when there is no underlying exception to keep as the cause.
     */
    public DocumentTypeConfigResolverException(String message) {
        super(message);
    }

    public DocumentTypeConfigResolverException(String message, Throwable cause) {
        super(message, cause);
    }
}
