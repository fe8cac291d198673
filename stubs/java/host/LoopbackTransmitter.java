// Host stand-in: the AS4 transport (real ebMS messaging is not rebuilt); posts the SBD to a loopback endpoint.
package host;

import com.google.inject.Singleton;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import network.oxalis.ng.api.lang.OxalisTransmissionException;
import network.oxalis.ng.api.model.TransmissionIdentifier;
import network.oxalis.ng.api.outbound.TransmissionRequest;
import network.oxalis.ng.api.outbound.TransmissionResponse;
import network.oxalis.ng.api.outbound.Transmitter;
import network.oxalis.ng.as4.lang.AS4ErrorCode;
import network.oxalis.ng.as4.lang.OxalisAs4TransmissionException;

/**
 * Posts the payload to the endpoint address under a new transmission identifier. Only loopback
 * addresses are reached. An error answer of the receiver becomes an
 * {@link OxalisAs4TransmissionException} with its ebMS code and its text as cause.
 */
@Singleton
public class LoopbackTransmitter implements Transmitter {

    static final String MESSAGE_ID_HEADER = "X-AS4-Message-Id";

    static final String ERROR_CODE_HEADER = "X-AS4-Error-Code";

    private final HttpClient client = HttpClient.newHttpClient();

    @Override
    public TransmissionResponse transmit(TransmissionRequest request) throws OxalisTransmissionException {
        URI address = request.getEndpoint().getAddress();
        TransmissionIdentifier transmissionIdentifier = TransmissionIdentifier.generateUUID();
        HttpResponse<String> response;
        try {
            if (!InetAddress.getByName(address.getHost()).isLoopbackAddress()) {
                throw new OxalisTransmissionException("Only loopback endpoints are reached by this stand-in: " + address);
            }
            response = client.send(HttpRequest.newBuilder(address)
                            .header("Content-Type", "application/xml")
                            .header(MESSAGE_ID_HEADER, transmissionIdentifier.getIdentifier())
                            .POST(HttpRequest.BodyPublishers.ofByteArray(request.getPayload()))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new OxalisTransmissionException("Transmission to " + address + " failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OxalisTransmissionException("Transmission to " + address + " interrupted", e);
        }
        if (response.statusCode() != 200) {
            String code = response.headers().firstValue(ERROR_CODE_HEADER).orElse("EBMS:0004");
            throw new OxalisAs4TransmissionException("Receiving access point answered " + response.statusCode(),
                    new OxalisTransmissionException(response.body()), new AS4ErrorCode(code));
        }
        return () -> transmissionIdentifier;
    }
}
