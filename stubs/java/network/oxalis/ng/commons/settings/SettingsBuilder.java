// Stand-in for the host server library's settings binder (not served by any registry).
package network.oxalis.ng.commons.settings;

import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.util.Types;
import com.typesafe.config.Config;

import network.oxalis.ng.api.settings.DefaultValue;
import network.oxalis.ng.api.settings.Path;
import network.oxalis.ng.api.settings.Settings;

/**
 * Binds {@code Settings<E>} for a settings enum: each constant's {@link Path} key is read from the
 * injected {@link Config}, falling back to its {@link DefaultValue}.
 */
public class SettingsBuilder {

    private SettingsBuilder() {
    }

    @SuppressWarnings("unchecked")
    public static <E extends Enum<E>> void with(Binder binder, Class<E> settingsEnum) {
        Key<Settings<E>> key = (Key<Settings<E>>) Key.get(Types.newParameterizedType(Settings.class, settingsEnum));
        binder.bind(key).toProvider(new SettingsProvider<>(settingsEnum)).asEagerSingleton();
    }

    private static class SettingsProvider<E extends Enum<E>> implements Provider<Settings<E>> {

        private final Class<E> settingsEnum;

        @Inject
        private Config config;

        SettingsProvider(Class<E> settingsEnum) {
            this.settingsEnum = settingsEnum;
        }

        @Override
        public Settings<E> get() {
            return new Settings<>() {
                @Override
                public String getString(E key) {
                    try {
                        java.lang.reflect.Field field = settingsEnum.getField(key.name());
                        String path = field.getAnnotation(Path.class).value();
                        if (config.hasPath(path)) {
                            return config.getString(path);
                        }
                        DefaultValue defaultValue = field.getAnnotation(DefaultValue.class);
                        return defaultValue == null ? null : defaultValue.value();
                    } catch (NoSuchFieldException e) {
                        throw new IllegalStateException(e);
                    }
                }

                @Override
                public int getInt(E key) {
                    return Integer.parseInt(getString(key));
                }
            };
        }
    }
}
