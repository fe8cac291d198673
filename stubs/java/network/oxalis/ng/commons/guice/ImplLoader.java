// Stand-in for the host server library's implementation loader (not served by any registry).
package network.oxalis.ng.commons.guice;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import network.oxalis.ng.api.settings.Settings;

/**
 * Picks the implementation bound under the name that a setting holds.
 */
public class ImplLoader {

    private ImplLoader() {
    }

    public static <T, E extends Enum<E>> T get(Injector injector, Class<T> type, Settings<E> settings, E key) {
        return injector.getInstance(Key.get(type, Names.named(settings.getString(key))));
    }
}
