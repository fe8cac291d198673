/*
 * Sends documents through POST /api/outbox on the shared server and checks the successful path and
 * each refusal. The successful send is read back through status, content, list, responses and
 * document log. Failing sends alter the MLR template with string replacements, such as swapping
 * the issue date, changing the header version or removing the country scope, and expect 400 with a
 * specific code. Some refusals still store an OUT message, whose UUID comes back in the error body
 * so its log or status can be checked.
 */
package dk.zenberia.oxalis.as4;

import static dk.zenberia.oxalis.as4.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Send through POST /api/outbox, and the outbox reads of the sent message; then the
 * validation stages and the error answers a send rests on.
 */
class SendTest {

    /**
     * Must match the template text exactly. Otherwise replace changes nothing and the valid
     * document would be sent.
     */
    private static final String ISSUE_DATE = "<cbc:IssueDate>2025-01-07</cbc:IssueDate>";
    /**
     * Also matched verbatim against the template; the malformed case changes only the DK value
     * inside it.
     */
    private static final String COUNTRY_SCOPE = "<sbd:Scope><sbd:Type>COUNTRY_C1</sbd:Type><sbd:InstanceIdentifier>DK</sbd:InstanceIdentifier></sbd:Scope>";

    @Test
    void sentMessageIsSignedTransmittedAndReadable() {
        String uuid = TestServer.send(TestServer.mlr("0184:12345678", "AP", "some-document"));

        String status = TestServer.get("/api/outbox/" + uuid + "/status").body();
        assertEquals("OUT", value(status, "direction"));
        assertNotNull(value(status, "transmissionId"), status);
        // No polling comes before this check, so delivered must already be set when the POST
        // answers.
        assertNotNull(value(status, "delivered"), status);

        String content = TestServer.get("/api/outbox/" + uuid).body();
        // The stored content is the signed SBD, and its InstanceIdentifier equals the messageUuid
        // of the answer.
        assertTrue(content.contains("NEMHANDEL_EDELIVERY_SIGNATURE"), content);
        assertTrue(content.contains("<sbd:InstanceIdentifier>" + uuid + "</sbd:InstanceIdentifier>"), content);

        assertTrue(TestServer.get("/api/outbox").body().contains(uuid));
        assertTrue(TestServer.get("/api/outbox/" + uuid + "/responses").body().contains(uuid));
        String log = TestServer.get("/api/outbox/" + uuid + "/document-log").body();
        assertTrue(log.contains("I-C2-001") && log.contains("I-C2-006"), log);
    }

    @Test
    void missingInstanceIdentifierIsGenerated() {
        // Empties the InstanceIdentifier so the server must generate one. The returned messageUuid
        // must then appear in the stored content.
        String sbd = TestServer.mlr("0184:12345678", "AP", "x").replaceAll("<sbd:InstanceIdentifier>[0-9a-f-]{36}</sbd:InstanceIdentifier>", "<sbd:InstanceIdentifier></sbd:InstanceIdentifier>");
        String uuid = TestServer.send(sbd);
        assertTrue(TestServer.get("/api/outbox/" + uuid).body().contains("<sbd:InstanceIdentifier>" + uuid + "</sbd:InstanceIdentifier>"));
    }

    @Test
    void schemaErrorStopsBeforeSchematron() {
        HttpResponse<String> response = TestServer.post("/api/outbox",
                TestServer.mlr("0184:12345678", "AP", "x").replace(ISSUE_DATE, "<cbc:Bogus>1</cbc:Bogus>"));
        // Replacing the issue date with an unknown element breaks the schema. The answer names
        // E-XSD-001 and the messageUuid of the stored message, whose log has I-C2-008 but not
        // I-C2-009.
        assertEquals(400, response.statusCode());
        assertEquals("E-XSD-001", value(response.body(), "code"), response.body());
        String log = TestServer.get("/api/outbox/" + value(response.body(), "messageUuid") + "/document-log").body();
        assertTrue(log.contains("I-C2-008"), log);
        assertFalse(log.contains("I-C2-009"), log);
    }

    @Test
    void unsupportedHeaderVersionIsRefused() {
        HttpResponse<String> response = TestServer.post("/api/outbox", TestServer.mlr("0184:12345678", "AP", "x")
                .replace("<sbd:HeaderVersion>1.0<", "<sbd:HeaderVersion>2.0<"));
        // Changing the header version from 1.0 to 2.0 is refused before storing, with code
        // E-VER-001.
        assertEquals(400, response.statusCode());
        assertEquals("E-VER-001", value(response.body(), "code"), response.body());
    }

    @Test
    void schematronErrorIsAnswered() {
        // Response code XX leaves the document schema-valid but fails the later checks, so the
        // body carries a validationResult and no E-XSD code.
        HttpResponse<String> response = TestServer.post("/api/outbox", TestServer.mlr("0184:12345678", "XX", "x"));
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("<validationResult"), response.body());
        assertFalse(response.body().contains("E-XSD"), response.body());
    }

    @Test
    void missingOrMalformedCountryScopeIsAnError() {
        // Removing the scope and giving a non-code country value both answer E-C2-001.
        HttpResponse<String> missing = TestServer.post("/api/outbox", TestServer.mlr("0184:12345678", "AP", "x").replace(COUNTRY_SCOPE, ""));
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("E-C2-001"), missing.body());
        HttpResponse<String> malformed = TestServer.post("/api/outbox", TestServer.mlr("0184:12345678", "AP", "x")
                .replace(COUNTRY_SCOPE, COUNTRY_SCOPE.replace(">DK<", ">Denmark<")));
        assertEquals(400, malformed.statusCode());
        assertTrue(malformed.body().contains("E-C2-001"), malformed.body());
    }

    @Test
    void unregisteredReceiverIsRefused() {
        // The two receivers give E-OUT-002 and E-OUT-003. SwitchesTest expects the same codes with
        // registration validation turned off.
        HttpResponse<String> unknown = TestServer.post("/api/outbox", TestServer.mlr("0088:5798000000999", "AP", "x"));
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("E-OUT-002"), unknown.body());
        HttpResponse<String> notAccepted = TestServer.post("/api/outbox", TestServer.mlr("0088:5798000000003", "AP", "x"));
        assertEquals(400, notAccepted.statusCode());
        assertTrue(notAccepted.body().contains("E-OUT-003"), notAccepted.body());
    }

    @Test
    void receiverUnknownToTheReceivingAccessPointIsRefused() {
        // This receiver passes the outbox checks but is refused by the receiving endpoint with the
        // same code /as4 returns in ReceiveTest. The stored OUT message then ends ERROR.
        HttpResponse<String> response = TestServer.post("/api/outbox", TestServer.mlr("0088:5798000000002", "AP", "x"));
        assertEquals(400, response.statusCode());
        assertEquals("E-C3-RECEIVER-UNKNOWN", value(response.body(), "code"), response.body());
        String uuid = value(response.body(), "messageUuid");
        assertEquals("ERROR", value(TestServer.get("/api/outbox/" + uuid + "/status").body(), "status"));
    }

    @Test
    void foreignOrUnknownMessagesAreNotFound() {
        assertEquals(404, TestServer.get("/api/outbox/no-such-message/status").statusCode());
        assertEquals(404, TestServer.get("/api/outbox/no-such-message").statusCode());
    }
}
