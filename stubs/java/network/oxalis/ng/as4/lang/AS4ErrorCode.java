// Stand-in for the host server library's ebMS error code (not served by any registry).
package network.oxalis.ng.as4.lang;

public class AS4ErrorCode {

    private final String errorCode;

    public AS4ErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
