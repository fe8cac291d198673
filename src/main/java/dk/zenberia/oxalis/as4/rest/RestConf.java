/*
 * Settings keys that switch the inbox, outbox and diagnostics REST endpoints on or off, each read
 * from its "rest.*" path with a default of "true".
 */
package dk.zenberia.oxalis.as4.rest;

import network.oxalis.ng.api.settings.DefaultValue;
import network.oxalis.ng.api.settings.Path;
import network.oxalis.ng.api.settings.Title;

@Title("Rest")
public enum RestConf {

    @Path("rest.inbox.enabled")
    @DefaultValue("true")
    REST_INBOX_ENABLED,

    @Path("rest.outbox.enabled")
    @DefaultValue("true")
    REST_OUTBOX_ENABLED,

    @Path("rest.diagnostics.enabled")
    @DefaultValue("true")
    REST_DIAGNOSTICS_ENABLED;

}
