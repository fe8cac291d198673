// Stand-in for the host server library's SMP lookup API (not served by any registry).
package network.oxalis.ng.api.lookup;

import network.oxalis.ng.api.lang.OxalisTransmissionException;
import network.oxalis.vefa.peppol.common.model.Endpoint;
import network.oxalis.vefa.peppol.common.model.Header;

/**
 * Finds the endpoint that receives the header's document type for its receiver.
 */
public interface LookupService {

    Endpoint lookup(Header header) throws OxalisTransmissionException;
}
