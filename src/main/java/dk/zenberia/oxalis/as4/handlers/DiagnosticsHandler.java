/*
 * Builds one health report for the access point by running a series of independent probes and
 * copying each result into a DiagnosticsResponse. The probes are a database query, an outbound
 * socket and HTTP request to a configured test URL, reads of the mode configuration, an SMP lookup
 * for a configured test receiver, and checks on the access point certificate. Most probes turn
 * their expected failures into false or null, so one broken dependency still yields a report. An
 * IOException from the two network probes escapes handle instead, and then no report is returned.
 */
package dk.zenberia.oxalis.as4.handlers;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import dk.zenberia.oxalis.as4.handlers.dto.DiagnosticsResponse;
import dk.zenberia.oxalis.as4.mode.Mode;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.util.DiagnosticsConf;
import dk.zenberia.oxalis.as4.validation.version.NemhandelEDeliveryVersion;

import jakarta.persistence.EntityManager;
import jakarta.persistence.QueryTimeoutException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;

import network.oxalis.ng.api.lang.OxalisTransmissionException;
import network.oxalis.ng.api.lookup.LookupService;
import network.oxalis.ng.api.settings.Settings;
import network.oxalis.vefa.peppol.common.code.Service;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;
import network.oxalis.vefa.peppol.common.model.Header;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.ProcessIdentifier;
import network.oxalis.vefa.peppol.security.api.CertificateValidator;

import org.hibernate.JDBCException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Held as one shared instance; every field is set once in the constructor and never reassigned.
 */
@Singleton
public class DiagnosticsHandler {

    private static final Logger log = LoggerFactory.getLogger(DiagnosticsHandler.class);

    private final Provider<EntityManager> entityManagerProvider;

    /**
     * Supplies the test URL used by the IP and network probes and the test receiver number used by
     * the SMP probe.
     */
    private final Settings<DiagnosticsConf> diagnosticsSettings;

    private final Config config;

    /**
     * The access point's own certificate; its subject is reported, and its expiry and validation
     * result decide the certificate check.
     */
    private final X509Certificate certificate;

    /**
     * Read for the SML hostname and the reported identifier, and to choose which identifier pair
     * the SMP probe uses.
     */
    private final Mode mode;

    private final CertificateValidator certificateValidator;

    private final LookupService lookupService;

    /**
     * Identifier pairs for the SMP probe: the OIOUBL invoice and BilSim process are used in
     * Nemhandel eDelivery mode, and the Peppol invoice and billing process are used otherwise.
     */
    public static final String OIOUBL_INVOICE_DOCUMENTTYPEID = "busdox-docid-qns::urn:oasis:names:specification:ubl:schema:xsd:Invoice-2::Invoice##OIOUBL-2.1::2.1";

    public static final String PEPPOL_INVOICE_DOCUMENTTYPEID = "busdox-docid-qns::urn:oasis:names:specification:ubl:schema:xsd:Invoice-2::Invoice##urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0::2.1";

    public static final String OIOUBL_BILSIM_PROCESSID = "oioubl-procid-ubl::Procurement-BilSim-1.0";

    public static final String PEPPOL_BILLING_PROCESSID = "cenbii-procid-ubl::urn:fdc:peppol.eu:2017:poacc:billing:01:1.0";

    @Inject
    public DiagnosticsHandler(Provider<EntityManager> entityManagerProvider, Settings<DiagnosticsConf> diagnosticsSettings,
                              Config config, X509Certificate certificate, Mode mode, CertificateValidator certificateValidator,
                              LookupService lookupService) {
        this.entityManagerProvider = entityManagerProvider;
        this.diagnosticsSettings = diagnosticsSettings;
        this.config = config;
        this.certificate = certificate;
        this.mode = mode;
        this.certificateValidator = certificateValidator;
        this.lookupService = lookupService;
    }

    /**
     * Every probe runs even when an earlier one reported failure. Only an IOException from
     * getIPAddress or checkNetworkAccess stops the sequence, and it propagates to the caller.
     */
    public DiagnosticsResponse handle() throws IOException {
        DiagnosticsResponse response = new DiagnosticsResponse();
        response.setDatabaseAccess(checkDatabaseAccess());
        response.setIpAddress(getIPAddress());
        response.setNetworkAccess(checkNetworkAccess());
        response.setSmlServer(getSMLServer());
        response.setSmpAccess(checkSMPAccess());
        response.setApCertificateSubject(getAPCertificateSubject());
        response.setApCertificateValid(checkAPCertificate());
        response.setMode(getMode());
        response.setVersion(getVersion());
        return response;
    }

    /**
     * Checks if the database connection works
     *
     * @return true if connection works, false otherwise
     */
    private boolean checkDatabaseAccess() {
        try {
            // A row with id 1 need not exist: an empty result still returns true, because the
            // check only needs the query to reach the database. The timeout hint is in
            // milliseconds, so a hanging database fails the check after about ten seconds.
            // Timeouts and JDBC errors give false; any other exception propagates out of handle.
            entityManagerProvider.get().createQuery("select m from Message m where id = 1", Message.class).setHint("jakarta.persistence.query.timeout", 10_000).getResultStream().findFirst();
            return true;
        } catch (QueryTimeoutException | JDBCException e) {
            log.error("Error while checking database access", e);
            return false;
        }
    }

    /**
     * Returns the IP address of the endpoint
     *
     * @return IP address
     * @throws IOException if the local host address cannot be resolved
     */
    private String getIPAddress() throws IOException {
        // Connect to the test URL only to learn which local address is used for outgoing traffic
        try (Socket socket = new Socket()) {
            // The socket is connected only so the operating system picks the local interface that
            // routes to the test host; nothing is sent on it.
            URL url = new URL(diagnosticsSettings.getString(DiagnosticsConf.DIAGNOSTICS_NETWORK_CONNECTION_TEST_URL));
            // getPort returns -1 when the URL has no explicit port, so the protocol default is
            // used; for example, an https URL without a port connects to 443.
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            socket.connect(new InetSocketAddress(url.getHost(), port));
            InetAddress address = socket.getLocalAddress();
            // Reports the address of the interface used for the connection, falling back to the
            // host's own address if none is bound.
            return address != null ? address.getHostAddress() : InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            // Any failure in parsing, resolving or connecting falls back to the host's own
            // address. Only a failure of that fallback leaves this method, as an IOException.
            return InetAddress.getLocalHost().getHostAddress();
        }
    }

    /**
     * Check if a connection to a given URL works
     *
     * @return true if connection was successful, false otherwise
     * @throws IOException if connecting to external resource fails
     */
    private boolean checkNetworkAccess() throws IOException {
        // A malformed URL or a failed connection throws IOException here and aborts the whole
        // report instead of returning false.
        URL url = new URL(diagnosticsSettings.getString(DiagnosticsConf.DIAGNOSTICS_NETWORK_CONNECTION_TEST_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("GET");
            int responseCode = connection.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes, gives
            // false.
            return responseCode == HttpURLConnection.HTTP_OK;
        } finally {
            // Runs whether or not getResponseCode threw, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }

    /**
     * Return SML server hostname extracted from mode configuration
     *
     * @return SML hostname
     */
    private String getSMLServer() {
        try {
            // A missing key and a non-string value are both logged and reported as null, so the
            // rest of the report still builds.
            return mode.getString("lookup.locator.hostname");
        } catch (ConfigException.Missing e) {
            log.error("Property for lookup.locator.hostname is missing", e);
            return null;
        } catch (ConfigException.WrongType e) {
            log.error("Property for lookup.locator.hostname is not a string", e);
            return null;
        }
    }

    /**
     * Perform SMP lookup of predefined receiver identifier
     *
     * @return true if SMP access works, false otherwise
     */
    private boolean checkSMPAccess() {
        // The configured test number is prefixed with "0088:" to form the receiver that is looked
        // up.
        ParticipantIdentifier receiver = ParticipantIdentifier.of("0088:" + diagnosticsSettings.getString(DiagnosticsConf.DIAGNOSTICS_SMP_TEST_GLN));
        DocumentTypeIdentifier documentTypeIdentifier;
        ProcessIdentifier process;
        try {
            // The identifier pair must match the mode, so the lookup asks for a document type the
            // receiver is registered for in that network.
            if (mode.isNemhandelEdeliveryMode()) {
                documentTypeIdentifier = DocumentTypeIdentifier.parse(OIOUBL_INVOICE_DOCUMENTTYPEID);
                process = ProcessIdentifier.parse(OIOUBL_BILSIM_PROCESSID);
            } else {
                documentTypeIdentifier = DocumentTypeIdentifier.parse(PEPPOL_INVOICE_DOCUMENTTYPEID);
                process = ProcessIdentifier.parse(PEPPOL_BILLING_PROCESSID);
            }
        } catch (PeppolParsingException e) {
            // An identifier parse failure reports false without attempting the lookup.
            log.error("Couldn't parse identifiers.", e);
            return false;
        }
        // The sender is left null; the header carries only the receiver, process and document type
        // for the lookup.
        Header header = Header.of(null, receiver, process, documentTypeIdentifier);
        try {
            // The lookup result is discarded: success means the lookup returned without
            // OxalisTransmissionException. Other exceptions propagate out of handle.
            lookupService.lookup(header);
            return true;
        } catch (OxalisTransmissionException e) {
            log.error("Diagnostics endpoint threw an exception while trying check SMP access.", e);
            return false;
        }
    }

    /**
     * Return subject of AP certificate
     *
     * @return AP certificate subject
     */
    private String getAPCertificateSubject() {
        return certificate.getSubjectX500Principal().getName();
    }

    /**
     * Check if AP certificate is valid
     *
     * @return true if AP certificate is valid, false otherwise
     */
    private boolean checkAPCertificate() {
        // A certificate whose notAfter lies before the current time is reported invalid before the
        // validator is called at all.
        boolean expired = certificate.getNotAfter().before(new Date());
        if (expired) {
            return false;
        }
        try {
            // Any exception from validation, including runtime ones, gives false; only its message
            // is logged, not the stack trace.
            certificateValidator.validate(Service.AP, certificate);
        } catch (Exception e) {
            log.error("Validation of certificate failed and returned: {}", e.getMessage());
            return false;
        }
        return true;
    }

    private String getMode() {
        return mode.getIdentifier();
    }


    /**
     * Return version of application
     *
     * @return version as string
     */
    private String getVersion() {
        return NemhandelEDeliveryVersion.getVersion();
    }
}
