// Stand-in for the host server library's settings API (not served by any registry).
package network.oxalis.ng.api.settings;

/**
 * Typed access to the configuration keys declared by a settings enum.
 */
public interface Settings<E extends Enum<E>> {

    /** The configured value, else the @DefaultValue; null for an unset @Nullable key. */
    String getString(E key);

    int getInt(E key);
}
