/*
 * Serves the Swagger UI from this application under /openapi-ui. A request for the UI root or
 * index.html gets a generated HTML page. Its asset links and OpenAPI document URL are built from
 * the configured context path, or from the request's context path when none is configured. Any
 * other request names a single file, which is streamed from the swagger-ui webjar on the classpath
 * with a MIME type from the servlet context. Nested or unknown file names answer 404.
 */
package dk.zenberia.oxalis.as4.rest.openapi;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import dk.zenberia.oxalis.as4.util.BaseConfig;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import network.oxalis.ng.api.settings.Settings;

/**
 * Serves Swagger UI under /openapi-ui: an index page that loads the OpenAPI document from
 * /openapi.json (CustomOpenApiServlet), and the UI assets from the swagger-ui webjar.
 */
@Singleton
public class SwaggerUIServlet extends HttpServlet {

    private static final String UI_PATH = "/openapi-ui";
    /**
     * The version is part of this classpath folder, so it must match the swagger-ui webjar on the
     * classpath, or every asset lookup finds nothing and answers 404.
     */
    private static final String WEBJAR_PATH = "META-INF/resources/webjars/swagger-ui/5.35.1/";

    /**
     * Template for String.format: %1$s is the asset folder URL, which ends in a slash, and %2$s is
     * the OpenAPI document URL; any literal percent sign added to the page must be written as %%
     * or formatting fails.
     */
    private static final String INDEX_PAGE = "<!DOCTYPE html>\n"
            + "<html lang=\"en\">\n"
            + "<head>\n"
            + "    <meta charset=\"UTF-8\">\n"
            + "    <title>NemHandel eDelivery API</title>\n"
            + "    <link rel=\"stylesheet\" type=\"text/css\" href=\"%1$sswagger-ui.css\">\n"
            + "    <link rel=\"stylesheet\" type=\"text/css\" href=\"%1$sindex.css\">\n"
            + "    <link rel=\"icon\" type=\"image/png\" href=\"%1$sfavicon-32x32.png\" sizes=\"32x32\">\n"
            + "</head>\n"
            + "<body>\n"
            + "<div id=\"swagger-ui\"></div>\n"
            + "<script src=\"%1$sswagger-ui-bundle.js\"></script>\n"
            + "<script src=\"%1$sswagger-ui-standalone-preset.js\"></script>\n"
            + "<script>\n"
            + "    window.onload = function () {\n"
            + "        window.ui = SwaggerUIBundle({\n"
            + "            url: \"%2$s\",\n"
            + "            dom_id: \"#swagger-ui\",\n"
            + "            presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],\n"
            + "            layout: \"StandaloneLayout\"\n"
            + "        });\n"
            + "    };\n"
            + "</script>\n"
            + "</body>\n"
            + "</html>\n";

    private final Settings<BaseConfig> baseConfigSettings;

    @Inject
    public SwaggerUIServlet(Settings<BaseConfig> baseConfigSettings) {
        this.baseConfigSettings = baseConfigSettings;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String uri = request.getRequestURI();
        // Keeps what follows the first "/openapi-ui" in the URI, so any deployment prefix is
        // skipped: "/ap/openapi-ui/swagger-ui.css" gives "/swagger-ui.css", and "/ap/openapi-ui"
        // gives "".
        String resource = uri.substring(uri.indexOf(UI_PATH) + UI_PATH.length());

        if (resource.isEmpty() || resource.equals("/") || resource.equals("/index.html")) {
            // Same base as CustomOpenApiServlet: the configured context path, else the request's.
            String base = baseConfigSettings.getString(BaseConfig.CONTEXT_PATH) != null
                    ? baseConfigSettings.getString(BaseConfig.CONTEXT_PATH)
                    : request.getContextPath();
            base = BaseConfig.getBaseWithEndingSlash(base);

            response.setContentType("text/html");
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            // With base "/ap/", the page loads its assets from "/ap/openapi-ui/" and the spec from
            // "/ap/openapi.json".
            response.getWriter().write(String.format(INDEX_PAGE, base + "openapi-ui/", base + "openapi.json"));
            return;
        }

        // The webjar folder is flat, so only plain file names are served.
        String name = resource.substring(1);
        // A remaining slash or a ".." would reach outside the flat webjar folder, so such names
        // are refused before the classpath is searched.
        if (name.contains("/") || name.contains("..")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // The file is looked up on every request with no caching; try-with-resources closes the
        // stream on every path, including the 404 return.
        try (InputStream in = SwaggerUIServlet.class.getClassLoader().getResourceAsStream(WEBJAR_PATH + name)) {
            if (in == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // The type comes from the container's extension mapping, e.g. text/css for a .css name
            // where the container maps it; unmapped names are sent as application/octet-stream.
            String contentType = getServletContext().getMimeType(name);
            response.setContentType(contentType != null ? contentType : "application/octet-stream");
            in.transferTo(response.getOutputStream());
        }
    }
}
