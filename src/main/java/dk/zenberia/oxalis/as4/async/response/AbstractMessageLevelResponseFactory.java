/*
 * Builds a message-level response for a received Message: a UBL ApplicationResponse wrapped in a
 * Standard Business Document envelope and marshalled into a DOM Document.
 * createMessageLevelResponse first calls createApplicationResponse, which fills in the IDs, issue
 * date and time, reversed parties, an overall RE/AP verdict and one line per error or warning log.
 * It then calls createStandardBusinessDocument, which wraps that response in a header with
 * reversed partners, identification and three scopes. Subclasses supply the customization ID,
 * process ID and document version, and each is read more than once, so they must return stable
 * values for the envelope and body to agree.
 */
package dk.zenberia.oxalis.as4.async.response;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationMessageType;
import dk.zenberia.oxalis.as4.persistence.model.Message;
import dk.zenberia.oxalis.as4.persistence.model.MessageLog;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathExpressionException;

import network.oxalis.ng.sniffer.identifier.CustomizationIdentifier;
import network.oxalis.ng.sniffer.identifier.PeppolDocumentTypeId;
import network.oxalis.peppol.sbdh.jaxb.BusinessScope;
import network.oxalis.peppol.sbdh.jaxb.DocumentIdentification;
import network.oxalis.peppol.sbdh.jaxb.ObjectFactory;
import network.oxalis.peppol.sbdh.jaxb.Partner;
import network.oxalis.peppol.sbdh.jaxb.PartnerIdentification;
import network.oxalis.peppol.sbdh.jaxb.Scope;
import network.oxalis.peppol.sbdh.jaxb.StandardBusinessDocument;
import network.oxalis.peppol.sbdh.jaxb.StandardBusinessDocumentHeader;
import network.oxalis.vefa.peppol.common.lang.PeppolParsingException;
import network.oxalis.vefa.peppol.common.model.DocumentTypeIdentifier;
import network.oxalis.vefa.peppol.common.model.ParticipantIdentifier;
import network.oxalis.vefa.peppol.common.model.ProcessIdentifier;

import oasis.names.specification.ubl.schema.xsd.applicationresponse_2.ApplicationResponseType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.DocumentReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.DocumentResponseType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.LineReferenceType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.LineResponseType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.PartyType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.ResponseType;
import oasis.names.specification.ubl.schema.xsd.commonaggregatecomponents_2.StatusType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.CustomizationIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DescriptionType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.DocumentTypeCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.EndpointIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueDateType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.IssueTimeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.LineIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ProfileIDType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.ResponseCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.StatusReasonCodeType;
import oasis.names.specification.ubl.schema.xsd.commonbasiccomponents_2.VersionIDType;

import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helper factory implementation to be extended/customized for specific ApplicationResponse customizations.
 */
public abstract class AbstractMessageLevelResponseFactory implements MessageLevelResponseFactory {
    /**
     * A DocumentBuilder is taken from this provider on every call rather than held, so each
     * response gets its own builder for its target document.
     */
    private final Provider<DocumentBuilder> documentBuilderProvider;
    /**
     * Must be able to marshal both the SBD envelope and the embedded ApplicationResponse; a fresh
     * Marshaller is created from it on each call.
     */
    private final JAXBContext jaxbContext;

    protected AbstractMessageLevelResponseFactory(JAXBContext jaxbContext, Provider<DocumentBuilder> documentBuilderProvider) {
        this.documentBuilderProvider = documentBuilderProvider;
        this.jaxbContext = jaxbContext;
    }

    /**
     * Any failure other than MessageLevelResponseCreationException is wrapped with
     * MLR_CREATION_ERROR and the message UUID, so callers only see that one checked exception
     * type.
     */
    @Override
    public Document createMessageLevelResponse(Message message) throws MessageLevelResponseCreationException {
        try {
            DocumentBuilder documentBuilder = documentBuilderProvider.get();

            // The response is built before the envelope because the header copies the response ID
            // into its InstanceIdentifier.
            ApplicationResponseType response = createApplicationResponse(message);
            StandardBusinessDocument sbd = createStandardBusinessDocument(message, response);

            Document document = documentBuilder.newDocument();

            // Wraps the envelope in a JAXBElement so the marshaller receives a named root element
            // to write into the empty document.
            JAXBElement<StandardBusinessDocument> jaxbElement = new ObjectFactory().createStandardBusinessDocument(sbd);

            jaxbContext.createMarshaller().marshal(jaxbElement, document);

            return document;
        } catch (MessageLevelResponseCreationException e) {
            // Rethrown unchanged so specific codes such as MLR_NO_SCHEME_ID_FOUND from the party
            // parsing are not hidden under the generic creation error.
            throw e;
        } catch (Exception e) {
            // Covers parsing, datatype, XML and JAXB failures alike.
            throw new MessageLevelResponseCreationException(ErrorCodes.MLR_CREATION_ERROR,
                    e, message.getMessageUuid());
        }
    }

    /**
     * Returns the customization identifier value for the MLR
     */
    protected abstract String getCustomizationID();

    /**
     * Returns the process identifier value for the MLR
     */
    protected abstract String getProcessID();

    /**
     * Returns the document identifier version for the SBD envelope
     */
    protected abstract String getDocumentIdentifierVersion();

    /**
     * Assembles the header from the subclass identifiers and the message's parties and account,
     * then attaches the already built ApplicationResponse as the document body.
     */
    protected StandardBusinessDocument createStandardBusinessDocument(Message message, ApplicationResponseType response) throws IOException, SAXException, XPathExpressionException, PeppolParsingException, DatatypeConfigurationException {
        StandardBusinessDocumentHeader sbdh = new StandardBusinessDocumentHeader();

        sbdh.setHeaderVersion("1.0");

        ProcessIdentifier processIdentifier = ProcessIdentifier.of(getProcessID());
        CustomizationIdentifier customizationIdentifier = CustomizationIdentifier.valueOf(getCustomizationID());
        // The document type combines the fixed ApplicationResponse root namespace and local name
        // with the subclass customization and version, then converts to the vefa identifier used
        // for the DOCUMENTID scope.
        DocumentTypeIdentifier documentTypeIdentifier = new PeppolDocumentTypeId("urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2",
                "ApplicationResponse", customizationIdentifier, getDocumentIdentifierVersion()).toVefa();

        // Sender and receiver are reversed here
        sbdh.setSender(createPartner(ParticipantIdentifier.parse(message.getReceiver())));
        // ParticipantIdentifier.parse throws PeppolParsingException on a malformed stored
        // identifier, which ends up wrapped as MLR_CREATION_ERROR.
        sbdh.setReceiver(createPartner(ParticipantIdentifier.parse(message.getSender())));

        sbdh.setDocumentIdentification(new DocumentIdentification());
        sbdh.getDocumentIdentification().setStandard("urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2");
        sbdh.getDocumentIdentification().setTypeVersion(getDocumentIdentifierVersion());
        // Reusing the response ID makes envelope and body carry the same instance identifier.
        sbdh.getDocumentIdentification().setInstanceIdentifier(response.getID().getValue());
        sbdh.getDocumentIdentification().setType("ApplicationResponse");
        // Creation time is taken in the JVM default time zone, unlike the body's issue date and
        // time, which use a fixed zone.
        sbdh.getDocumentIdentification().setCreationDateAndTime(nowAsXMLGregorianCalendar());

        // Scopes are added in a fixed order: document type, process, then the account's country
        // code.
        List<Scope> scopes = new ArrayList<>();
        scopes.add(createScope(documentTypeIdentifier));
        scopes.add(createScope(processIdentifier));
        scopes.add(createCountryScope(message.getAccount().getCountryCode()));

        BusinessScope businessScope = new BusinessScope();
        businessScope.getScope().addAll(scopes);

        sbdh.setBusinessScope(businessScope);

        StandardBusinessDocument sbd = new StandardBusinessDocument();
        sbd.setStandardBusinessDocumentHeader(sbdh);


        // The response goes into the envelope's any slot through the UBL ObjectFactory, so it
        // marshals as an ApplicationResponse element.
        sbd.setAny(new oasis.names.specification.ubl.schema.xsd.applicationresponse_2.ObjectFactory()
                .createApplicationResponse(response));

        return sbd;
    }

    /**
     * Returns the current instant with the default zone's offset; a new DatatypeFactory is created
     * on each call.
     */
    protected XMLGregorianCalendar nowAsXMLGregorianCalendar() throws DatatypeConfigurationException {
        GregorianCalendar c = new GregorianCalendar();

        return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
    }

    /**
     * The partner authority is the identifier's scheme and the value is the rest, so
     * "iso6523-actorid-upis::0184:12345678" gives authority "iso6523-actorid-upis" and value
     * "0184:12345678".
     */
    protected Partner createPartner(ParticipantIdentifier participant) {
        PartnerIdentification partnerIdentification = new PartnerIdentification();
        partnerIdentification.setAuthority(participant.getScheme().getIdentifier());
        partnerIdentification.setValue(participant.getIdentifier());

        Partner partner = new Partner();
        partner.setIdentifier(partnerIdentification);

        return partner;
    }

    /**
     * The Identifier attribute is set only for a non-default scheme, so processes in the default
     * scheme carry just the type and instance identifier.
     */
    protected Scope createScope(ProcessIdentifier processIdentifier) {
        Scope scope = new Scope();
        scope.setType("PROCESSID");
        scope.setInstanceIdentifier(processIdentifier.getIdentifier());

        if (!processIdentifier.getScheme().equals(ProcessIdentifier.DEFAULT_SCHEME)) {
            scope.setIdentifier(processIdentifier.getScheme().getIdentifier());
        }

        return scope;
    }

    /**
     * As for processes, the scheme is written only when it differs from the busdox-docid-qns
     * scheme.
     */
    protected Scope createScope(DocumentTypeIdentifier documentTypeIdentifier) {
        Scope scope = new Scope();
        scope.setType("DOCUMENTID");
        scope.setInstanceIdentifier(documentTypeIdentifier.getIdentifier());

        if (!documentTypeIdentifier.getScheme().equals(DocumentTypeIdentifier.BUSDOX_DOCID_QNS_SCHEME)) {
            scope.setIdentifier(documentTypeIdentifier.getScheme().getIdentifier());
        }

        return scope;
    }

    /**
     * The country code is copied as given, with no scheme attribute.
     */
    protected Scope createCountryScope(String countryCode) {
        Scope scope = new Scope();
        scope.setType("COUNTRY_C1");
        scope.setInstanceIdentifier(countryCode);

        return scope;
    }

    /**
     * Builds the UBL body; the sender and receiver parties are swapped relative to the received
     * message, since the response goes back to the original sender.
     */
    protected ApplicationResponseType createApplicationResponse(Message message) throws PeppolParsingException, MessageLevelResponseCreationException, DatatypeConfigurationException {
        ApplicationResponseType response = new ApplicationResponseType();

        IDType id = new IDType();
        // A random UUID is generated per call, so two responses for the same message get different
        // IDs.
        id.setValue(UUID.randomUUID().toString());
        response.setID(id);

        CustomizationIDType customizationIDType = new CustomizationIDType();
        customizationIDType.setValue(getCustomizationID());
        response.setCustomizationID(customizationIDType);

        ProfileIDType profileIDType = new ProfileIDType();
        profileIDType.setValue(getProcessID());

        response.setProfileID(profileIDType);

        DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();

        // One timestamp in a fixed Copenhagen zone feeds both the issue date and issue time, so
        // the two always describe the same moment.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/Copenhagen"));

        IssueDateType issueDateType = new IssueDateType();
        // The date is written without a time zone.
        XMLGregorianCalendar date = datatypeFactory.newXMLGregorianCalendarDate(now.getYear(), now.getMonth().getValue(), now.getDayOfMonth(), DatatypeConstants.FIELD_UNDEFINED);
        issueDateType.setValue(date);
        response.setIssueDate(issueDateType);

        IssueTimeType issueTime = new IssueTimeType();
        // The offset is given in minutes, e.g. a +02:00 summer offset is 7200 s / 60 = 120;
        // fractional seconds are left undefined.
        XMLGregorianCalendar time = datatypeFactory.newXMLGregorianCalendarTime(now.getHour(), now.getMinute(), now.getSecond(), DatatypeConstants.FIELD_UNDEFINED, now.getOffset().getTotalSeconds() / 60);
        issueTime.setValue(time);
        response.setIssueTime(issueTime);

        PartyType senderPartyType = getPartyType(message.getReceiver());
        response.setSenderParty(senderPartyType);

        PartyType receiverPartyType = getPartyType(message.getSender());
        response.setReceiverParty(receiverPartyType);

        DocumentResponseType docResponse = new DocumentResponseType();

        response.getDocumentResponse().add(docResponse);

        ResponseType docResponseType = new ResponseType();

        ResponseCodeType respCode = new ResponseCodeType();
        // Only status ERROR yields RE; every other status, including a null one, yields AP.
        respCode.setValue(MessageStatus.ERROR.equals(message.getStatus()) ? "RE" : "AP");
        docResponseType.setResponseCode(respCode);

        DescriptionType descriptionType = new DescriptionType();

        descriptionType.setValue(MessageStatus.ERROR.equals(message.getStatus()) ? "Document rejected due to validation errors" : "Document valid");

        docResponseType.getDescription().add(descriptionType);

        docResponse.setResponse(docResponseType);

        DocumentReferenceType docRef = new DocumentReferenceType();
        IDType idType = new IDType();
        // The reference points at the message UUID, with fixed document type code "1" and version
        // "2".
        idType.setValue(message.getMessageUuid());
        docRef.setID(idType);

        DocumentTypeCodeType docType = new DocumentTypeCodeType();
        docType.setValue("1");
        docRef.setDocumentTypeCode(docType);

        VersionIDType versionIDType = new VersionIDType();
        versionIDType.setValue("2");
        docRef.setVersionID(versionIDType);

        docResponse.getDocumentReference().add(docRef);

        // Only ERROR and WARNING logs become line responses; other log types are dropped, and a
        // null or empty log list leaves no lines even when the status is ERROR.
        if(message.getDocumentLogs() != null && !message.getDocumentLogs().isEmpty()) {
            List<LineResponseType> lines = message.getDocumentLogs()
                    .stream()
                    .filter(l-> ValidationMessageType.ERROR.equals(l.getType()) || ValidationMessageType.WARNING.equals(l.getType()))
                    .map(this::createLineResponse)
                    .collect(Collectors.toList());
            docResponse.getLineResponse().addAll(lines);
        }

        return response;
    }

    /**
     * Turns one validation log into a line response with a location, a description and a status
     * reason code.
     */
    protected LineResponseType createLineResponse(MessageLog l) {

        LineResponseType line = new LineResponseType();

        /*
         * The LineReference / LineID refers to the location of the problem in the received document,
         * taken from the validation line reference when available.
         */

        LineReferenceType referenceType = new LineReferenceType();
        LineIDType lineIDType = new LineIDType();
        // An empty reference is treated the same as a missing one.
        if(l.getValidationLineReference() != null && !l.getValidationLineReference().isEmpty()) {
            lineIDType.setValue(l.getValidationLineReference());
        } else {
            // LineID is always filled, with a placeholder when the reference is missing/unknown
            lineIDType.setValue("Not Available");
        }

        referenceType.setLineID(lineIDType);
        // Set reference #1
        line.setLineReference(referenceType);

        ResponseType resp = new ResponseType();

        ResponseCodeType codeType = new ResponseCodeType();
        // Each line carries RE, warnings included; the warning/error difference is expressed only
        // by the status reason code.
        codeType.setValue("RE");
        resp.setResponseCode(codeType);

        DescriptionType desc = new DescriptionType();

        String msg = l.getDescription();

        // The description must be non-null. A code prefix is added only if absent: code "BR-01"
        // with "Missing ID" becomes "BR-01: Missing ID", while "BR-01: Missing ID" stays
        // unchanged.
        if(!msg.startsWith(l.getCode() + ":")) {
            msg = String.format("%s: %s", l.getCode(), l.getDescription());
        }

        desc.setValue(msg);

        resp.getDescription().add(desc);

        StatusType status = new StatusType();

        StatusReasonCodeType reasonCodeType = new StatusReasonCodeType();
        // Logs reaching here are ERROR or WARNING, so BV marks errors and BW marks warnings.
        reasonCodeType.setValue(ValidationMessageType.WARNING.equals(l.getType()) ? "BW" : "BV");
        status.setStatusReasonCode(reasonCodeType);

        resp.getStatus().add(status);

        // Set reference #1 to response
        line.getResponse().add(resp);

        return line;
    }

    /**
     * Builds a party whose EndpointID schemeID and value come from splitting the participant
     * identifier.
     */
    protected PartyType getPartyType(String endpoint) throws PeppolParsingException, MessageLevelResponseCreationException {
        Pair<String, String> schemeAndIdentifier = parseParticipantIdentifier(endpoint);
        PartyType partyType = new PartyType();
        EndpointIDType endpointIDType = new EndpointIDType();
        endpointIDType.setSchemeID(schemeAndIdentifier.getLeft());
        endpointIDType.setValue(schemeAndIdentifier.getRight());
        partyType.setEndpointID(endpointIDType);

        return partyType;
    }

    /**
     * For "iso6523-actorid-upis::0184:12345678" the identifier part "0184:12345678" yields the
     * pair ("0184", "12345678").
     */
    protected Pair<String, String> parseParticipantIdentifier(String partIdent) throws PeppolParsingException, MessageLevelResponseCreationException {
        ParticipantIdentifier participant = ParticipantIdentifier.parse(partIdent);

        String identifier = participant.getIdentifier();

        // Splitting at the last colon keeps earlier colons in the scheme part, so "a:b:c" gives
        // ("a:b", "c"); an identifier with no colon raises MLR_NO_SCHEME_ID_FOUND, which
        // createMessageLevelResponse passes through unwrapped.
        int idx = identifier.lastIndexOf(":");
        if(idx < 0) {
            throw new MessageLevelResponseCreationException(ErrorCodes.MLR_NO_SCHEME_ID_FOUND, identifier);
        }

        String schemeId = identifier.substring(0, idx);
        String number = identifier.substring(idx + 1, identifier.length());

        return Pair.of(schemeId, number);
    }
}
