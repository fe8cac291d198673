/*
 * REST resource under /outbox that lets an authenticated account send a Standard Business Document
 * and read back what it has sent: a paged list, the stored body, the status, the message with its
 * responses, and the document log. Each endpoint reads the Account from SecurityContextHolder and
 * hands it, along with any UUID or page, to one of three injected handlers. It then clears the
 * NemhandelLog MDC and wraps the handler's result in a Response. SendSbdHandler handles sending,
 * GetMessageLogHandler the document log, and GetOutboxMessagesHandler every other read. No
 * exception is caught here; all of them go on to the JAX-RS exception mappers.
 */
package dk.zenberia.oxalis.as4.rest.resources;

import com.google.inject.Inject;

import dk.zenberia.oxalis.as4.handlers.GetMessageLogHandler;
import dk.zenberia.oxalis.as4.handlers.GetOutboxMessagesHandler;
import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.handlers.SendSbdHandler;
import dk.zenberia.oxalis.as4.handlers.dto.ErrorResponse;
import dk.zenberia.oxalis.as4.handlers.dto.ListMessageResponse;
import dk.zenberia.oxalis.as4.handlers.dto.MessageAndResponses;
import dk.zenberia.oxalis.as4.handlers.dto.MessageLogResponse;
import dk.zenberia.oxalis.as4.handlers.dto.MessageModel;
import dk.zenberia.oxalis.as4.handlers.dto.MessageModelResponse;
import dk.zenberia.oxalis.as4.handlers.dto.MessageResponse;
import dk.zenberia.oxalis.as4.handlers.dto.ValidationResult;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.rest.security.SecurityContextHolder;
import dk.zenberia.oxalis.as4.util.SBDMessageContext;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import static jakarta.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM;
import static jakarta.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * Outbox endpoints: send a document and read the documents sent by the calling account. Every
 * call takes the account from the security context and passes it to the handler.
 */
@Path("outbox")
public class OutboxResource {

    private final static Logger logger = LoggerFactory.getLogger(OutboxResource.class);

    /**
     * Performs the actual send; only the send endpoint uses it.
     */
    private final SendSbdHandler sendSbdHandler;
    /**
     * Serves every outbox read except the document log: the list, the body, the status, and the
     * message with its responses. Each call gets the caller's account along with the UUID or page.
     */
    private final GetOutboxMessagesHandler handler;
    private final GetMessageLogHandler getMessageLogHandler;

    @Inject
    public OutboxResource(SendSbdHandler sendSbdHandler, GetOutboxMessagesHandler handler, GetMessageLogHandler getMessageLogHandler) {
        this.sendSbdHandler = sendSbdHandler;
        this.handler = handler;
        this.getMessageLogHandler = getMessageLogHandler;
    }

    /**
     * Sends an SBD. Validation errors answer 400 with the ValidationResult, other send errors 400
     * with an ErrorResponse (through the exception mappers).
     */
    @POST
    @Consumes(APPLICATION_XML)
    @Produces(APPLICATION_XML)
    @Operation(
            summary = "Sends a document",
            description = "Validates, signs and sends the Standard Business Document to the receiver named in its header.",
            tags = {"Outbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The document was sent",
                            content = @Content(
                                    schema = @Schema(implementation = MessageResponse.class)
                            )
                    ),

                    @ApiResponse(
                            responseCode = "400",
                            description = "The document failed validation (ValidationResult) or could not be sent (ErrorResponse)",
                            content = {
                                    @Content(schema = @Schema(implementation = ValidationResult.class)),
                                    @Content(schema = @Schema(implementation = ErrorResponse.class))
                            }
                    ),

                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized"
                    )
            }
    )
    public Response send(
            @RequestBody(
                    description = "The Standard Business Document to send",
                    required = true
            )
            String sbd) throws OutboundException, SAXException, IOException {
        // The caller's identity is read from SecurityContextHolder rather than from the request,
        // and this account is what scopes the send.
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        logger.debug("Sending document for user: {}", account.getUsername());
        // The literal "api" and a new SBDMessageContext are passed on every API send, so no
        // message context carries over from one call to the next.
        MessageResponse response = sendSbdHandler.handle(account, sbd, "api", new SBDMessageContext());

        // Clears the logging MDC after the handler has returned, so values left in it do not stay
        // on the worker thread for its next request. This line is reached only when handle returns
        // normally.
        NemhandelLog.WithMDC.cleanMDC();
        return Response.ok(response, MediaType.APPLICATION_XML_TYPE).build();
    }

    /**
     * Paged list of sent messages. A missing "page" query parameter binds to 0, which the handler
     * treats as the first page.
     */
    @GET
    @Produces(APPLICATION_XML)
    @Operation(
            summary = "Fetches a list of outbox messages",
            description = "This is a paged API over outbox messages (i.e. messages sent through this AP).",
            tags = {"Outbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The list of outbox messages",
                            content = @Content(
                                    schema = @Schema(implementation = ListMessageResponse.class)
                            )
                    ),

                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized"
                    )
            }
    )
    public Response getList(
            @Parameter(description = "Indicates which page to fetch")
            @QueryParam("page")
            int page) {
        // Because page is a primitive int, a non-numeric value such as page=abc fails parameter
        // conversion in the JAX-RS runtime, which answers 404 before this method runs.
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        logger.debug("Listing outbox documents for user: {}", account.getUsername());
        // Unlike the other endpoints, the MDC is cleared before the handler runs, because the
        // handler call sits inside the Response builder below.
        NemhandelLog.WithMDC.cleanMDC();

        // No media type is given on the builder, so @Produces(APPLICATION_XML) decides how the
        // ListMessageResponse is written.
        return Response.status(Response.Status.OK)
                .entity(handler.handle(account, page))
                .build();
    }

    /**
     * Returns the stored message body, as sent, as an octet stream.
     */
    @GET
    @Path("/{messageUUID}")
    @Produces(APPLICATION_OCTET_STREAM)
    @Operation(
            summary = "Fetches a specific message from the outbox",
            description = "Returns the actual message as binary",
            tags = {"Outbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The actual message as a binary octet stream"
                    ),

                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized"
                    ),

                    @ApiResponse(
                            responseCode = "404",
                            description = "Message with the specified UUID does not exist (for security purposes this is also the result if specifying " +
                                    "a message uuid tied to another account)"
                    ),
            }
    )
    public Response getSpecific(
            @Parameter(description = "UUID of the message to fetch")
            @PathParam("messageUUID")
            String uuid) {

        // The UUID is logged before any lookup, so it appears in the debug log even for requests
        // that end in an error.
        logger.debug("Trying to get specific outbox doc with uuid {}", uuid);
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        NemhandelLog.WithMDC.cleanMDC();
        // The result is written as the body under APPLICATION_OCTET_STREAM without any check here.
        // Since this method otherwise always answers 200, the documented 404 for an unknown or
        // foreign UUID has to come from the handler throwing.
        return Response.status(Response.Status.OK)
                .entity(handler.getMessageContent(uuid, account))
                .build();
    }

    /**
     * Wraps the handler's MessageModel in MessageModelResponse, since MessageModel is not an XML
     * root element and cannot be written as the body on its own.
     */
    @GET
    @Path("/{messageUUID}/status")
    @Produces(APPLICATION_XML)
    @Operation(
            summary = "Fetches the status of the outbox message",
            description = "Returns the status of the specified message",
            tags = {"Outbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The status of the outbox message",
                            content = @Content(
                                    schema = @Schema(implementation = MessageModelResponse.class)
                            )
                    ),

                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized"
                    ),

                    @ApiResponse(
                            responseCode = "404",
                            description = "Message with the specified UUID does not exist (for security purposes this is also the result if specifying " +
                                    "a message uuid tied to another account)"
                    ),
            }
    )
    public Response getMessageStatus(
            @PathParam("messageUUID") String uuid) {

        logger.debug("Getting status for outbox doc with uuid {}", uuid);
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        // As with the body endpoint, nothing is checked here: an unknown or foreign UUID has to be
        // reported by the handler throwing, or the 200 below is returned.
        MessageModel response = handler.getDocumentStatus(uuid, account);

        NemhandelLog.WithMDC.cleanMDC();
        return Response.ok(new MessageModelResponse(response), MediaType.APPLICATION_XML_TYPE)
                .build();
    }

    /**
     * The sent message together with every message that links back to it, such as message level
     * responses.
     */
    @GET
    @Path("/{messageUUID}/responses")
    @Produces(APPLICATION_XML)
    @Operation(
            summary = "Fetches the outbox message and its responses",
            description = "Returns the specified message and all responses received for it",
            tags = {"Outbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The outbox message and its responses",
                            content = @Content(
                                    schema = @Schema(implementation = MessageAndResponses.class)
                            )
                    ),

                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized"
                    ),

                    @ApiResponse(
                            responseCode = "404",
                            description = "Message with the specified UUID does not exist (for security purposes this is also the result if specifying " +
                                    "a message uuid tied to another account)"
                    ),
            }
    )
    public Response getMessageAndResponses(
            @PathParam("messageUUID") String uuid) {

        logger.debug("Getting responses for outbox doc with uuid {}", uuid);
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        // Here the account comes first, while getMessageContent and getDocumentStatus take the
        // UUID first; because the two parameter types differ, swapped arguments do not compile.
        MessageAndResponses response = handler.getMessageAndAllResponses(account, uuid);

        NemhandelLog.WithMDC.cleanMDC();
        return Response.ok(response, MediaType.APPLICATION_XML_TYPE).build();
    }

    /**
     * The document log for an outbound message. OutboundException from the handler is declared and
     * passed on to the runtime.
     */
    @GET
    @Path("/{messageUUID}/document-log")
    @Produces(APPLICATION_XML)
    @Operation(
            summary = "Fetches the document log related to the outbox message",
            description = "Returns errors, warnings and general info, if any, related to the specified message",
            tags = {"Outbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The document log related to the outbox message",
                            content = @Content(
                                    schema = @Schema(implementation = MessageLogResponse.class)
                            )
                    ),

                    @ApiResponse(
                            responseCode = "400",
                            description = "No document log exists for the specified UUID (also the result if specifying a message uuid tied to another account)",
                            content = @Content(
                                    schema = @Schema(implementation = ErrorResponse.class)
                            )
                    ),

                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized"
                    )
            }
    )
    public Response getMessageLog(
            @PathParam("messageUUID") String uuid) throws OutboundException {

        logger.debug("Getting validation log for outbox doc with uuid {}", uuid);
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        // The direction chooses which messages the shared GetMessageLogHandler searches; OUT keeps
        // this endpoint to documents sent through this access point.
        MessageLogResponse dataResponse = getMessageLogHandler.handle(account, uuid, MessageDirection.OUT);

        NemhandelLog.WithMDC.cleanMDC();
        return Response.ok(dataResponse, MediaType.APPLICATION_XML_TYPE).build();
    }
}
