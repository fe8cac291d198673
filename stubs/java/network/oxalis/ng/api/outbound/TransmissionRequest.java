// Stand-in for the host server library's outbound transport API (not served by any registry).
package network.oxalis.ng.api.outbound;

import network.oxalis.vefa.peppol.common.model.Endpoint;
import network.oxalis.vefa.peppol.common.model.Header;

/**
 * A document ready for transport: its header, its bytes and the receiving endpoint.
 */
public interface TransmissionRequest {

    Header getHeader();

    byte[] getPayload();

    Endpoint getEndpoint();
}
