// Stand-in for the host server library's transmission failure (not served by any registry).
package network.oxalis.ng.api.lang;

public class OxalisTransmissionException extends Exception {

    public OxalisTransmissionException(String message) {
        super(message);
    }

    public OxalisTransmissionException(String message, Throwable cause) {
        super(message, cause);
    }
}
