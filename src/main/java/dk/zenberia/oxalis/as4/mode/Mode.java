/*
 * Wraps the injected peppol mode as a Guice singleton, forwarding key lookups and the identifier
 * unchanged.
 */
package dk.zenberia.oxalis.as4.mode;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class Mode {

    private final network.oxalis.vefa.peppol.mode.Mode mode;

    @Inject
    public Mode(network.oxalis.vefa.peppol.mode.Mode mode) {
        this.mode = mode;
    }

    public String getString(String key) {
        return mode.getString(key);
    }

    /**
     * True only when the identifier is exactly NEMHANDEL_TEST or NEMHANDEL_PRODUCTION, compared
     * case-sensitively.
     */
    public boolean isNemhandelEdeliveryMode() {
        return "NEMHANDEL_TEST".equals(mode.getIdentifier()) || "NEMHANDEL_PRODUCTION".equals(mode.getIdentifier());
    }

    public String getIdentifier() {
        return mode.getIdentifier();
    }
}
