package dk.zenberia.oxalis.as4.persistence.model;

/**
 * Processing status of a message, stored by name.
 */
public enum MessageStatus {
    /**
     * Values are stored by name, so renaming a constant breaks existing rows and lookups through
     * getByName.
     */
    CREATED,
    RECEIVED,
    ERROR,
    PROCESSING;

    /**
     * Looks a status up by name, ignoring case. Returns null for null or an unknown name, which
     * the inbox list treats as "no status filter".
     */
    public static MessageStatus getByName(String name) {
        for (MessageStatus status : values()) {
            // equalsIgnoreCase(null) is false, so a null name never matches and falls through to
            // null.
            if (status.name().equalsIgnoreCase(name)) {
                return status;
            }
        }
        return null;
    }
}
