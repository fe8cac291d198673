/*
 * Checks that GET /api/diagnostics answers 200 without an Authorization header, and that its JSON
 * reports the database, SMP and certificate checks as true along with the configured mode and
 * version.
 */
package dk.zenberia.oxalis.as4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Diagnostics answer without credentials.
 */
class DiagnosticsTest {

    @Test
    void diagnosticsAnswerWithoutCredentials() {
        // The three-argument get with a null user sends no Authorization header, whereas get(path)
        // always adds the demo credentials.
        HttpResponse<String> response = TestServer.get("/api/diagnostics", null, null);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"databaseAccess\":true"), response.body());
        assertTrue(response.body().contains("\"smpAccess\":true"), response.body());
        assertTrue(response.body().contains("\"apCertificateValid\":true"), response.body());
        assertTrue(response.body().contains("\"mode\":\"NEMHANDEL_TEST\""), response.body());
        assertTrue(response.body().contains("\"version\":\"1.2.0\""), response.body());
    }
}
