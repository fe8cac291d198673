/**
 * Package-level JAXB settings for these DTOs: LocalDateTime and ZonedDateTime fields are converted
 * through the listed XmlAdapter classes, and elements are namespace-qualified in the package's API
 * namespace.
 */
@XmlJavaTypeAdapters({@XmlJavaTypeAdapter(type = LocalDateTime.class, value = LocalDateTimeXmlAdapter.class),
        @XmlJavaTypeAdapter(type = ZonedDateTime.class, value = ZonedDateTimeXmlAdapter.class)})
@XmlSchema(namespace = "http://www.zenberia.dk/oxalis/api", elementFormDefault = XmlNsForm.QUALIFIED)
package dk.zenberia.oxalis.as4.handlers.dto;

import dk.zenberia.oxalis.as4.util.LocalDateTimeXmlAdapter;
import dk.zenberia.oxalis.as4.util.ZonedDateTimeXmlAdapter;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapters;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
