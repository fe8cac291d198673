package dk.zenberia.oxalis.as4;

import com.typesafe.config.ConfigFactory;

import host.HostServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.server.Server;

/**
 * Starts the access point once per test run the way the README starts it (host stand-in, sample
 * account), on a free port with an in-memory H2, and makes HTTP calls as a user does.
 */
final class TestServer {

    static final String USER = "demo";
    static final String PASSWORD = "demo123";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static int port;

    private TestServer() {
    }

    /**
     * Starts the shared server on the first call. It is kept for the whole run and never stopped.
     */
    static synchronized int port() {
        if (port == 0) {
            try {
                port = freePort();
                start(port, "tests");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return port;
    }

    static Server start(int port, String database, String... overrides) throws Exception {
        // A HashMap copy is needed because Map.of is immutable and the overrides are put into it.
        // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 while the JVM lives; another name gives
        // another database.
        Map<String, Object> settings = new java.util.HashMap<>(Map.of(
                "host.port", port,
                "jdbc.url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1",
                "jdbc.liquibase.contexts", "sample"));
        // Overrides alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            settings.put(overrides[i], overrides[i + 1]);
        }
        // These settings win over application.conf. load also resolves substitutions and lets
        // system properties override both.
        return HostServer.start(ConfigFactory.load(ConfigFactory.parseMap(settings)
                .withFallback(ConfigFactory.parseResources("application.conf"))));
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the OS pick a free port. The socket is closed before the server binds
            // the port.
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> get(String path) {
        return send(request(path).GET(), true);
    }

    static HttpResponse<String> get(String path, String user, String password) {
        HttpRequest.Builder builder = request(path).GET();
        if (user != null) {
            builder.header("Authorization", basic(user, password));
        }
        return send(builder, false);
    }

    static HttpResponse<String> getWithHeader(String path, String name, String value) {
        return send(request(path).GET().header(name, value), false);
    }

    static HttpResponse<String> post(String path, String body) {
        return send(request(path).header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString(body)), true);
    }

    /** Posts straight to the /as4 endpoint, as a remote access point does. */
    static HttpResponse<String> postAs4(String body) {
        return send(request("/as4").POST(HttpRequest.BodyPublishers.ofString(body)), false);
    }

    private static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port() + path));
    }

    /**
     * Checked exceptions become IllegalStateException so that await conditions and other lambdas
     * can call this.
     */
    private static HttpResponse<String> send(HttpRequest.Builder builder, boolean auth) {
        if (auth) {
            builder.header("Authorization", basic(USER, PASSWORD));
        }
        try {
            return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** A test document from src/test/resources with its placeholders filled. */
    static String document(String name, String... replacements) {
        // A missing resource gives null here, and readAllBytes then throws NullPointerException.
        try (InputStream in = TestServer.class.getResourceAsStream("/documents/" + name)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 0; i < replacements.length; i += 2) {
                // Pairs are applied in order, each to the result of the last. ${uuid} is filled
                // last, so a replacement may introduce it, and every occurrence gets the same
                // UUID.
                text = text.replace(replacements[i], replacements[i + 1]);
            }
            return text.replace("${uuid}", UUID.randomUUID().toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the first element with this local name in an XML answer, or null. */
    static String value(String xml, String element) {
        // element is put into the pattern unquoted, so it must be a plain name. An optional prefix
        // and attributes are allowed. For example, value("<a:status x=\"1\">ERROR</a:status>",
        // "status") gives "ERROR". An empty element gives "", and a self-closing one is skipped.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?" + element + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** Posts an SBD to the outbox and returns the message UUID of the 200 answer. */
    static String send(String sbd) {
        HttpResponse<String> response = post("/api/outbox", sbd);
        // Any answer other than 200 fails the calling test, showing the status and body.
        if (response.statusCode() != 200) {
            throw new AssertionError(response.statusCode() + " " + response.body());
        }
        return value(response.body(), "messageUuid");
    }

    /** A Peppol MLR from the first sample participant to the receiver, answering reference. */
    static String mlr(String receiver, String responseCode, String reference) {
        // RECEIVER, CODE and REFERENCE are replaced as plain text wherever they occur in mlr.xml.
        return document("mlr.xml", "RECEIVER", receiver, "CODE", responseCode, "REFERENCE", reference);
    }

    /** Polls until the condition holds, at most 30 seconds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only after a failed poll. So the condition runs at least once,
        // and the wait can run about 200 ms past 30 s.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 30 s");
            }
            Thread.sleep(200);
        }
    }
}
