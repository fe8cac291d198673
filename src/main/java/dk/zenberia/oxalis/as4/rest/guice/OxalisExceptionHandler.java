package dk.zenberia.oxalis.as4.rest.guice;

import dk.zenberia.oxalis.as4.handlers.dto.ErrorMessage;
import dk.zenberia.oxalis.as4.handlers.dto.ErrorResponse;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Catch-all mapper for exceptions no more specific mapper handles. JAX-RS exceptions keep their own
 * answer (e.g. 404, 400); anything else is logged and answers 500 with an ErrorResponse.
 */
@Provider
public class OxalisExceptionHandler implements ExceptionMapper<Exception> {

    private static final Logger logger = LoggerFactory.getLogger(OxalisExceptionHandler.class);

    @Override
    public Response toResponse(Exception e) {
        if (e instanceof WebApplicationException) {
            // The exception's own status and entity are returned unchanged and not logged.
            return ((WebApplicationException) e).getResponse();
        }

        // The stack trace goes only to the log. The client sees only the exception message.
        logger.error("Unhandled exception while processing request", e);
        ErrorResponse errorResponse = new ErrorResponse();
        // Unexpected errors have no error code. The message is null if the exception carries none.
        errorResponse.addError(new ErrorMessage(null, e.getMessage()));
        // The response is always XML, whatever the request's Accept header says.
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(errorResponse)
                .type(MediaType.APPLICATION_XML_TYPE)
                .build();
    }
}
