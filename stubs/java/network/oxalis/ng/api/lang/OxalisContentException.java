// Stand-in for the host server library's content failure (not served by any registry).
package network.oxalis.ng.api.lang;

public class OxalisContentException extends Exception {

    public OxalisContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
