package dk.zenberia.oxalis.as4.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks passwords against stored salted PBKDF2 hashes. The stored form is
 * {@code pbkdf2$<iterations>$<base64 salt>$<base64 hash>} using PBKDF2WithHmacSHA256, with the
 * derived key as long as the stored hash.
 */
public class PasswordHasher {

    private static final Logger logger = LoggerFactory.getLogger(PasswordHasher.class);

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String PREFIX = "pbkdf2";

    /**
     * Returns false for a null password or stored value and for a stored value that is not in the
     * expected format. The hashes are compared in constant time.
     */
    public boolean matches(String rawPassword, String storedHash) {
        if (rawPassword == null || storedHash == null) {
            return false;
        }
        // split drops trailing empty strings, so a stored value ending in "$" has fewer than four
        // parts and is rejected.
        String[] parts = storedHash.split("\\$");
        if (parts.length != 4 || !PREFIX.equals(parts[0])) {
            logger.warn("Stored password hash has an unknown format");
            return false;
        }
        try {
            // A non-numeric count throws NumberFormatException and bad Base64 throws
            // IllegalArgumentException. PBEKeySpec rejects an empty salt or a zero count the same
            // way. All of these are caught below as an unknown format.
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // The key length is in bits. For example, a 32-byte stored hash asks for 256 bits.
            PBEKeySpec spec = new PBEKeySpec(rawPassword.toCharArray(), salt, iterations, expected.length * 8);
            try {
                byte[] actual = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
                return MessageDigest.isEqual(expected, actual);
            } finally {
                // This wipes the spec's copy of the password, even when hashing fails.
                spec.clearPassword();
            }
        } catch (IllegalArgumentException e) {
            logger.warn("Stored password hash has an unknown format");
            return false;
        } catch (GeneralSecurityException e) {
            // A missing algorithm is a setup fault rather than a wrong password, so it throws
            // instead of returning false.
            throw new IllegalStateException("Could not compute " + ALGORITHM + " hash", e);
        }
    }
}
