// Stand-in for the host server library's inbound persister API (not served by any registry).
package network.oxalis.ng.api.persist;

import network.oxalis.ng.api.model.TransmissionIdentifier;
import network.oxalis.vefa.peppol.common.model.Header;

/**
 * Records an inbound transmission that failed; header may be null when the document could not be read.
 */
public interface ExceptionPersister {

    void persist(TransmissionIdentifier transmissionIdentifier, Header header, byte[] payload, Exception exception);
}
