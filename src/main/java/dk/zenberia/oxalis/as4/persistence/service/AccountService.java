/*
 * Looks up one Account by username, matching without regard to case, inside a Guice-managed
 * transaction, and returns null when no row matches.
 */
package dk.zenberia.oxalis.as4.persistence.service;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.persist.Transactional;

import dk.zenberia.oxalis.as4.persistence.model.Account;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;

@Singleton
public class AccountService {

    private final Provider<EntityManager> em;

    @Inject
    public AccountService(Provider<EntityManager> em) {
        this.em = em;
    }

    @Transactional
    public Account findByUsername(String username) {
        try {
            // Both sides are lower-cased, so "Alice" and "alice" find the same row. A null
            // username throws before the query runs. More than one matching row makes
            // getSingleResult throw instead of returning one.
            return em.get().createQuery("from Account where lower(username) = :username", Account.class)
                    .setParameter("username", username.toLowerCase())
                    .getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }
}
