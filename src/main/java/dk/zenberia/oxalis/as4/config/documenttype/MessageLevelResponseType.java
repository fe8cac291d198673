package dk.zenberia.oxalis.as4.config.documenttype;

/**
 * Which message level response answers a failed document of a type.
 */
public enum MessageLevelResponseType {
    /** A Peppol MLR. */
    PEPPOL_MESSAGE_LEVEL_RESPONSE,
    /** An OIOUBL 3 MLR. */
    OIOUBL3_MESSAGE_LEVEL_RESPONSE,
    /** A Peppol MLR converted to an OIOUBL ApplicationResponse. */
    OIOUBL_APPLICATION_RESPONSE
}
