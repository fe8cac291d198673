/*
 * Converts between XML text and LocalDateTime in both directions with the same ISO local date-time
 * formatter, passing null through unchanged.
 */
package dk.zenberia.oxalis.as4.util;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * JAXB adapter writing a LocalDateTime as ISO-8601 local date-time, e.g. "2025-01-07T09:07:30.633".
 */
public class LocalDateTimeXmlAdapter extends XmlAdapter<String, LocalDateTime> {

    @Override
    public LocalDateTime unmarshal(String value) {
        // Text that carries an offset or zone fails to parse with a DateTimeParseException.
        return value == null ? null : LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    @Override
    public String marshal(LocalDateTime value) {
        return value == null ? null : DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(value);
    }
}
