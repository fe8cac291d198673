// Stand-in for the host server library's inbound persister API (not served by any registry).
package network.oxalis.ng.api.persist;

import java.io.IOException;

import network.oxalis.ng.api.model.TransmissionIdentifier;
import network.oxalis.vefa.peppol.common.model.Header;

/**
 * Stores the business document of an inbound transmission. An exception refuses the document.
 */
public interface PayloadPersister {

    void persist(TransmissionIdentifier transmissionIdentifier, Header header, byte[] payload) throws IOException;
}
