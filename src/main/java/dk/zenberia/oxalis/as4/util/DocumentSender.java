/*
 * Contract for transmitting a persisted Message with its SBD context, which returns the
 * TransmissionResponse or throws OutboundException.
 */
package dk.zenberia.oxalis.as4.util;

import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.persistence.model.Message;

import network.oxalis.ng.api.outbound.TransmissionResponse;

public interface DocumentSender {

    TransmissionResponse send(Message message, SBDMessageContext messageContext) throws OutboundException;

}
