/*
 * Guice module that binds DocumentBuilder to DocumentBuilderProvider, registers DiagnosticsConf
 * settings, and supplies one shared SBDPayloadExtractor.
 */
package dk.zenberia.oxalis.as4.util;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import javax.xml.parsers.DocumentBuilder;

import network.oxalis.ng.commons.settings.SettingsBuilder;

public class UtilityModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(DocumentBuilder.class).toProvider(DocumentBuilderProvider.class);
        SettingsBuilder.with(binder(), DiagnosticsConf.class);
    }

    @Provides
    @Singleton
    SBDPayloadExtractor providePayloadExtractor(Provider<DocumentBuilder> documentBuilderProvider) {
        return new SBDPayloadExtractorImpl(documentBuilderProvider);
    }

}
