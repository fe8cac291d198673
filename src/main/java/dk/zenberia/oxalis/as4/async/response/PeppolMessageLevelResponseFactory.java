/*
 * Supplies Peppol MLR values to AbstractMessageLevelResponseFactory through three hook methods.
 * Only these constants differ from the OIOUBL 3 factory.
 */
package dk.zenberia.oxalis.as4.async.response;

import com.google.inject.Provider;

import jakarta.xml.bind.JAXBContext;

import javax.xml.parsers.DocumentBuilder;

public class PeppolMessageLevelResponseFactory extends AbstractMessageLevelResponseFactory {

    public static final String MLR_CUSTOMIZATION_ID = "urn:fdc:peppol.eu:poacc:trns:mlr:3";
    public static final String MLR_PROFILE_ID = "urn:fdc:peppol.eu:poacc:bis:mlr:3";
    public static final String MLR_VERSION = "2.1";

    public PeppolMessageLevelResponseFactory(JAXBContext jaxbContext, Provider<DocumentBuilder> documentBuilderProvider) {
        super(jaxbContext, documentBuilderProvider);
    }

    @Override
    protected String getCustomizationID() {
        return MLR_CUSTOMIZATION_ID;
    }

    /**
     * Returns the profile ID as the process ID. The version, 2.1, is the same as in the OIOUBL 3
     * factory.
     */
    @Override
    protected String getProcessID() {
        return MLR_PROFILE_ID;
    }

    @Override
    protected String getDocumentIdentifierVersion() {
        return MLR_VERSION;
    }

}
