package dk.zenberia.oxalis.as4;

/**
 * Identifiers of the NemHandel eDelivery specification versions, as written into the SBDH.
 */
public enum EDeliverySpecification {

    /**
     * The exact string written into the SBDH; renaming the constant does not change it.
     */
    NEMHANDEL_EDELIVERY_1_2("NemHandel-eDelivery-1.2");

    private final String value;

    EDeliverySpecification(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
