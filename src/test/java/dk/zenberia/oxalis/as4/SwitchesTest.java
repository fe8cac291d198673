/*
 * Runs one extra server, started before and stopped after all tests. The inbox and diagnostics
 * groups are switched off, the outbox switch is written as FALSE, and registration validation is
 * off. Requests go through call, which always sends the demo credentials and an XML content type,
 * so a 404 comes from the switches and not from authentication.
 */
package dk.zenberia.oxalis.as4;

import static dk.zenberia.oxalis.as4.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * rest.*.enabled=false answers 404. The same server runs without registration validation, so
 * the sender's own mapping of SMP failures answers.
 */
class SwitchesTest {

    private static Server server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Its own port and database name keep this server apart from the shared one that
        // TestServer starts.
        port = TestServer.freePort();
        server = TestServer.start(port, "switches",
                "rest.inbox.enabled", "false",
                "rest.diagnostics.enabled", "false",
                "rest.outbox.enabled", "FALSE",
                "validation.registration.enabled", "false");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void disabledGroupsAnswer404() throws Exception {
        assertEquals(404, call("GET", "/api/inbox", null).statusCode());
        assertEquals(404, call("GET", "/api/diagnostics", null).statusCode());
        // only the exact lowercase "false" disables
        assertEquals(200, call("GET", "/api/outbox", null).statusCode());
    }

    @Test
    void senderMapsSmpFailures() throws Exception {
        // Same receivers and codes as SendTest.unregisteredReceiverIsRefused, so both validation
        // paths must map these SMP failures the same way.
        HttpResponse<String> unknown = call("POST", "/api/outbox", TestServer.mlr("0088:5798000000999", "AP", "x"));
        assertEquals(400, unknown.statusCode());
        assertEquals("E-OUT-002", value(unknown.body(), "code"), unknown.body());
        HttpResponse<String> notAccepted = call("POST", "/api/outbox", TestServer.mlr("0088:5798000000003", "AP", "x"));
        assertEquals(400, notAccepted.statusCode());
        assertEquals("E-OUT-003", value(notAccepted.body(), "code"), notAccepted.body());
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // Built here instead of with TestServer's helpers, because those always target the shared
        // server's port.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("demo:demo123".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/xml")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A new client for each call. A null body sends an empty one, as the GETs here need.
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
