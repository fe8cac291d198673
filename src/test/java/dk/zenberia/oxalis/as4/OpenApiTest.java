/*
 * Fetches the OpenAPI document and the UI page without credentials. It checks that the document
 * lists the outbox, inbox and diagnostics paths and a basicAuth scheme, that the page and its
 * script bundle answer 200, and that the page follows X-Forwarded-Prefix.
 */
package dk.zenberia.oxalis.as4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The OpenAPI document at /openapi and the Swagger UI at /openapi-ui, without credentials.
 */
class OpenApiTest {

    @Test
    void documentListsTheApi() {
        HttpResponse<String> response = TestServer.get("/openapi", null, null);
        assertEquals(200, response.statusCode());
        // The paths are matched with their surrounding quotes, so only a key that is exactly that
        // path counts.
        assertTrue(response.body().contains("\"/api/outbox\""), response.body());
        assertTrue(response.body().contains("\"/api/inbox\""), response.body());
        assertTrue(response.body().contains("\"/api/diagnostics\""), response.body());
        assertTrue(response.body().contains("basicAuth"), response.body());
    }

    @Test
    void uiIsServedAndPointsAtTheDocument() {
        HttpResponse<String> page = TestServer.get("/openapi-ui", null, null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/openapi"), page.body());
        assertEquals(200, TestServer.get("/openapi-ui/swagger-ui-bundle.js", null, null).statusCode());
    }

    @Test
    void uiHonoursTheForwardedPrefix() {
        // getWithHeader adds no credentials, so this call is also unauthenticated. The page must
        // then point at the prefixed openapi.json.
        HttpResponse<String> page = TestServer.getWithHeader("/openapi-ui", "X-Forwarded-Prefix", "/edelivery");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("\"/edelivery/openapi.json\""), page.body());
    }
}
