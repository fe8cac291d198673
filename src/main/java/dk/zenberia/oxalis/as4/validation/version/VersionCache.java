package dk.zenberia.oxalis.as4.validation.version;

import dk.zenberia.oxalis.as4.EDeliverySpecification;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds the NemHandel eDelivery specification identifiers this access point supports, computed
 * once.
 */
public class VersionCache {

    /**
     * Built once per instance from the enum. Lookups are exact, case-sensitive string matches, and
     * the set cannot be modified by callers.
     */
    private final Set<String> supportedSpecifications = Arrays.stream(EDeliverySpecification.values())
            .map(EDeliverySpecification::value)
            .collect(Collectors.toUnmodifiableSet());

    public Set<String> getSupportedSpecifications() {
        return supportedSpecifications;
    }
}
