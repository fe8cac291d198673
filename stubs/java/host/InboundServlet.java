// Host stand-in: the inbound AS4 endpoint (real ebMS messaging is not rebuilt); hands the SBD to the named persister.
package host;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.typesafe.config.Config;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.Base64;

import network.oxalis.ng.api.model.TransmissionIdentifier;
import network.oxalis.ng.api.persist.ExceptionPersister;
import network.oxalis.ng.api.persist.PayloadPersister;
import network.oxalis.ng.api.persist.ReceiptPersister;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.Receipt;
import network.oxalis.vefa.peppol.sbdh.SbdReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the posted SBD and its header, then hands the payload and a receipt to the persisters
 * named by {@code host.persister}. A failure goes to the exception persister and is answered with
 * EBMS:0004 and the exception's text.
 */
@Singleton
public class InboundServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(InboundServlet.class);

    private final Injector injector;

    private final String persister;

    @Inject
    public InboundServlet(Injector injector, Config config) {
        this.injector = injector;
        this.persister = config.getString("host.persister");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        byte[] payload = req.getInputStream().readAllBytes();
        String messageId = req.getHeader(LoopbackTransmitter.MESSAGE_ID_HEADER);
        TransmissionIdentifier transmissionIdentifier = messageId != null
                ? TransmissionIdentifier.of(messageId) : TransmissionIdentifier.generateUUID();
        Header header = null;
        try {
            try (SbdReader sbdReader = SbdReader.newInstance(new ByteArrayInputStream(payload))) {
                header = sbdReader.getHeader();
            }
            injector.getInstance(Key.get(PayloadPersister.class, Names.named(persister)))
                    .persist(transmissionIdentifier, header, payload);
            // The receipt this stub sends back is plain, unsigned XML holding the message id, the
            // current time and a Base64 SHA-256 digest of the received bytes. A real AS4 receipt
            // is an ebMS signal message instead.
            Receipt receipt = Receipt.of("application/xml", receipt(transmissionIdentifier, payload));
            injector.getInstance(Key.get(ReceiptPersister.class, Names.named(persister)))
                    .persist(transmissionIdentifier, header, receipt);
            resp.setContentType("application/xml");
            resp.getOutputStream().write(receipt.getValue());
        } catch (Exception e) {
            logger.warn("Inbound transmission {} refused: {}", transmissionIdentifier, e.getMessage());
            injector.getInstance(Key.get(ExceptionPersister.class, Names.named(persister)))
                    .persist(transmissionIdentifier, header, payload, e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setHeader(LoopbackTransmitter.ERROR_CODE_HEADER, "EBMS:0004");
            resp.setContentType("text/plain");
            resp.getOutputStream().write(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A receipt naming the transmission, the time and the SHA-256 digest of the received bytes.
     */
    private static byte[] receipt(TransmissionIdentifier transmissionIdentifier, byte[] payload) throws NoSuchAlgorithmException {
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload));
        return ("<Receipt xmlns=\"urn:host-stand-in:receipt\">"
                + "<MessageId>" + transmissionIdentifier.getIdentifier() + "</MessageId>"
                + "<Timestamp>" + OffsetDateTime.now() + "</Timestamp>"
                + "<PayloadDigest algorithm=\"SHA-256\">" + digest + "</PayloadDigest>"
                + "</Receipt>").getBytes(StandardCharsets.UTF_8);
    }
}
