/*
 * Turns a message level response wrapped in a Standard Business Document into a new Standard
 * Business Document that carries an OIOUBL ApplicationResponse. convert unwraps the payload, runs
 * it through an XSLT, and rejects any output whose root is an Error element. It then calls
 * createStandardBusinessDocument, which builds a fresh header from values read by XPath from both
 * the transformed result and the incoming header. The small create helpers turn identifiers into
 * header Partner and Scope objects, and the injected JAXB context marshals the header and payload
 * into a new DOM document.
 */
package dk.zenberia.oxalis.as4.async.response;

import com.google.inject.Provider;

import dk.zenberia.oxalis.as4.error.ErrorCodes;
import dk.zenberia.oxalis.as4.util.DocumentUtil;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;
import dk.zenberia.oxalis.as4.util.XPathUtil;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronTransformerFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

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
import network.oxalis.vefa.peppol.common.model.Scheme;

import org.apache.cxf.helpers.MapNamespaceContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MessageLevelResponseConverterImpl implements MessageLevelResponseConverter {
    /**
     * Asked on each convert call for the Transformer that runs CONVERTER_XSLT.
     */
    private final SchematronTransformerFactory schematronTransformerFactory;

    /**
     * get() is called once per convert, and that one builder creates both the XSLT target document
     * and the marshalling target.
     */
    private final Provider<DocumentBuilder> documentBuilderProvider;

    /**
     * Pulls the business payload out of the incoming SBD-wrapped response before the XSLT runs.
     */
    private final SBDPayloadExtractor payloadExtractor;

    /**
     * Resource path of the stylesheet. Its output is checked for an ApplicationResponse root or an
     * Error root.
     */
    private static final String CONVERTER_XSLT = "META-INF/Conversion/MLR_2_OIOUBL_ApplicationResponse.xslt";

    /**
     * Must know the SBDH JAXB classes; each call creates a new Marshaller from it.
     */
    private final JAXBContext sbdJaxbContext;

    public MessageLevelResponseConverterImpl(
            SchematronTransformerFactory schematronTransformerFactory,
            Provider<DocumentBuilder> documentBuilderProvider,
            SBDPayloadExtractor payloadExtractor,
            JAXBContext sbdJaxbContext
    ) {
        this.schematronTransformerFactory = schematronTransformerFactory;
        this.documentBuilderProvider = documentBuilderProvider;
        this.payloadExtractor = payloadExtractor;
        this.sbdJaxbContext = sbdJaxbContext;
    }

    /**
     * Returns null for null input. Every other failure surfaces as
     * MessageLevelResponseConverterException with code MLR_CONVERSION_ERROR: ones raised inside
     * pass through unchanged, and any other exception is wrapped with its message.
     */
    @Override
    public Document convert(Document mlr) throws MessageLevelResponseConverterException {
        if (mlr == null) {
            return null;
        }
        
        try {
            // The XSLT sees only the payload, while the original mlr is kept for the header values
            // read later.
            Document mlrPayload = payloadExtractor.extractPayload(mlr);
            
            Transformer transformer = schematronTransformerFactory.getSchematronTransformer(CONVERTER_XSLT);
            DocumentBuilder builder = documentBuilderProvider.get();
            Document resultDocument = builder.newDocument();
            // The transform writes into an empty document so that XPath can query the result
            // below.
            transformer.transform(new DOMSource(mlrPayload), new DOMResult(resultDocument));
            
            // These prefixes serve every XPath below, on both the transformed result and the
            // original SBD, because the same xpath object is handed to
            // createStandardBusinessDocument.
            MapNamespaceContext nsContext = new MapNamespaceContext();
            nsContext.addNamespace("sbd", "http://www.unece.org/cefact/namespaces/StandardBusinessDocumentHeader");
            nsContext.addNamespace("ar", "urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2");
            nsContext.addNamespace("cbc", "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2");
            nsContext.addNamespace("cac", "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2");
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(nsContext);
            
            // A root Error element means the stylesheet reported a failed conversion, so the whole
            // output is serialised as UTF-8 into the exception message.
            Node n = XPathUtil.evaluateXPathNode(resultDocument, xpath, "/ar:Error");
            if (n != null) {
                throw new MessageLevelResponseConverterException(ErrorCodes.MLR_CONVERSION_ERROR, "Converted document: " + new String(DocumentUtil.toByteArray(resultDocument), StandardCharsets.UTF_8));
            }
            
            // Create SBD
            StandardBusinessDocument sbd = createStandardBusinessDocument(mlr, resultDocument, xpath);
            Document document = builder.newDocument();
            JAXBElement<StandardBusinessDocument> jaxbElement = new ObjectFactory().createStandardBusinessDocument(sbd);
            // Marshalling needs its own fresh empty document from the same builder, so the
            // returned DOM is separate from resultDocument.
            sbdJaxbContext.createMarshaller().marshal(jaxbElement, document);
            return document;
        } catch (MessageLevelResponseConverterException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageLevelResponseConverterException(ErrorCodes.MLR_CONVERSION_ERROR, e, e.getMessage());
        }
    }

    /**
     * The header draws on two sources. UBL version, ProfileID, CustomizationID and ID come from
     * the transformed ApplicationResponse. Sender, receiver and the COUNTRY_C1 code come from the
     * incoming SBD header, and sender and receiver are copied in the same roles, not swapped.
     */
    private StandardBusinessDocument createStandardBusinessDocument(Document mlr, Document resultDocument, XPath xpath) throws PeppolParsingException, DatatypeConfigurationException {
        StandardBusinessDocumentHeader sbdh = new StandardBusinessDocumentHeader();
        sbdh.setHeaderVersion("1.0");
        
        String arNamespace = "urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2";
        String arLocalName = "ApplicationResponse";
        
        String version = XPathUtil.evaluateXPath(resultDocument, xpath, "/ar:ApplicationResponse/cbc:UBLVersionID", null);
        // Fixed scheme for the process scope. createScope writes it out as the scope Identifier
        // unless it equals ProcessIdentifier.DEFAULT_SCHEME.
        Scheme processIdentifierScheme = Scheme.of("oioubl-procid-ubl");
        
        ProcessIdentifier processIdentifier = ProcessIdentifier.of(
            XPathUtil.evaluateXPath(resultDocument, xpath, "/ar:ApplicationResponse/cbc:ProfileID", null),
            processIdentifierScheme
        );

        CustomizationIdentifier customizationIdentifier = CustomizationIdentifier.valueOf(XPathUtil.evaluateXPath(resultDocument, xpath, "/ar:ApplicationResponse/cbc:CustomizationID", null));
        
        // Built from the fixed ApplicationResponse namespace and local name, plus the
        // customization and UBL version read from the result.
        DocumentTypeIdentifier documentTypeIdentifier = new PeppolDocumentTypeId(arNamespace, arLocalName, customizationIdentifier, version).toVefa();
        
        String sbd_xpath = "/sbd:StandardBusinessDocument/sbd:StandardBusinessDocumentHeader";

        // The Authority attribute of the incoming identifier becomes the scheme, so createPartner
        // writes it back as the new Authority with the same identifier value.
        Scheme senderScheme = Scheme.of(XPathUtil.evaluateXPath(mlr, xpath, sbd_xpath + "/sbd:Sender/sbd:Identifier/@Authority", null));
        Partner sender = createPartner(ParticipantIdentifier.of(XPathUtil.evaluateXPath(
                mlr, xpath, sbd_xpath + "/sbd:Sender/sbd:Identifier", null
        ), senderScheme));

        sbdh.setSender(sender);

        Scheme receiverScheme = Scheme.of(XPathUtil.evaluateXPath(mlr, xpath, sbd_xpath + "/sbd:Receiver/sbd:Identifier/@Authority", null));
        Partner receiver = createPartner(ParticipantIdentifier.of(XPathUtil.evaluateXPath(
                mlr, xpath, sbd_xpath + "/sbd:Receiver/sbd:Identifier", null
        ), receiverScheme));

        sbdh.setReceiver(receiver);

        // Standard is the ApplicationResponse namespace and Type its local name, matching the
        // document type identifier. InstanceIdentifier is the response's own cbc:ID.
        sbdh.setDocumentIdentification(new DocumentIdentification());
        sbdh.getDocumentIdentification().setStandard(arNamespace);
        sbdh.getDocumentIdentification().setTypeVersion(version);
        sbdh.getDocumentIdentification().setInstanceIdentifier(XPathUtil.evaluateXPath(resultDocument, xpath, "/ar:ApplicationResponse/cbc:ID", null));
        sbdh.getDocumentIdentification().setType(arLocalName);
        sbdh.getDocumentIdentification().setCreationDateAndTime(nowAsXMLGregorianCalendar());

        // Scopes are added in this order: DOCUMENTID, PROCESSID, COUNTRY_C1.
        List<Scope> scopes = new ArrayList<>();
        scopes.add(createScope(documentTypeIdentifier));
        scopes.add(createScope(processIdentifier));
        // Takes the InstanceIdentifier of the incoming scope whose Type is COUNTRY_C1 and copies
        // it unchanged.
        scopes.add(createCountryScope(
            XPathUtil.evaluateXPath(mlr, xpath, sbd_xpath + "/sbd:BusinessScope/sbd:Scope[sbd:Type='COUNTRY_C1']/sbd:InstanceIdentifier", null)
        ));

        BusinessScope businessScope = new BusinessScope();
        businessScope.getScope().addAll(scopes);
        sbdh.setBusinessScope(businessScope);

        // Create SBD and add header and document
        StandardBusinessDocument sbd = new StandardBusinessDocument();
        sbd.setStandardBusinessDocumentHeader(sbdh);
        // The transformed ApplicationResponse root element becomes the body of the new SBD.
        sbd.setAny(resultDocument.getDocumentElement());
        return sbd;
    }

    /**
     * Current instant in the JVM's default time zone, used as the header's creation date and time.
     */
    private XMLGregorianCalendar nowAsXMLGregorianCalendar() throws DatatypeConfigurationException {
        GregorianCalendar c = new GregorianCalendar();
        return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
    }

    /**
     * Maps a participant into SBDH form: the scheme identifier becomes Authority and the
     * participant identifier becomes the value.
     */
    private Partner createPartner(ParticipantIdentifier participant) {
        PartnerIdentification partnerIdentification = new PartnerIdentification();
        partnerIdentification.setAuthority(participant.getScheme().getIdentifier());
        partnerIdentification.setValue(participant.getIdentifier());

        Partner partner = new Partner();
        partner.setIdentifier(partnerIdentification);

        return partner;
    }

    /**
     * Leaves the scope Identifier unset for the default process scheme and otherwise sets it to
     * the scheme identifier. With the oioubl-procid-ubl scheme used above, Identifier becomes
     * oioubl-procid-ubl unless that equals the default.
     */
    private Scope createScope(ProcessIdentifier processIdentifier) {
        Scope scope = new Scope();
        scope.setType("PROCESSID");
        scope.setInstanceIdentifier(processIdentifier.getIdentifier());
        if (!processIdentifier.getScheme().equals(ProcessIdentifier.DEFAULT_SCHEME))
            scope.setIdentifier(processIdentifier.getScheme().getIdentifier());
        return scope;
    }

    /**
     * Same pattern for the document type: the Identifier stays unset when the scheme is
     * BUSDOX_DOCID_QNS_SCHEME.
     */
    private Scope createScope(DocumentTypeIdentifier documentTypeIdentifier) {
        Scope scope = new Scope();
        scope.setType("DOCUMENTID");
        scope.setInstanceIdentifier(documentTypeIdentifier.getIdentifier());
        if (!documentTypeIdentifier.getScheme().equals(DocumentTypeIdentifier.BUSDOX_DOCID_QNS_SCHEME))
            scope.setIdentifier(documentTypeIdentifier.getScheme().getIdentifier());
        return scope;
    }

    /**
     * Unlike the other two scopes, this one never sets an Identifier, only Type and
     * InstanceIdentifier.
     */
    private Scope createCountryScope(String countryCode) {
        Scope scope = new Scope();
        scope.setType("COUNTRY_C1");
        scope.setInstanceIdentifier(countryCode);
        return scope;
    }
}
