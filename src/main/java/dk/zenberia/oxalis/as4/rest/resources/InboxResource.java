/*
 * Serves the inbox of received messages over REST: listing them, fetching a raw document, reading
 * its status and document log, and updating its status. Each endpoint takes the caller's account
 * from the request security context and passes it, along with the path or query values, to one of
 * two injected handlers, which supply the response body. Every endpoint calls
 * NemhandelLog.WithMDC.cleanMDC before returning; in getList that happens before the handler call,
 * in the others after it. Each method builds only a 200 response, so any other status must arise
 * outside that normal return, for example from an exception during the call.
 */
package dk.zenberia.oxalis.as4.rest.resources;

import com.google.inject.Inject;

import dk.zenberia.oxalis.as4.handlers.GetInboxMessagesHandler;
import dk.zenberia.oxalis.as4.handlers.GetMessageLogHandler;
import dk.zenberia.oxalis.as4.handlers.OutboundException;
import dk.zenberia.oxalis.as4.handlers.dto.ListMessageResponse;
import dk.zenberia.oxalis.as4.handlers.dto.MessageLogResponse;
import dk.zenberia.oxalis.as4.handlers.dto.MessageModel;
import dk.zenberia.oxalis.as4.handlers.dto.MessageModelResponse;
import dk.zenberia.oxalis.as4.handlers.dto.UpdateStatusRequest;
import dk.zenberia.oxalis.as4.persistence.model.Account;
import dk.zenberia.oxalis.as4.persistence.model.MessageDirection;
import dk.zenberia.oxalis.as4.persistence.model.MessageStatus;
import dk.zenberia.oxalis.as4.persistence.model.NemhandelLog;
import dk.zenberia.oxalis.as4.rest.security.SecurityContextHolder;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static jakarta.ws.rs.core.MediaType.APPLICATION_OCTET_STREAM;
import static jakarta.ws.rs.core.MediaType.APPLICATION_XML;

@Path("inbox")
public class InboxResource {

    /**
     * One static logger is shared by all instances and requests.
     */
    private final static Logger logger = LoggerFactory.getLogger(InboxResource.class);

    /**
     * Handles listing, fetching, status lookup and status update for inbox messages.
     */
    private final GetInboxMessagesHandler handler;
    /**
     * Separate handler for document logs; it takes the message direction as an argument.
     */
    private final GetMessageLogHandler getMessageLogHandler;

    @Inject
    public InboxResource(GetInboxMessagesHandler handler, GetMessageLogHandler getMessageLogHandler) {
        this.handler = handler;
        this.getMessageLogHandler = getMessageLogHandler;
    }

    /**
     * Returns one page of the caller's inbox, optionally filtered by status, using whatever the
     * handler builds as the XML entity.
     */
    @GET
    @Produces(APPLICATION_XML)
    @Operation(
            summary = "Fetches a list of inbox messages",
            description = "This is a paged API over inbox messages (i.e. messages received by this AP).",
            tags = {"Inbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The list of inbox messages",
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
            @Parameter(description = "Optional parameter to filter by status")
            @QueryParam("status")
            String status,

            @Parameter(description = "Indicates which page to fetch")
            @QueryParam("page")
            int page) {
        // The account comes from the request's security context, not from any parameter.
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        // Null means no status filter; it stays null when the query parameter is absent or empty,
        // so "?status=" lists the same messages as leaving it out.
        MessageStatus st = null;
        if (status != null && !status.isEmpty()) {
            // How an unknown status name is handled is decided by MessageStatus.getByName.
            st = MessageStatus.getByName(status);
        }

        logger.debug("Spilling out all documents for user: {}", account.getUsername());
        // Here the MDC is cleared before the handler runs, unlike in the other endpoints.
        NemhandelLog.WithMDC.cleanMDC();

        // A missing page parameter arrives as 0, because JAX-RS gives an absent primitive int its
        // default value; so "?status=X" alone asks for page 0, and a non-numeric page is rejected
        // by the runtime before this method runs.
        return Response.status(Response.Status.OK)
                .entity(handler.getFullListOfDocuments(account, st, page))
                .build();
    }

    /**
     * Returns the raw document the handler finds for this uuid and account, unchanged, as an octet
     * stream with status 200.
     */
    @GET
    @Path("/{uuid}")
    @Produces(APPLICATION_OCTET_STREAM)
    @Operation(
            summary = "Fetches a specific message from the inbox",
            description = "Returns the actual message as binary",
            tags = {"Inbox"},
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
            @PathParam("uuid")
            String uuid) {

        // The uuid is logged exactly as received, before any lookup.
        logger.debug("Trying to get specific doc with uuid {}", uuid);
        // The account goes with the uuid to the handler, so the lookup is tied to the caller.
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        NemhandelLog.WithMDC.cleanMDC();
        return Response.status(Response.Status.OK)
                .entity(handler.getSpecificDocument(uuid, account))
                .build();
    }

    /**
     * Looks up a message's status and wraps the handler's MessageModel in MessageModelResponse for
     * the XML body.
     */
    @GET
    @Path("/{messageUUID}/status")
    @Produces(APPLICATION_XML)
    @Operation(
            summary = "Fetches the status of the inbox message",
            description = "Returns the status of the specified message",
            tags = {"Inbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The status of the inbox message",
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

        logger.debug("Getting status for doc with uuid {}", uuid);
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        // The account is passed along so the handler can match the uuid against the caller.
        MessageModel response = handler.getDocumentStatus(uuid, account);

        NemhandelLog.WithMDC.cleanMDC();
        // The XML media type is set explicitly here, matching @Produces.
        return Response.ok(new MessageModelResponse(response), MediaType.APPLICATION_XML_TYPE)
                .build();
    }

    /**
     * Reads the errors, warnings and info recorded for one received message through the log
     * handler; an OutboundException from that handler is not caught here and is left to the JAX-RS
     * runtime.
     */
    @GET
    @Path("/{messageUUID}/document-log")
    @Produces(APPLICATION_XML)
    @Operation(
            summary = "Fetches the document log related to the inbox message",
            description = "Returns errors, warnings and general info, if any, related to the specified message",
            tags = {"Inbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "The document log related to the inbox message",
                            content = @Content(
                                    schema = @Schema(implementation = MessageLogResponse.class)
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
    public Response getMessageLog(
            @PathParam("messageUUID") String uuid) throws OutboundException {

        logger.debug("Getting validation log for doc with uuid {}", uuid);
        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        // MessageDirection.IN selects the received side, since this handler takes the direction as
        // an argument.
        MessageLogResponse dataResponse = getMessageLogHandler.handle(account, uuid, MessageDirection.IN);

        NemhandelLog.WithMDC.cleanMDC();
        // The handler's response object is returned as the XML entity without further mapping.
        return Response.ok(dataResponse, MediaType.APPLICATION_XML_TYPE).build();
    }

    /**
     * Passes the uuid, the XML request body and the account to the handler and answers with an
     * empty 200 once the handler returns; which statuses are accepted is decided inside the
     * handler.
     */
    @POST
    @Path("/{uuid}")
    @Consumes(APPLICATION_XML)
    @Operation(
            summary = "Updates the status of the specified message",
            description = "Allows a consumer to mark messages as received af having fetched the message",
            tags = {"Inbox"},
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "No content"
                    ),

                    @ApiResponse(
                            responseCode = "400",
                            description = "If status is specified as anything other than RECEIVED or CREATED"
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
    public Response updateStatus(
            @Parameter(description = "UUID of the message to update")
            @PathParam("uuid")
            String uuid,

            @RequestBody(
                    description = "New status for the message",
                    required = true
            )
            UpdateStatusRequest request) {

        logger.debug("Updating status for doc with uuid {}", uuid);

        Account account = SecurityContextHolder.getSecurityContext().getAccount();

        // Any rejection must come from this call throwing; a normal return always leads to the 200
        // below.
        handler.updateStatus(uuid, request, account);

        NemhandelLog.WithMDC.cleanMDC();
        // No entity is attached, so the body is empty.
        return Response.status(Response.Status.OK).build();
    }

}
