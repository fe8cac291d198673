// Stand-in for the host server library's transmission identifier (not served by any registry).
package network.oxalis.ng.api.model;

import java.util.UUID;

/**
 * Identifier of one AS4 transmission.
 */
public class TransmissionIdentifier {

    private final String identifier;

    private TransmissionIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public static TransmissionIdentifier of(String identifier) {
        return new TransmissionIdentifier(identifier);
    }

    public static TransmissionIdentifier generateUUID() {
        return new TransmissionIdentifier(UUID.randomUUID() + "@oxalis");
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
