/*
 * Supplies OIOUBL 3 values to AbstractMessageLevelResponseFactory through three hook methods:
 * customization ID, process (profile) ID and UBL version 2.1. The JAXB context and DocumentBuilder
 * provider are passed straight to the base class.
 */
package dk.zenberia.oxalis.as4.async.response;

import com.google.inject.Provider;

import jakarta.xml.bind.JAXBContext;

import javax.xml.parsers.DocumentBuilder;

public class OIOUBL3MessageLevelResponseFactory extends AbstractMessageLevelResponseFactory {

    /**
     * The Peppol MLR customization ID with an OIOUBL extension appended after the @ sign.
     */
    public static final String MLR_CUSTOMIZATION_ID = "urn:fdc:peppol.eu:poacc:trns:mlr:3@urn:fdc:oioubl.dk:trns:message_level_response:3.0";
    public static final String MLR_PROFILE_ID = "urn:fdc:oioubl.dk:bis:message_level_response_network:3";
    public static final String MLR_VERSION = "2.1";

    public OIOUBL3MessageLevelResponseFactory(JAXBContext jaxbContext, Provider<DocumentBuilder> documentBuilderProvider) {
        super(jaxbContext, documentBuilderProvider);
    }

    @Override
    protected String getCustomizationID() {
        return MLR_CUSTOMIZATION_ID;
    }

    @Override
    protected String getProcessID() {
        return MLR_PROFILE_ID;
    }

    @Override
    protected String getDocumentIdentifierVersion() {
        return MLR_VERSION;
    }

}
