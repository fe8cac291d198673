/*
 * Loads the version property once, during class initialization, and returns that stored value on
 * every call.
 */
package dk.zenberia.oxalis.as4.validation.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The version of this access point, read from the resource {@value #VERSION_RESOURCE} that the
 * Maven build fills.
 */
public final class NemhandelEDeliveryVersion {

    static final String VERSION_RESOURCE = "nemhandel-edelivery-version.properties";

    /**
     * An UncheckedIOException thrown by readVersion here makes class initialization fail with
     * ExceptionInInitializerError.
     */
    private static final String VERSION = readVersion();

    private NemhandelEDeliveryVersion() {
    }

    public static String getVersion() {
        return VERSION;
    }

    private static String readVersion() {
        Properties properties = new Properties();
        try (InputStream is = NemhandelEDeliveryVersion.class.getClassLoader().getResourceAsStream(VERSION_RESOURCE)) {
            // A missing resource leaves the properties empty, so getVersion returns null instead
            // of failing.
            if (is != null) {
                properties.load(is);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties.getProperty("version");
    }
}
