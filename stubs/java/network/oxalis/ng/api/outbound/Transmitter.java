// Stand-in for the host server library's outbound transport API (not served by any registry).
package network.oxalis.ng.api.outbound;

import network.oxalis.ng.api.lang.OxalisTransmissionException;

public interface Transmitter {

    TransmissionResponse transmit(TransmissionRequest transmissionRequest) throws OxalisTransmissionException;
}
