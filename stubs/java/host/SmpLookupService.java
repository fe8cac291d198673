// Host stand-in: the SMP lookup (SML/DNS and remote SMPs are not rebuilt); participants come from the host.smp setting.
package host;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.typesafe.config.Config;

import java.net.URI;
import java.security.cert.X509Certificate;

import network.oxalis.ng.api.lang.OxalisTransmissionException;
import network.oxalis.ng.api.lookup.LookupService;
import network.oxalis.vefa.peppol.common.model.Endpoint;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.TransportProfile;
import network.oxalis.vefa.peppol.lookup.api.LookupException;
import network.oxalis.vefa.peppol.lookup.api.NotFoundException;

/**
 * Looks a receiver up in the table of {@code host.smp}: each entry has a participant, the document
 * type identifiers it accepts and its endpoint URL.
 */
@Singleton
public class SmpLookupService implements LookupService {

    private final Config config;

    private final X509Certificate certificate;

    @Inject
    public SmpLookupService(Config config, X509Certificate certificate) {
        this.config = config;
        this.certificate = certificate;
    }

    @Override
    public Endpoint lookup(Header header) throws OxalisTransmissionException {
        String receiver = header.getReceiver().getIdentifier();
        for (Config entry : config.getConfigList("host.smp")) {
            if (!entry.getString("participant").equalsIgnoreCase(receiver)) {
                continue;
            }
            if (!entry.getStringList("documentTypes").contains(header.getDocumentType().getIdentifier())) {
                throw new OxalisTransmissionException("SMP lookup failed", new LookupException(String.format(
                        "Combination of receiver (%s) and document type identifier (%s) is not supported.",
                        receiver, header.getDocumentType().getIdentifier())));
            }
            return Endpoint.of(TransportProfile.AS4, URI.create(entry.getString("endpoint")), certificate);
        }
        throw new OxalisTransmissionException("SMP lookup failed",
                new NotFoundException("Participant " + receiver + " is not registered"));
    }
}
