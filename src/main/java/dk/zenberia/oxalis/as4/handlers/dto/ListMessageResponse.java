/*
 * Carries one page of messages back to the client, written by JAXB as the listMessageResponse root
 * element in the api namespace, together with the page number and page size as requested and the
 * count of matching messages across all pages. A client can derive the number of pages as total
 * divided by pageSize, rounded up: 42 messages at 20 per page gives 3 pages, the last holding 2.
 */
package dk.zenberia.oxalis.as4.handlers.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * One page of messages with the requested page number, the page size and the total number of
 * messages matching the query.
 */
@XmlRootElement(namespace = "http://www.zenberia.dk/oxalis/api", name = "listMessageResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class ListMessageResponse {

    @XmlElement
    @Schema(description = "The messages on this page")
    private List<MessageModel> messages;

    @XmlElement
    @Schema(description = "The requested page", example = "1")
    private int page;

    @XmlElement
    @Schema(description = "The maximum number of messages per page", example = "20")
    private int pageSize;

    /**
     * Boxed, unlike page and pageSize, so it can be null; JAXB then leaves the element out of the
     * XML instead of writing 0.
     */
    @XmlElement
    @Schema(description = "Total number of messages matching the query", example = "42")
    private Long total;

    /**
     * No-arg constructor required by JAXB and JSON binding.
     */
    public ListMessageResponse() {
    }

    /**
     * Stores the given list reference without copying it, so later changes to the caller's list
     * show up in this response.
     */
    public ListMessageResponse(List<MessageModel> messages, int page, int pageSize, Long total) {
        this.messages = messages;
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public List<MessageModel> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageModel> messages) {
        this.messages = messages;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
