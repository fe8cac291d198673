// Stand-in for the host server library's inbound persister API (not served by any registry).
package network.oxalis.ng.api.persist;

import java.io.IOException;

import network.oxalis.ng.api.model.TransmissionIdentifier;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.Receipt;

/**
 * Stores the receipt of an inbound transmission, once its payload has been persisted.
 */
public interface ReceiptPersister {

    void persist(TransmissionIdentifier transmissionIdentifier, Header header, Receipt receipt) throws IOException;
}
