// Host stand-in: the bindings that the access point server gives the modules it loads (the real host program is not served).
package host;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;
import com.typesafe.config.Config;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Tracer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import network.oxalis.ng.api.lookup.LookupService;
import network.oxalis.ng.api.outbound.Transmitter;
import network.oxalis.vefa.peppol.mode.Mode;
import network.oxalis.vefa.peppol.security.api.CertificateValidator;
import network.oxalis.vefa.peppol.security.lang.PeppolSecurityException;

/**
 * Binds Config, the Peppol mode, the AP certificate, its validator, a no-op tracer, the SMP and
 * AS4 stand-ins, and serves the inbound AS4 stand-in at /as4.
 */
public class HostModule extends ServletModule {

    private final Config config;

    public HostModule(Config config) {
        this.config = config;
    }

    @Override
    protected void configureServlets() {
        bind(Config.class).toInstance(config);
        bind(LookupService.class).to(SmpLookupService.class);
        bind(Transmitter.class).to(LoopbackTransmitter.class);
        serve("/as4").with(InboundServlet.class);
    }

    @Provides
    @Singleton
    Mode provideMode() {
        return Mode.of(config, config.getString("host.mode"));
    }

    @Provides
    @Singleton
    Tracer provideTracer() {
        return OpenTelemetry.noop().getTracer("host");
    }

    /** The AP keystore of the keystore.* settings (not bound: the signing module reads it too). */
    private KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = open(config.getString("keystore.path"))) {
            keyStore.load(in, config.getString("keystore.password").toCharArray());
        }
        return keyStore;
    }

    @Provides
    @Singleton
    X509Certificate provideCertificate() throws IOException, GeneralSecurityException {
        return (X509Certificate) keyStore().getCertificate(config.getString("keystore.key.alias"));
    }

    /**
     * Accepts a certificate in its validity period that is one of the keystore's certificates or
     * is signed by one of them.
     */
    @Provides
    @Singleton
    CertificateValidator provideCertificateValidator() throws IOException, GeneralSecurityException {
        KeyStore keyStore = keyStore();
        return (service, certificate) -> {
            try {
                certificate.checkValidity();
                for (String alias : java.util.Collections.list(keyStore.aliases())) {
                    X509Certificate trusted = (X509Certificate) keyStore.getCertificate(alias);
                    if (trusted == null) {
                        continue;
                    }
                    try {
                        certificate.verify(trusted.getPublicKey());
                        return;
                    } catch (GeneralSecurityException e) {
                        // not issued by this one, try the next
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new PeppolSecurityException(e.getMessage(), e);
            }
            throw new PeppolSecurityException("Certificate is not issued by a trusted certificate: " + certificate.getSubjectX500Principal());
        };
    }

    static InputStream open(String path) throws IOException {
        InputStream in = HostModule.class.getClassLoader().getResourceAsStream(path);
        return in != null ? in : new FileInputStream(path);
    }
}
