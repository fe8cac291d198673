// Stand-in for the host server library's transmission request builder (not served by any registry).
package network.oxalis.ng.outbound.transmission;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;

import network.oxalis.ng.api.lang.OxalisContentException;
import network.oxalis.ng.api.lang.OxalisTransmissionException;
import network.oxalis.ng.api.lookup.LookupService;
import network.oxalis.ng.api.outbound.TransmissionRequest;
import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;
import network.oxalis.vefa.peppol.common.model.Endpoint;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.ProcessIdentifier;

/**
 * Collects the header values and payload of one transmission; build() looks up the receiving
 * endpoint.
 */
public class TransmissionRequestBuilder {

    private final LookupService lookupService;

    private Header header;

    private InputStream payload;

    @Inject
    public TransmissionRequestBuilder(LookupService lookupService) {
        this.lookupService = lookupService;
        reset();
    }

    public TransmissionRequestBuilder reset() {
        header = Header.newInstance();
        payload = null;
        return this;
    }

    public TransmissionRequestBuilder sender(ParticipantIdentifier sender) {
        header = header.sender(sender);
        return this;
    }

    public TransmissionRequestBuilder receiver(ParticipantIdentifier receiver) {
        header = header.receiver(receiver);
        return this;
    }

    public TransmissionRequestBuilder documentType(DocumentTypeIdentifier documentType) {
        header = header.documentType(documentType);
        return this;
    }

    public TransmissionRequestBuilder processType(ProcessIdentifier process) {
        header = header.process(process);
        return this;
    }

    public TransmissionRequestBuilder payLoad(InputStream payload) {
        this.payload = payload;
        return this;
    }

    public TransmissionRequest build() throws OxalisContentException, OxalisTransmissionException {
        final byte[] bytes;
        try {
            bytes = payload.readAllBytes();
        } catch (IOException e) {
            throw new OxalisContentException("Unable to read the payload", e);
        }
        // In this stub the header holds only what the sender, receiver, documentType and
        // processType calls put into it, and the payload bytes are never parsed. Oxalis's builder
        // differs: it reads the standard business document header inside the payload to fill in
        // the header.
        final Header requestHeader = header;
        final Endpoint endpoint = lookupService.lookup(requestHeader);
        return new TransmissionRequest() {
            @Override
            public Header getHeader() {
                return requestHeader;
            }

            @Override
            public byte[] getPayload() {
                return bytes;
            }

            @Override
            public Endpoint getEndpoint() {
                return endpoint;
            }
        };
    }
}
