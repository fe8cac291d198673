package dk.zenberia.oxalis.as4.validation.registration;

import network.oxalis.ng.api.settings.DefaultValue;
import network.oxalis.ng.api.settings.Path;
import network.oxalis.ng.api.settings.Title;

/**
 * When the setting is absent, the default applies and the check stays on.
 */
@Title("Registration validation")
public enum RegistrationValidationConf {

    /**
     * Only the exact value "true" enables the check; it runs in the NemHandel modes only.
     */
    @Path("validation.registration.enabled") @DefaultValue("true") ENABLED
}
