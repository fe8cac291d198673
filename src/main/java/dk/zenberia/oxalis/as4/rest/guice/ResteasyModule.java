/*
 * Guice servlet wiring for the REST API and OpenAPI pages. It registers the REST settings, binds
 * resources and exception mappers as singletons, serves "/api*" through a RESTEasy servlet and
 * serves "/openapi*" through OpenAPI servlets. Filters on "/api*" run in the order they are
 * registered, so SecurityFilter, added in configureResteasy, runs before RestFilter, which is
 * added afterwards.
 */
package dk.zenberia.oxalis.as4.rest.guice;

import com.google.inject.Scopes;
import com.google.inject.servlet.ServletModule;

import dev.resteasy.guice.ext.JaxrsModule;

import dk.zenberia.oxalis.as4.rest.ForwardedHeaderFilter;
import dk.zenberia.oxalis.as4.rest.RestConf;
import dk.zenberia.oxalis.as4.rest.RestFilter;
import dk.zenberia.oxalis.as4.rest.openapi.CustomOpenApiServlet;
import dk.zenberia.oxalis.as4.rest.openapi.SwaggerUIServlet;
import dk.zenberia.oxalis.as4.rest.resources.DiagnosticsResource;
import dk.zenberia.oxalis.as4.rest.resources.InboxResource;
import dk.zenberia.oxalis.as4.rest.resources.OutboxResource;
import dk.zenberia.oxalis.as4.rest.security.SecurityFilter;

import java.util.Collections;
import java.util.Map;

import network.oxalis.ng.commons.settings.SettingsBuilder;

public class ResteasyModule extends ServletModule {

    @Override
    protected void configureServlets() {
        // Registers RestConf with the settings system, which RestFilter's injected
        // Settings<RestConf> depends on.
        SettingsBuilder.with(binder(), RestConf.class);
        configureJaxRsResources();
        configureResteasy();
        configureOpenApi();

        // Only OpenAPI paths get the forwarded-header wrapper, so the generated documents see the
        // proxy-facing scheme, host and prefix, while "/api*" requests see the container's values.
        filter("/openapi*").through(ForwardedHeaderFilter.class);
        filter("/api*").through(RestFilter.class);
    }

    private void configureJaxRsResources() {
        bind(OutboxResource.class).in(Scopes.SINGLETON);
        bind(InboxResource.class).in(Scopes.SINGLETON);
        bind(DiagnosticsResource.class).in(Scopes.SINGLETON);

        // The mappers are bound so that the module processor in ResteasyServlet can find them in
        // the injector and register them as providers.
        bind(OutboundExceptionHandler.class).in(Scopes.SINGLETON);
        bind(OutboundValidationExceptionHandler.class).in(Scopes.SINGLETON);
        bind(OxalisExceptionHandler.class).in(Scopes.SINGLETON);

    }

    private void configureResteasy() {
        install(new JaxrsModule());
        filter("/api*").through(SecurityFilter.class);
        bind(ResteasyServlet.class).in(Scopes.SINGLETON);
        // The mapping prefix makes RESTEasy strip "/api" before matching resource paths, so a
        // resource at "/outbox" answers "/api/outbox".
        final Map<String, String> servletInitParams = Collections.singletonMap("resteasy.servlet.mapping.prefix", "/api");
        serve("/api*").with(ResteasyServlet.class, servletInitParams);
    }

    private void configureOpenApi() {
        bind(SwaggerUIServlet.class).in(Scopes.SINGLETON);
        // Registered before "/openapi*" because the first matching servlet pattern handles a
        // request, and "/openapi*" would also match "/openapi-ui".
        serve("/openapi-ui*").with(SwaggerUIServlet.class);

        bind(CustomOpenApiServlet.class).in(Scopes.SINGLETON);
        serve("/openapi*").with(CustomOpenApiServlet.class);
    }
}
