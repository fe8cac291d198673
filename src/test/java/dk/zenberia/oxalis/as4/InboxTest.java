/*
 * Drives the inbox API on the shared test server. Each message is made by sending an MLR through
 * the outbox to receiver 0184:12345678, an account on the same server, so the same UUID appears in
 * the inbox. The test polls until that inbox copy reaches RECEIVED. It then reads the list, the
 * document, the status and the document log, and posts status updates through mark to see which
 * values and UUIDs are accepted.
 */
package dk.zenberia.oxalis.as4;

import static dk.zenberia.oxalis.as4.TestServer.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Inbox reads (list with status filter and paging, document with its access log, status,
 * document log) and marking a message RECEIVED or CREATED.
 */
class InboxTest {

    @Test
    void receivedDocumentIsReadAndMarked() throws InterruptedException {
        String uuid = TestServer.send(TestServer.mlr("0184:12345678", "AP", "some-document"));
        // Arrival in the inbox is asynchronous, so await polls every 200 ms for up to 30 s.
        // inboxStatus yields null while the status call does not answer 200.
        TestServer.await(() -> "RECEIVED".equals(ReceiveTest.inboxStatus(uuid)));

        assertTrue(TestServer.get("/api/inbox?status=RECEIVED").body().contains(uuid));
        // The message must be missing from an ERROR listing, which shows that the status parameter
        // filters and is not ignored.
        assertFalse(TestServer.get("/api/inbox?status=ERROR").body().contains(uuid));

        String document = TestServer.get("/api/inbox/" + uuid).body();
        assertTrue(document.contains("some-document"), document);
        String log = TestServer.get("/api/inbox/" + uuid + "/document-log").body();
        assertTrue(log.contains("I-C4-001") && log.contains("I-C4-002"), log);

        // Setting CREATED and then RECEIVED again shows that both values are accepted in either
        // order. Each answers 200 and changes what the status call reports.
        assertEquals(200, mark(uuid, "CREATED").statusCode());
        assertEquals("CREATED", ReceiveTest.inboxStatus(uuid));
        assertEquals(200, mark(uuid, "RECEIVED").statusCode());
        assertEquals("RECEIVED", ReceiveTest.inboxStatus(uuid));
        assertTrue(TestServer.get("/api/inbox/" + uuid + "/document-log").body().contains("I-C4-004"));
    }

    @Test
    void onlyReceivedOrCreatedMayBeSet() throws InterruptedException {
        String uuid = TestServer.send(TestServer.mlr("0184:12345678", "AP", "some-document"));
        TestServer.await(() -> "RECEIVED".equals(ReceiveTest.inboxStatus(uuid)));
        // ERROR and PROCESSING are refused with 400 even for an existing message, while an unknown
        // UUID answers 404.
        assertEquals(400, mark(uuid, "ERROR").statusCode());
        assertEquals(400, mark(uuid, "PROCESSING").statusCode());
        assertEquals(404, mark("no-such-message", "RECEIVED").statusCode());
    }

    @Test
    void listIsPaged() {
        String first = TestServer.get("/api/inbox?page=1").body();
        // With only page in the query, the answer reports a page size of 20.
        assertEquals("20", value(first, "pageSize"));
        String beyond = TestServer.get("/api/inbox?page=1000").body();
        // A page far past the end reports the same total but has no messages element, so total
        // does not depend on the page asked for.
        assertEquals(value(first, "total"), value(beyond, "total"));
        assertFalse(beyond.contains("<messages>"), beyond);
    }

    @Test
    void unknownMessageIsNotFound() {
        assertEquals(404, TestServer.get("/api/inbox/no-such-message").statusCode());
        assertEquals(404, TestServer.get("/api/inbox/no-such-message/status").statusCode());
    }

    /**
     * Posts the status as an updateStatusRequest in the API namespace to the message's inbox path.
     * The status string is inserted unescaped, so callers pass plain values.
     */
    private static HttpResponse<String> mark(String uuid, String status) {
        return TestServer.post("/api/inbox/" + uuid,
                "<updateStatusRequest xmlns=\"http://www.zenberia.dk/oxalis/api\"><messageStatus>" + status + "</messageStatus></updateStatusRequest>");
    }
}
