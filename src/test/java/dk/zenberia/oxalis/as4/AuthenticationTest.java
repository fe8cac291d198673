package dk.zenberia.oxalis.as4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Every /api call but diagnostics needs the Basic credentials of an account
 * (SecurityFilter's header branches).
 */
class AuthenticationTest {

    /**
     * TestServer.get(path) adds the demo account's Basic header. These pass only while the sample
     * Liquibase context has loaded that account.
     */
    @Test
    void accountCredentialsOpenTheApi() {
        assertEquals(200, TestServer.get("/api/inbox").statusCode());
        assertEquals(200, TestServer.get("/api/outbox").statusCode());
        // the username is looked up case-insensitively
        assertEquals(200, TestServer.get("/api/inbox", "DEMO", TestServer.PASSWORD).statusCode());
    }

    @Test
    void missingOrWrongCredentialsAnswer401() {
        // A null user sends no Authorization header at all, which is different from an empty one.
        assertEquals(401, TestServer.get("/api/inbox", null, null).statusCode());
        assertEquals(401, TestServer.get("/api/outbox", TestServer.USER, "wrong").statusCode());
        assertEquals(401, TestServer.get("/api/inbox", "nobody", TestServer.PASSWORD).statusCode());
        // only the exact diagnostics path is open
        assertEquals(401, TestServer.get("/api/diagnostics/x", null, null).statusCode());
    }

    @Test
    void malformedHeadersAnswer401() {
        // The cases are a non-Basic scheme, Basic with no token, a token that is not Base64, and a
        // Base64 token that is still refused.
        for (String header : new String[]{"Bearer abc", "Basic", "Basic %%%", "Basic ZGVtbw=="}) {
            HttpResponse<String> response = TestServer.getWithHeader("/api/inbox", "Authorization", header);
            assertEquals(401, response.statusCode(), header);
        }
    }
}
