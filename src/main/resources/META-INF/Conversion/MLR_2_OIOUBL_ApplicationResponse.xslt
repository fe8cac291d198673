<?xml version="1.0" encoding="UTF-8"?>
<!--
    Converts a Peppol message level response (UBL 2.1 ApplicationResponse with CustomizationID
    urn:fdc:peppol.eu:poacc:trns:mlr:3) into an OIOUBL 2.1 ApplicationResponse (technical response).

    Response codes: AP and AB become TechnicalAccept under profile Procurement-TecRes-1.0, RE becomes
    TechnicalReject under profile NONE (OIOUBL allows TecRes only with TechnicalAccept). Line responses
    keep their LineID and descriptions; their code becomes BusinessReject (RE) or BusinessAccept.
    Endpoint schemes are mapped from Peppol ICD codes to OIOUBL scheme names.

    Input that is not a Peppol MLR, or that cannot be expressed in OIOUBL, gives a root ar:Error
    holding the reason.
-->
<xsl:stylesheet version="2.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema"
                xmlns:f="urn:dk:zenberia:oxalis:as4:mlr2ar"
                xmlns:ar="urn:oasis:names:specification:ubl:schema:xsd:ApplicationResponse-2"
                xmlns:cac="urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2"
                xmlns:cbc="urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2"
                exclude-result-prefixes="xs f">

    <xsl:output method="xml" encoding="UTF-8" indent="no"/>

    <xsl:variable name="peppolMlrCustomizationId" select="'urn:fdc:peppol.eu:poacc:trns:mlr:3'"/>

    <!-- Read back by the converter for the SBDH document type: ...ApplicationResponse##OIOUBL-2.1::2.1 -->
    <xsl:variable name="ublVersionId" select="'2.1'"/>
    <xsl:variable name="customizationId" select="'OIOUBL-2.1'"/>

    <xsl:variable name="profileSchemeId" select="'urn:oioubl:id:profileid-1.6'"/>
    <xsl:variable name="acceptProfileId" select="'Procurement-TecRes-1.0'"/>
    <xsl:variable name="rejectProfileId" select="'NONE'"/>
    <xsl:variable name="responseCodeListId" select="'urn:oioubl:codelist:responsecode-1.1'"/>
    <xsl:variable name="lineResponseCodeListId" select="'urn:oioubl:codelist:lineresponsecode-1.1'"/>
    <xsl:variable name="documentTypeCodeListId" select="'urn:oioubl:codelist:responsedocumenttypecode-1.1'"/>
    <xsl:variable name="documentTypeCodes" select="('ApplicationResponse', 'Catalogue', 'CatalogueDeletion',
        'CatalogueItemSpecificationUpdate', 'CatalogueItemUpdate', 'CataloguePricingUpdate', 'CataloguePriceUpdate',
        'CatalogueRequest', 'CreditNote', 'Invoice', 'Order', 'OrderCancellation', 'OrderChange', 'OrderResponse',
        'OrderResponseSimple', 'Reminder', 'Statement', 'Payment', 'PersonalSecure', 'ZZZ')"/>

    <xsl:template match="/">
        <xsl:variable name="refusal" select="f:refusal(*)"/>
        <xsl:choose>
            <xsl:when test="$refusal != ''">
                <ar:Error>
                    <xsl:value-of select="$refusal"/>
                </ar:Error>
            </xsl:when>
            <xsl:otherwise>
                <xsl:apply-templates select="ar:ApplicationResponse"/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="ar:ApplicationResponse">
        <xsl:variable name="accepted" select="f:accepted(cac:DocumentResponse/cac:Response/cbc:ResponseCode)"/>
        <ar:ApplicationResponse>
            <cbc:UBLVersionID>
                <xsl:value-of select="$ublVersionId"/>
            </cbc:UBLVersionID>
            <cbc:CustomizationID>
                <xsl:value-of select="$customizationId"/>
            </cbc:CustomizationID>
            <cbc:ProfileID schemeAgencyID="320" schemeID="{$profileSchemeId}">
                <xsl:value-of select="if ($accepted) then $acceptProfileId else $rejectProfileId"/>
            </cbc:ProfileID>
            <cbc:ID>
                <xsl:value-of select="normalize-space(cbc:ID)"/>
            </cbc:ID>
            <xsl:if test="string-length(normalize-space(cbc:ID)) = 36">
                <cbc:UUID>
                    <xsl:value-of select="normalize-space(cbc:ID)"/>
                </cbc:UUID>
            </xsl:if>
            <xsl:copy-of select="cbc:IssueDate, cbc:IssueTime" copy-namespaces="no"/>
            <cac:SenderParty>
                <xsl:sequence select="f:party(cac:SenderParty/cbc:EndpointID, true())"/>
            </cac:SenderParty>
            <cac:ReceiverParty>
                <xsl:sequence select="f:party(cac:ReceiverParty/cbc:EndpointID, false())"/>
            </cac:ReceiverParty>
            <xsl:apply-templates select="cac:DocumentResponse">
                <xsl:with-param name="accepted" select="$accepted"/>
            </xsl:apply-templates>
        </ar:ApplicationResponse>
    </xsl:template>

    <xsl:template match="cac:DocumentResponse">
        <xsl:param name="accepted" as="xs:boolean"/>
        <cac:DocumentResponse>
            <cac:Response>
                <cbc:ReferenceID>
                    <xsl:value-of select="normalize-space(cac:DocumentReference/cbc:ID)"/>
                </cbc:ReferenceID>
                <cbc:ResponseCode listAgencyID="320" listID="{$responseCodeListId}">
                    <xsl:value-of select="if ($accepted) then 'TechnicalAccept' else 'TechnicalReject'"/>
                </cbc:ResponseCode>
                <xsl:copy-of select="cac:Response/cbc:Description" copy-namespaces="no"/>
            </cac:Response>
            <cac:DocumentReference>
                <cbc:ID>
                    <xsl:value-of select="normalize-space(cac:DocumentReference/cbc:ID)"/>
                </cbc:ID>
                <cbc:DocumentTypeCode listAgencyID="320" listID="{$documentTypeCodeListId}">
                    <xsl:variable name="code" select="normalize-space(cac:DocumentReference/cbc:DocumentTypeCode)"/>
                    <xsl:value-of select="if ($code = $documentTypeCodes) then $code else 'ZZZ'"/>
                </cbc:DocumentTypeCode>
            </cac:DocumentReference>
            <xsl:apply-templates select="cac:LineResponse"/>
        </cac:DocumentResponse>
    </xsl:template>

    <xsl:template match="cac:LineResponse">
        <xsl:variable name="lineId" select="normalize-space(cac:LineReference/cbc:LineID)"/>
        <cac:LineResponse>
            <cac:LineReference>
                <cbc:LineID>
                    <xsl:value-of select="$lineId"/>
                </cbc:LineID>
            </cac:LineReference>
            <cac:Response>
                <cbc:ReferenceID>
                    <xsl:value-of select="$lineId"/>
                </cbc:ReferenceID>
                <cbc:ResponseCode listAgencyID="320" listID="{$lineResponseCodeListId}">
                    <xsl:value-of select="if (normalize-space(cac:Response[1]/cbc:ResponseCode) = 'RE') then 'BusinessReject' else 'BusinessAccept'"/>
                </cbc:ResponseCode>
                <xsl:copy-of select="cac:Response/cbc:Description" copy-namespaces="no"/>
            </cac:Response>
        </cac:LineResponse>
    </xsl:template>

    <!-- The reason the input is refused, or the empty string when it can be converted. -->
    <xsl:function name="f:refusal" as="xs:string">
        <xsl:param name="root" as="element()?"/>
        <xsl:variable name="responseCode" select="normalize-space($root/cac:DocumentResponse/cac:Response/cbc:ResponseCode)"/>
        <xsl:variable name="endpoints" select="$root/cac:SenderParty/cbc:EndpointID, $root/cac:ReceiverParty/cbc:EndpointID"/>
        <xsl:sequence select="
            if (empty($root/self::ar:ApplicationResponse))
                then concat('Not a Peppol MLR: the root element is not a UBL ApplicationResponse but ', name($root))
            else if (normalize-space($root/cbc:CustomizationID) != $peppolMlrCustomizationId)
                then concat('Not a Peppol MLR: CustomizationID is ''', normalize-space($root/cbc:CustomizationID), '''')
            else if (count($root/cac:DocumentResponse) != 1)
                then 'Not a Peppol MLR: exactly one DocumentResponse is required'
            else if (not($responseCode = ('AB', 'AP', 'RE')))
                then concat('Unknown MLR response code ''', $responseCode, '''')
            else if (count($endpoints) != 2 or (some $e in $endpoints satisfies f:scheme($e/@schemeID) = ''))
                then concat('No OIOUBL scheme for the endpoint identifiers ', string-join(for $e in $endpoints return concat($e/@schemeID, ':', $e), ', '))
            else ''"/>
    </xsl:function>

    <xsl:function name="f:accepted" as="xs:boolean">
        <xsl:param name="responseCode" as="element()?"/>
        <xsl:sequence select="normalize-space($responseCode) = ('AB', 'AP')"/>
    </xsl:function>

    <!-- OIOUBL scheme name for a Peppol ICD code, or the empty string when there is none. -->
    <xsl:function name="f:scheme" as="xs:string">
        <xsl:param name="icd" as="xs:string?"/>
        <xsl:variable name="code" select="normalize-space($icd)"/>
        <xsl:sequence select="
            if ($code = '0088') then 'GLN'
            else if ($code = '0184') then 'DK:CVR'
            else if ($code = '0198') then 'DK:SE'
            else if ($code = '0096') then 'DK:P'
            else if ($code = '0060') then 'DUNS'
            else ''"/>
    </xsl:function>

    <!-- CVR and SE numbers are written with their DK prefix in upper case, e.g. 0184:dk12345678 gives DK12345678. -->
    <xsl:function name="f:value" as="xs:string">
        <xsl:param name="endpoint" as="element()"/>
        <xsl:variable name="value" select="normalize-space($endpoint)"/>
        <xsl:sequence select="
            if (f:scheme($endpoint/@schemeID) = ('DK:CVR', 'DK:SE'))
                then concat('DK', if (upper-case(substring($value, 1, 2)) = 'DK') then substring($value, 3) else $value)
            else $value"/>
    </xsl:function>

    <!-- Party content from an endpoint; OIOUBL requires a PartyLegalEntity for the sender party only. -->
    <xsl:function name="f:party" as="element()*">
        <xsl:param name="endpoint" as="element()"/>
        <xsl:param name="withLegalEntity" as="xs:boolean"/>
        <xsl:variable name="scheme" select="f:scheme($endpoint/@schemeID)"/>
        <xsl:variable name="value" select="f:value($endpoint)"/>
        <cbc:EndpointID schemeID="{$scheme}">
            <xsl:value-of select="$value"/>
        </cbc:EndpointID>
        <cac:PartyIdentification>
            <cbc:ID schemeID="{$scheme}">
                <xsl:value-of select="$value"/>
            </cbc:ID>
        </cac:PartyIdentification>
        <xsl:if test="$withLegalEntity">
            <cac:PartyLegalEntity>
                <cbc:CompanyID schemeID="{if ($scheme = 'DK:CVR') then 'DK:CVR' else 'ZZZ'}">
                    <xsl:value-of select="$value"/>
                </cbc:CompanyID>
            </cac:PartyLegalEntity>
        </xsl:if>
    </xsl:function>
</xsl:stylesheet>
