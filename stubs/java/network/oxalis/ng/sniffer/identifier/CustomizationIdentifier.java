// Stand-in for the host server library's document sniffer identifiers (not served by any registry).
package network.oxalis.ng.sniffer.identifier;

/**
 * The CustomizationID of a UBL document.
 */
public class CustomizationIdentifier {

    private final String value;

    private CustomizationIdentifier(String value) {
        this.value = value;
    }

    public static CustomizationIdentifier valueOf(String value) {
        return new CustomizationIdentifier(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
