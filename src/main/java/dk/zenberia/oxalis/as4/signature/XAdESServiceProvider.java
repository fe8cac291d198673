/*
 * Guice provider that builds a new XAdESService on each get() call. Each service is given the
 * CertificateVerifier that the injected provider returns at that moment, so no XAdESService
 * instance is shared between callers.
 */
package dk.zenberia.oxalis.as4.signature;

import com.google.inject.Inject;
import com.google.inject.Provider;

import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.xades.signature.XAdESService;

/**
 * Provides an XAdESService using the injected CertificateVerifier.
 */
public class XAdESServiceProvider implements Provider<XAdESService> {

    private Provider<CertificateVerifier> certificateVerifierProvider;

    @Inject
    public XAdESServiceProvider(Provider<CertificateVerifier> certificateVerifierProvider) {
        this.certificateVerifierProvider = certificateVerifierProvider;
    }

    @Override
    public XAdESService get() {
        return new XAdESService(certificateVerifierProvider.get());
    }

}
