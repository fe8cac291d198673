// Stand-in for the host server library's outbound transport API (not served by any registry).
package network.oxalis.ng.api.outbound;

import network.oxalis.ng.api.model.TransmissionIdentifier;

public interface TransmissionResponse {

    TransmissionIdentifier getTransmissionIdentifier();
}
