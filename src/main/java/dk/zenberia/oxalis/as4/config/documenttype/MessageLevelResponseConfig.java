package dk.zenberia.oxalis.as4.config.documenttype;

import java.util.Collection;
import java.util.List;

/**
 * How to read a received response type: XPaths (over the whole SBD, prefixes from the document
 * type's namespaces) to the UUID of the original document and to the response code, and the
 * response codes that reject the original.
 */
public class MessageLevelResponseConfig {

    private final String originalDocumentUUIDLocation;
    private final String responseCodeLocation;
    private final List<String> rejectionCodes;

    /**
     * Both locations are XPath strings that are not checked here, so a bad expression fails only
     * when a response is read.
     */
    public MessageLevelResponseConfig(String originalDocumentUUIDLocation, String responseCodeLocation, List<String> rejectionCodes) {
        this.originalDocumentUUIDLocation = originalDocumentUUIDLocation;
        this.responseCodeLocation = responseCodeLocation;
        // Copied into an unmodifiable list; a null list or a null code throws
        // NullPointerException.
        this.rejectionCodes = List.copyOf(rejectionCodes);
    }

    public String getOriginalDocumentUUIDLocation() {
        return originalDocumentUUIDLocation;
    }

    public String getResponseCodeLocation() {
        return responseCodeLocation;
    }

    public Collection<String> getRejectionCodes() {
        return rejectionCodes;
    }
}
