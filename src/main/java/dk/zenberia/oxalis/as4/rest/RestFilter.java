/*
 * Answers 404 for requests to a REST area whose setting is turned off, and passes all other
 * requests down the chain. Each request's full URL is checked for the inbox, outbox and
 * diagnostics path fragments, and the matching settings are read again on every request.
 */
package dk.zenberia.oxalis.as4.rest;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import network.oxalis.ng.api.settings.Settings;

import static dk.zenberia.oxalis.as4.rest.RestConf.REST_DIAGNOSTICS_ENABLED;
import static dk.zenberia.oxalis.as4.rest.RestConf.REST_INBOX_ENABLED;
import static dk.zenberia.oxalis.as4.rest.RestConf.REST_OUTBOX_ENABLED;
import static jakarta.servlet.http.HttpServletResponse.SC_NOT_FOUND;

@Singleton
public class RestFilter implements Filter {

    Settings<RestConf> restConfSettings;

    @Inject
    public RestFilter(Settings<RestConf> restConfSettings) {
        this.restConfSettings = restConfSettings;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // This is a substring test on the whole URL, including scheme and host, so any URL
        // containing "/api/outbox", such as "/api/outboxes", counts as an outbox request.
        boolean isOutboxRequest = httpRequest.getRequestURL().toString().contains("/api/outbox");
        // Only the exact string "false" disables the endpoint; "FALSE", "no" or any other value
        // leaves it enabled.
        boolean outboxIsDisabled = restConfSettings.getString(REST_OUTBOX_ENABLED).contentEquals("false");

        boolean isInboxRequest = httpRequest.getRequestURL().toString().contains("/api/inbox");
        boolean inboxIsDisabled = restConfSettings.getString(REST_INBOX_ENABLED).contentEquals("false");

        boolean isDiagnosticsRequest = httpRequest.getRequestURL().toString().contains("/api/diagnostics");
        boolean diagnosticsIsDisabled = restConfSettings.getString(REST_DIAGNOSTICS_ENABLED).contentEquals("false");

        if (
                (isOutboxRequest && outboxIsDisabled)
                        || (isInboxRequest && inboxIsDisabled) || (isDiagnosticsRequest && diagnosticsIsDisabled)
        ) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // The chain is not continued here, so no later filter or servlet runs for a disabled
            // endpoint.
            httpResponse.sendError(SC_NOT_FOUND);
        }
        else {
            chain.doFilter(request, response);
        }
    }
}
