package dk.zenberia.oxalis.as4.util;

import network.oxalis.ng.api.settings.DefaultValue;
import network.oxalis.ng.api.settings.Path;
import network.oxalis.ng.api.settings.Title;

/**
 * Enum containing configuration variables specific to this project.
 */
@Title("Diagnostics")
public enum DiagnosticsConf {

	/**
	 * Diagnostics URL
	 */
	@Path("diagnostics.network.test.url")
	@DefaultValue("https://nemhandel.dk")
	DIAGNOSTICS_NETWORK_CONNECTION_TEST_URL,

	/**
	 * GLN used when testing against SMP
	 */
	@Path("diagnostics.smp.test.gln")
	@DefaultValue("5798009811578")
	DIAGNOSTICS_SMP_TEST_GLN;

}
