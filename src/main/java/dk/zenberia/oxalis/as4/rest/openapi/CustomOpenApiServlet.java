/*
 * Builds the OpenAPI description of the REST API once, when the servlet is initialised, and leaves
 * serving it to the Swagger OpenApiServlet base class. init assembles the document metadata, a
 * global HTTP basic security requirement and a server URL taken from configuration or from the
 * servlet context. It then registers a context that scans the resource package for annotated
 * endpoints. The servlet config is kept in a field because init does not call the superclass init,
 * and getServletConfig returns that field so the base class can still reach it.
 */
package dk.zenberia.oxalis.as4.rest.openapi;

import com.google.inject.Inject;

import dk.zenberia.oxalis.as4.rest.resources.OutboxResource;
import dk.zenberia.oxalis.as4.util.BaseConfig;
import dk.zenberia.oxalis.as4.validation.version.NemhandelEDeliveryVersion;

import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContextBuilder;
import io.swagger.v3.jaxrs2.integration.OpenApiServlet;
import io.swagger.v3.jaxrs2.integration.ServletConfigContextUtils;
import io.swagger.v3.oas.integration.OpenApiConfigurationException;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import network.oxalis.ng.api.settings.Settings;

public class CustomOpenApiServlet extends OpenApiServlet {
    /**
     * Set in init and returned by getServletConfig; it stays null until the container has called
     * init.
     */
    private ServletConfig config;
    /**
     * Injected configuration, read in init only for an explicit context path.
     */
    private final Settings<BaseConfig> baseConfigSettings;

    @Inject
    public CustomOpenApiServlet(Settings<BaseConfig> baseConfigSettings) {
        this.baseConfigSettings = baseConfigSettings;
    }

    /**
     * All setup happens here, so the container must call init before any request arrives; a bad
     * OpenAPI configuration makes initialisation fail with an unchecked exception.
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        this.config = config;

        OpenAPI oas = new OpenAPI();

        Info info = new Info()
                .title("NemHandel eDelivery Reference Access Point API")
                .version(NemhandelEDeliveryVersion.getVersion())
                .description(
                        "This is API allows a client to interact with the access point to both send and receive documents through the NemHandel eDelivery network. " +
                        "It uses simple HTTP basic authentication for security.\n\n" +
                        "More documentation can be found in `/docs/nemhandel-edelivery.md` in the git repository."
                )
                .license(new License().name("EUPL1.1").url("https://www.tldrlegal.com/license/european-union-public-licence"));

        oas.info(info);

        // The scheme is registered under its own name, and that same name is used in the global
        // requirement below, so the two must stay equal for the reference to resolve.
        SecurityScheme basicAuth = new SecurityScheme()
                .name("basicAuth")
                .type(SecurityScheme.Type.HTTP)
                .scheme("basic");

        oas.components(new Components().addSecuritySchemes(basicAuth.getName(), basicAuth));

        // A requirement on the root document applies to every operation unless an operation
        // declares its own.
        oas.addSecurityItem(new SecurityRequirement().addList(basicAuth.getName()));

        // This initial value is replaced in both branches below.
        String contextPath = "";
        // Any non-null configured value wins, even an empty one, and only null falls back to the
        // container's path; for example a configured "/ap" gives server URL "/ap" wherever the
        // servlet is deployed.
        if (baseConfigSettings.getString(BaseConfig.CONTEXT_PATH) != null) {
            contextPath = baseConfigSettings.getString(BaseConfig.CONTEXT_PATH);
        } else {
            contextPath = config.getServletContext().getContextPath();
        }

        oas.addServersItem(new Server()
                .url(contextPath)
        );

        // Only the package of OutboxResource is scanned, so annotated resources in that package,
        // such as the inbox and diagnostics resources, end up in the document.
        SwaggerConfiguration oasConfig = new SwaggerConfiguration()
                .openAPI(oas)
                .prettyPrint(true)
                .resourcePackages(Stream.of(OutboxResource.class.getPackage().getName()).collect(Collectors.toSet()));

        // The context id comes from the servlet config so the base servlet can find this same
        // context when it serves requests.
        String ctxId = ServletConfigContextUtils.getContextIdFromServletConfig(config);

        try {
            // buildContext(true) also initialises the context, so the package scan runs now and
            // not on the first request.
            new JaxrsOpenApiContextBuilder()
                    .servletConfig(config)
                    .application(new OxalisApplication())
                    .openApiConfiguration(oasConfig)
                    .ctxId(ctxId)
                    .buildContext(true);
        } catch (OpenApiConfigurationException e) {
            // The checked configuration exception is rethrown unchecked, keeping its message and
            // cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Needed because the superclass never received the config; without this override the inherited
     * getter would return null.
     */
    @Override
    public ServletConfig getServletConfig() {
        return config;
    }

    /**
     * Empty application class whose only content is the /api application path; an instance of it
     * is passed to the context builder in init.
     */
    @ApplicationPath("/api")
    protected static class OxalisApplication extends Application {
    }
}
