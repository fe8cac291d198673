package dk.zenberia.oxalis.as4.persistence.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * An API user. The password column holds the hash checked by
 * {@link dk.zenberia.oxalis.as4.util.PasswordHasher}, and the country code (e.g. "DK") is used as
 * the COUNTRY_C1 scope of generated message level responses.
 */
@Entity
@Table(name = "Account")
public class Account extends AbstractEntity {

    /**
     * The database enforces unique usernames.
     */
    @Column(name = "username", nullable = false, unique = true)
    private String username;

    @Column(name = "password", nullable = false)
    private String password;

    @Column(name = "country_code", nullable = false)
    private String countryCode;

    /**
     * This constructor exists only for JPA. With no setters, the fields are filled only when JPA
     * loads the row.
     */
    protected Account() {
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
