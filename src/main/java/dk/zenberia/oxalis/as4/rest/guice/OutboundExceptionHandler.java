/*
 * JAX-RS exception mapper that turns an OutboundException thrown while handling a request into an
 * HTTP 400 response whose body is the ErrorResponse built from that exception.
 */
package dk.zenberia.oxalis.as4.rest.guice;

import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.handlers.dto.ErrorResponse;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

@Provider
public class OutboundExceptionHandler implements ExceptionMapper<OutboundException> {

    @Override
    public Response toResponse(OutboundException e) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(ErrorResponse.fromOutboundException(e))
                .build();
    }
}
