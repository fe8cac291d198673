package dk.zenberia.oxalis.as4.validation.signature;

import network.oxalis.ng.api.settings.Path;
import network.oxalis.ng.api.settings.Secret;
import network.oxalis.ng.api.settings.Title;

/**
 * Keystore (PKCS12) holding the key that signs outgoing documents. Its certificate chain is also
 * the trust used when validating document signatures.
 */
@Title("DSS")
public enum DSSConf {

    /**
     * A file path, or else a classpath resource.
     */
    @Path("keystore.path") KEYSTORE_PATH,
    /**
     * The key entry has its own password, read separately from the keystore password.
     */
    @Path("keystore.password") @Secret KEYSTORE_PASSWORD,
    @Path("keystore.key.alias") KEY_ALIAS,
    @Path("keystore.key.password") @Secret KEY_PASSWORD
}
