/*
 * Guice wiring for DSS-based XAdES signing and verification, driven by the DSS settings. One
 * PKCS12 keystore token supplies a singleton private key entry. That entry's certificate chain
 * becomes the trust list of the singleton CertificateVerifier and also fills each new set of
 * signature parameters. SignatureFactoryImpl receives Providers for the XAdES service and the
 * parameters, so every get() on them builds a new unscoped instance, while the token and key stay
 * shared.
 */
package dk.zenberia.oxalis.as4.validation.signature;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.signature.SignatureFactory;
import dk.zenberia.oxalis.as4.signature.SignatureFactoryImpl;
import dk.zenberia.oxalis.as4.signature.XAdESServiceProvider;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.validation.CertificateVerifier;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.token.AbstractKeyStoreTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.KeyStoreSignatureTokenConnection;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.xml.parsers.DocumentBuilder;

import network.oxalis.ng.api.settings.Settings;
import network.oxalis.ng.commons.settings.SettingsBuilder;

/**
 * Binds DSS signing and signature validation: the keystore token, the signing key, the XAdES
 * service and parameters, the certificate verifier, SignatureFactory and SignatureValidator.
 */
public class DSSModule extends AbstractModule {

    @Override
    protected void configure() {
        // Binds the DSSConf settings that the provider methods below read as Settings<DSSConf>.
        SettingsBuilder.with(binder(), DSSConf.class);
        // A new XAdESService per get, around the current CertificateVerifier.
        bind(XAdESService.class).toProvider(XAdESServiceProvider.class);
        // Validation goes to SignatureValidatorImpl, whose @Inject constructor takes the
        // CertificateVerifier provided below.
        bind(SignatureValidator.class).to(SignatureValidatorImpl.class);
    }

    @Provides
    @Singleton
    AbstractKeyStoreTokenConnection provideSignatureToken(Settings<DSSConf> settings) throws IOException {
        String path = settings.getString(DSSConf.KEYSTORE_PATH);
        // The keystore password opens the PKCS12 file as a whole; the key itself is unlocked
        // separately with KEY_PASSWORD in providePrivateKey.
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(settings.getString(DSSConf.KEYSTORE_PASSWORD).toCharArray());
        try (InputStream in = openKeystore(path)) {
            // The whole keystore is read into memory inside try-with-resources, so the file or
            // classpath stream is closed before the token is built.
            return new KeyStoreSignatureTokenConnection(in.readAllBytes(), "PKCS12", password);
        }
    }

    @Provides
    @Singleton
    DSSPrivateKeyEntry providePrivateKey(AbstractKeyStoreTokenConnection token, Settings<DSSConf> settings) {
        // Selects the signing key by alias; because this and the token are singletons, the same
        // key entry backs signing and the verifier's trust list.
        return token.getKey(settings.getString(DSSConf.KEY_ALIAS),
                new KeyStore.PasswordProtection(settings.getString(DSSConf.KEY_PASSWORD).toCharArray()));
    }

    /**
     * Trusts the certificate chain of the configured key.
     */
    @Provides
    @Singleton
    CertificateVerifier provideCertificateVerifier(DSSPrivateKeyEntry privateKey) {
        CommonTrustedCertificateSource trustedSource = new CommonTrustedCertificateSource();
        // Every certificate of the configured key's chain is added as a trust anchor, so isTrusted
        // accepts a signature whose chain reaches any of them.
        for (CertificateToken certificate : privateKey.getCertificateChain()) {
            trustedSource.addCertificate(certificate);
        }
        CommonCertificateVerifier verifier = new CommonCertificateVerifier();
        verifier.setTrustedCertSources(trustedSource);
        return verifier;
    }

    /**
     * New parameters for every signature, because DSS fills them while signing.
     */
    @Provides
    XAdESSignatureParameters provideSignatureParameters(DSSPrivateKeyEntry privateKey) {
        XAdESSignatureParameters parameters = new XAdESSignatureParameters();
        parameters.setSignaturePackaging(SignaturePackaging.ENVELOPED);
        parameters.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parameters.setSigningCertificate(privateKey.getCertificate());
        parameters.setCertificateChain(privateKey.getCertificateChain());
        // Keep the certificates in KeyInfo even though they are trusted here, so a receiver that
        // has only the issuing CA can still find the signing certificate.
        parameters.bLevel().setTrustAnchorBPPolicy(false);
        return parameters;
    }

    @Provides
    @Singleton
    SignatureFactory provideSignatureFactory(Provider<XAdESService> signatureServiceProvider,
                                             AbstractKeyStoreTokenConnection signatureToken,
                                             DSSPrivateKeyEntry signaturePrivateKey,
                                             Provider<DocumentBuilder> documentBuilderProvider,
                                             SBDPayloadExtractor payloadExtractor,
                                             Provider<XAdESSignatureParameters> signatureParametersProvider) {
        return new SignatureFactoryImpl(signatureServiceProvider, signatureToken, signaturePrivateKey,
                documentBuilderProvider, payloadExtractor, signatureParametersProvider);
    }

    private InputStream openKeystore(String path) throws FileNotFoundException {
        File file = new File(path);
        // A path that names an existing regular file is read from disk first; anything else, such
        // as a bare "keystore.p12" with no such file in the working directory, is looked up on the
        // classpath.
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        InputStream in = DSSModule.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            // Failing both lookups raises FileNotFoundException, which surfaces as the IOException
            // of provideSignatureToken.
            throw new FileNotFoundException("Keystore not found as file or classpath resource: " + path);
        }
        return in;
    }
}
