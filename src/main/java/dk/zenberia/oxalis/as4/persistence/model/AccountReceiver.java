/*
 * JPA entity for the Account_Receiver table, where each row links one participant identifier to
 * the account through which that participant is reached.
 */
package dk.zenberia.oxalis.as4.persistence.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * Represent a known receiving party accessible via an account.
 */
@Entity
@Table(name="Account_Receiver")
public class AccountReceiver extends AbstractEntity {

    /**
     * Required link stored in account_id and fetched lazily, so the account's own fields are
     * loaded only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumns({@JoinColumn(name="account_id", nullable = false)})
    private Account account;

    /**
     * Unique across the whole table, so a participant can belong to only one account, and saving a
     * second row with the same id breaks the constraint.
     */
    @Column(name="participant_id", nullable = false, unique = true)
    private String participantId;

    /**
     * JPA needs this no-argument constructor; being protected steers application code to the
     * two-argument one.
     */
    protected AccountReceiver() {
    }

    public AccountReceiver(Account account, String participantId) {
        this.account = account;
        this.participantId = participantId;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }
}
