/*
 * Tests the inbound side. Documents are either sent through the outbox to a receiver on the same
 * server, after which the same UUID appears in that account's inbox, or posted to /as4 directly
 * with postAs4. The tests poll the inbox status through inboxStatus, which the other test classes
 * also use. They then check channel, transmission id, document log codes and error answers.
 */
package dk.zenberia.oxalis.as4;

import static dk.zenberia.oxalis.as4.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A document posted to /as4 is stored as an IN message of the account owning the receiver,
 * validated, its receipt kept and its asynchronous processing run; unknown receivers and changed
 * payloads are refused or marked.
 */
class ReceiveTest {

    @ParameterizedTest
    @ValueSource(strings = {"invoice-oioubl.xml", "invoice-peppol.xml", "invoice-oioubl3.xml"})
    void validDocumentOfEachTypeArrivesInTheReceiversInbox(String document) throws InterruptedException {
        String uuid = TestServer.send(TestServer.document(document));
        TestServer.await(() -> "RECEIVED".equals(inboxStatus(uuid)));
        String status = TestServer.get("/api/inbox/" + uuid + "/status").body();
        assertEquals("as4", value(status, "channel"));
        // The OUT and IN copies share one UUID, and their transmission ids must be equal, which
        // ties the received message to its sending.
        assertEquals(value(TestServer.get("/api/outbox/" + uuid + "/status").body(), "transmissionId"), value(status, "transmissionId"));
        String log = TestServer.get("/api/inbox/" + uuid + "/document-log").body();
        assertTrue(log.contains("I-C3-002") && log.contains("I-C3-006"), log);
    }

    @Test
    void unknownReceiverIsRefusedWithTheC3Code() {
        // This receiver is refused synchronously with 500, the error code in a response header and
        // the C3 code in the body. Documents that fail later get 200 instead.
        HttpResponse<String> response = TestServer.postAs4(TestServer.mlr("0088:5798000000002", "AP", "x"));
        assertEquals(500, response.statusCode());
        assertEquals("EBMS:0004", response.headers().firstValue("X-AS4-Error-Code").orElse(null));
        assertTrue(response.body().contains("E-C3-RECEIVER-UNKNOWN"), response.body());
    }

    @Test
    void payloadChangedAfterSigningIsASignatureError() throws InterruptedException {
        String uuid = TestServer.send(TestServer.mlr("0184:12345678", "AP", "some-document"));
        // The outbox content is the stored signed SBD, so it carries a signature over the original
        // payload.
        String signed = TestServer.get("/api/outbox/" + uuid).body();
        String changedUuid = java.util.UUID.randomUUID().toString();
        // The new UUID makes the altered copy a separate message, and changing the payload text
        // leaves the old signature not matching it.
        HttpResponse<String> response = TestServer.postAs4(signed.replace(uuid, changedUuid).replace("some-document", "other-document"));
        // /as4 accepts the post with 200; the signature failure appears only later, as ERROR in
        // the inbox.
        assertEquals(200, response.statusCode(), response.body());
        TestServer.await(() -> "ERROR".equals(inboxStatus(changedUuid)));
        String log = TestServer.get("/api/inbox/" + changedUuid + "/document-log").body();
        assertTrue(log.contains("E-SIGVAL-002"), log);
    }

    @Test
    void unsignedDocumentIsASignatureError() throws InterruptedException {
        String uuid = java.util.UUID.randomUUID().toString();
        // Swaps the template's random 36-character InstanceIdentifier for a known UUID, because
        // postAs4 does not return the message UUID.
        String sbd = TestServer.mlr("0184:12345678", "AP", "x").replaceAll("<sbd:InstanceIdentifier>[0-9a-f-]{36}<", "<sbd:InstanceIdentifier>" + uuid + "<");
        assertEquals(200, TestServer.postAs4(sbd).statusCode());
        TestServer.await(() -> "ERROR".equals(inboxStatus(uuid)));
        // value must find a code element in the log, so at least one entry carries a code.
        assertNotNull(value(TestServer.get("/api/inbox/" + uuid + "/document-log").body(), "code"));
        assertTrue(TestServer.get("/api/inbox/" + uuid + "/document-log").body().contains("E-SIGVAL"));
    }

    /**
     * Returns the inbox status, or null whenever the status call is not 200, such as 404 before
     * the message arrives. This lets await poll it directly.
     */
    static String inboxStatus(String uuid) {
        HttpResponse<String> response = TestServer.get("/api/inbox/" + uuid + "/status");
        return response.statusCode() == 200 ? value(response.body(), "status") : null;
    }
}
