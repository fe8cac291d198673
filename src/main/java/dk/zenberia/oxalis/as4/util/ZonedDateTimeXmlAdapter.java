package dk.zenberia.oxalis.as4.util;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * JAXB adapter writing a ZonedDateTime as ISO-8601 date-time with offset and milliseconds, e.g.
 * "2025-01-07T09:07:30.633+01:00". Reading accepts any ISO zoned or offset date-time.
 */
public class ZonedDateTimeXmlAdapter extends XmlAdapter<String, ZonedDateTime> {

    /**
     * This always writes three fraction digits, and XXX writes "Z" for a zero offset, e.g.
     * "2025-01-07T08:07:30.000Z".
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    @Override
    public ZonedDateTime unmarshal(String value) {
        // A value without an offset fails to parse.
        return value == null ? null : ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }

    @Override
    public String marshal(ZonedDateTime value) {
        return value == null ? null : FORMAT.format(value);
    }
}
