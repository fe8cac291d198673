/*
 * Exercises the asynchronous handling of documents and message level responses on the shared
 * server. The parameterized test posts an invalid invoice straight to /as4 for each customization.
 * It expects the inbox copy to end ERROR and an MLR of the matching type and response code to be
 * stored in the outbox and delivered back. The other tests send MLRs through the outbox that
 * reference an earlier OUT message or an unknown one. They then poll the original's responses,
 * status and document log.
 */
package dk.zenberia.oxalis.as4;

import static dk.zenberia.oxalis.as4.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * Asynchronous processing. A failed inbound document ends ERROR and is answered with the MLR
 * its type names; an inbound MLR is linked to the original OUT message, a rejecting one marks it
 * ERROR, and one without a known original is logged.
 */
class MessageLevelResponseTest {

    /**
     * Each row gives the customization written into invoice-invalid.xml, the suffix the MLR's
     * documentTypeId must end with, and the expected ResponseCode of the answer.
     */
    @ParameterizedTest
    @CsvSource({
            "OIOUBL-2.1, ApplicationResponse##OIOUBL-2.1::2.1, TechnicalReject",
            "urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0, ApplicationResponse##urn:fdc:peppol.eu:poacc:trns:mlr:3::2.1, RE",
            "urn:fdc:oioubl.dk:trns:billing:invoice:3.0, ApplicationResponse##urn:fdc:peppol.eu:poacc:trns:mlr:3@urn:fdc:oioubl.dk:trns:message_level_response:3.0::2.1, RE"})
    void failedDocumentIsAnsweredWithItsKindOfMlr(String customization, String responseType, String responseCode) throws InterruptedException {
        // The test picks the UUID itself and fills ${id} with it, because postAs4 returns the raw
        // /as4 answer and no message UUID.
        String uuid = UUID.randomUUID().toString();
        String invoice = TestServer.document("invoice-invalid.xml", "${customization}", customization, "${id}", uuid);
        assertEquals(200, TestServer.postAs4(invoice).statusCode());
        TestServer.await(() -> "ERROR".equals(ReceiveTest.inboxStatus(uuid)));

        // The status of the failed inbox message carries the UUID of the MLR that answers it; that
        // UUID is then used to read the MLR from the outbox.
        String mlrUuid = value(TestServer.get("/api/inbox/" + uuid + "/status").body(), "messageLevelResponseUuid");
        assertNotNull(mlrUuid);
        String mlr = TestServer.get("/api/outbox/" + mlrUuid + "/status").body();
        // The answer is sent by the asynchronous processing, so its channel is async, whereas a
        // received document reports as4.
        assertEquals("async", value(mlr, "channel"));
        assertNotNull(value(mlr, "transmissionId"), mlr);
        assertTrue(value(mlr, "documentTypeId").endsWith(responseType), mlr);
        // the response goes from the original receiver back to its sender
        assertTrue(value(mlr, "sender").endsWith("0184:12345678"), mlr);
        assertTrue(value(mlr, "receiver").endsWith("0088:5798000000001"), mlr);
        String content = TestServer.get("/api/outbox/" + mlrUuid).body();
        // value reads only the first ResponseCode element in the content, so that element is taken
        // as the document-level code.
        assertEquals(responseCode, value(content, "ResponseCode"));
        assertTrue(content.contains("LineResponse"));
        // the MLR travels back to the sender, an account of this same access point
        TestServer.await(() -> ReceiveTest.inboxStatus(mlrUuid) != null);
        assertTrue(content.contains(uuid));
    }

    @Test
    void rejectingMlrMarksTheOriginalError() throws InterruptedException {
        // The original goes to 0184:12345678, and the RE response then travels back to
        // 0088:5798000000001 with the original's UUID as its reference.
        String original = TestServer.send(TestServer.mlr("0184:12345678", "AP", "some-document"));
        String reject = TestServer.send(TestServer.mlr("0088:5798000000001", "RE", original));
        // Linking happens asynchronously, so the test polls the original's responses list until it
        // contains the reject's UUID.
        TestServer.await(() -> TestServer.get("/api/outbox/" + original + "/responses").body().contains(reject));
        assertEquals("ERROR", value(TestServer.get("/api/outbox/" + original + "/status").body(), "status"));
        assertTrue(TestServer.get("/api/outbox/" + original + "/document-log").body().contains("I-C2-013"));
    }

    @Test
    void acceptingMlrIsLinkedWithoutChangingTheOriginal() throws InterruptedException {
        String original = TestServer.send(TestServer.mlr("0184:12345678", "AP", "some-document"));
        String accept = TestServer.send(TestServer.mlr("0088:5798000000001", "AP", original));
        TestServer.await(() -> TestServer.get("/api/outbox/" + original + "/responses").body().contains(accept));
        // An accepting AP response is linked in the same way but leaves the original's status at
        // CREATED.
        assertEquals("CREATED", value(TestServer.get("/api/outbox/" + original + "/status").body(), "status"));
    }

    @Test
    void mlrWithoutKnownOriginalIsLogged() throws InterruptedException {
        // The reference matches no stored message. The MLR is still received, and the missing
        // original shows up only as a warning code in its document log.
        String mlr = TestServer.send(TestServer.mlr("0088:5798000000001", "RE", "unknown-original"));
        TestServer.await(() -> "RECEIVED".equals(ReceiveTest.inboxStatus(mlr)));
        assertTrue(TestServer.get("/api/inbox/" + mlr + "/document-log").body().contains("W-C2-001"));
    }
}
