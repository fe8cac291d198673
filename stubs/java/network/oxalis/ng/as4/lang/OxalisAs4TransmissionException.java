// Stand-in for the host server library's AS4 transport failure (not served by any registry).
package network.oxalis.ng.as4.lang;

import network.oxalis.ng.api.lang.OxalisTransmissionException;

/**
 * A transmission refused by the receiving access point with an ebMS error code.
 */
public class OxalisAs4TransmissionException extends OxalisTransmissionException {

    private final AS4ErrorCode errorCode;

    public OxalisAs4TransmissionException(String message, Throwable cause, AS4ErrorCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public AS4ErrorCode getErrorCode() {
        return errorCode;
    }
}
