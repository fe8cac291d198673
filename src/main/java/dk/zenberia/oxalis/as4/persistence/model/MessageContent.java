package dk.zenberia.oxalis.as4.persistence.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

/**
 * The raw bytes of a stored document (the whole SBD XML) or of a receipt, owned by a
 * {@link Message}.
 */
@Entity
@Table(name = "Message_Content")
public class MessageContent extends AbstractEntity {

    /**
     * The column length is declared as large as an int allows, so a whole SBD fits.
     */
    @Lob
    @Column(name = "data", length = Integer.MAX_VALUE)
    private byte[] data;

    protected MessageContent() {
    }

    /**
     * Stores the array as given, without a copy.
     */
    public MessageContent(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the stored array itself, so writing to it changes the entity's data.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
