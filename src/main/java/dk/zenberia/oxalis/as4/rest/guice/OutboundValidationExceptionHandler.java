/*
 * Maps an OutboundValidationException to HTTP 400 and sends the exception's validation result as
 * the response body, so the caller sees what failed.
 */
package dk.zenberia.oxalis.as4.rest.guice;

import dk.zenberia.oxalis.as4.handlers.OutboundValidationException;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class OutboundValidationExceptionHandler implements ExceptionMapper<OutboundValidationException>{
    @Override
    public Response toResponse(OutboundValidationException e) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(e.getValidationResult())
                .build();
    }
}
