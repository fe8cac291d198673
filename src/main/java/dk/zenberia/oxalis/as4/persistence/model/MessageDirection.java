package dk.zenberia.oxalis.as4.persistence.model;

/**
 * Direction of a message relative to this access point: OUT for documents sent through it, IN for
 * documents received by it.
 */
public enum MessageDirection {
    /**
     * OutboxResource reads document logs with OUT.
     */
    IN,
    OUT
}
