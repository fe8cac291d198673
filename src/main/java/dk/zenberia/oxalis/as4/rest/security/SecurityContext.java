package dk.zenberia.oxalis.as4.rest.security;

import dk.zenberia.oxalis.as4.persistence.model.Account;

/**
 * The authenticated account of the current request, kept by {@link SecurityContextHolder}.
 */
public class SecurityContext {

    /**
     * The account is stored as given; nothing here checks it for null.
     */
    private final Account account;

    public SecurityContext(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
