/*
 * Declares the optional context.path setting and static helpers that normalise the trailing slash
 * of a base path.
 */
package dk.zenberia.oxalis.as4.util;

import network.oxalis.ng.api.settings.Nullable;
import network.oxalis.ng.api.settings.Path;
import network.oxalis.ng.api.settings.Title;

@Title("base")
public enum BaseConfig {
	/**
	 * Base context path of web app, e.g `context.path=/edelivery`
	 */
	@Path("context.path")
	@Nullable
	CONTEXT_PATH;

	public static String getBaseNoEndingSlash(String base) {
		return getBaseUrl(base, false);
	}

	public static String getBaseWithEndingSlash(String base) {
		return getBaseUrl(base, true);
	}

	/**
	 * At most one slash is added or removed: "/edelivery//" becomes "/edelivery/", and
	 * "/edelivery" becomes "/edelivery/" when a slash is expected. A null base throws
	 * NullPointerException.
	 */
	private static String getBaseUrl(String base, boolean expectSlash) {
		if (!expectSlash && base.endsWith("/"))
			return base.substring(0, base.length() - 1);
		else if (expectSlash && !base.endsWith("/"))
			return base + "/";
		return base;
	}
}
