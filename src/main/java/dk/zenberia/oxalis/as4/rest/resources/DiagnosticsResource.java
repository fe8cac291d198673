/*
 * Exposes one GET endpoint that asks the injected diagnostics handler for a report and returns it
 * as JSON with status 200. The resource keeps no state beyond the handler, and its Swagger
 * annotations are picked up because it sits in the package the OpenAPI servlet scans.
 */
package dk.zenberia.oxalis.as4.rest.resources;

import com.google.inject.Inject;

import dk.zenberia.oxalis.as4.handlers.DiagnosticsHandler;
import dk.zenberia.oxalis.as4.handlers.dto.DiagnosticsResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

@Path("diagnostics")
public class DiagnosticsResource {
    /**
     * Supplied by Guice through the constructor and reused for every request.
     */
    private final DiagnosticsHandler diagnosticsHandler;

    @Inject
    public DiagnosticsResource(DiagnosticsHandler diagnosticsHandler) {
        this.diagnosticsHandler = diagnosticsHandler;
    }

    /**
     * Calls the handler once per request and wraps its result in a 200 response; an IOException
     * raised while building the report propagates out of the method instead of becoming a response
     * here.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            summary = "Returns diagnostics data",
            description = "This diagnostics endpoint indicates if the access point has access to central components.",
            tags = {"Diagnostics"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A json document containing the diagnostics data",
                            content = @Content(
                                    schema = @Schema(implementation = DiagnosticsResponse.class)
                            )
                    )
            }
    )
    public Response getDiagnostics() throws IOException {
        DiagnosticsResponse diagnosticsResponse = diagnosticsHandler.handle();
        return Response
                .ok(diagnosticsResponse, MediaType.APPLICATION_JSON_TYPE)
                .build();
    }
}
