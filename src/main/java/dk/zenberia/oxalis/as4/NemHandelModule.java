/*
 * Guice servlet module that wires the NemHandel access point together. It binds the document
 * sender and the named persisters, registers the BaseConfig settings with the binder, and then
 * installs the JDBC, REST, utility, document-type, validation, signature and async-processing
 * modules. Bindings supplied by those installed modules all end up in the same injector.
 */
package dk.zenberia.oxalis.as4;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;

import dk.zenberia.oxalis.as4.async.ExecutorServiceAsyncModule;
import dk.zenberia.oxalis.as4.config.documenttype.DocumentTypeModule;
import dk.zenberia.oxalis.as4.handlers.NemhandelPersister;
import dk.zenberia.oxalis.as4.jdbc.JdbcModule;
import dk.zenberia.oxalis.as4.rest.guice.ResteasyModule;
import dk.zenberia.oxalis.as4.util.BaseConfig;
import dk.zenberia.oxalis.as4.util.DocumentSender;
import dk.zenberia.oxalis.as4.util.OxalisDocumentSender;
import dk.zenberia.oxalis.as4.util.UtilityModule;
import dk.zenberia.oxalis.as4.validation.ValidationModule;
import dk.zenberia.oxalis.as4.validation.signature.DSSModule;

import network.oxalis.ng.api.persist.ExceptionPersister;
import network.oxalis.ng.api.persist.PayloadPersister;
import network.oxalis.ng.api.persist.PersisterHandler;
import network.oxalis.ng.api.persist.ReceiptPersister;
import network.oxalis.ng.commons.settings.SettingsBuilder;

public class NemHandelModule extends ServletModule {

    @Override
    protected void configureServlets() {
        bind(DocumentSender.class).to(OxalisDocumentSender.class);
        // One NemhandelPersister class backs all four persister roles. Each key carries the name
        // "nemhandel", so only injection points annotated @Named("nemhandel") resolve to it.
        bind(Key.get(PayloadPersister.class, Names.named("nemhandel"))).to(NemhandelPersister.class);
        bind(Key.get(ReceiptPersister.class, Names.named("nemhandel"))).to(NemhandelPersister.class);
        bind(Key.get(ExceptionPersister.class, Names.named("nemhandel"))).to(NemhandelPersister.class);
        bind(Key.get(PersisterHandler.class, Names.named("nemhandel"))).to(NemhandelPersister.class);

        // Config
        SettingsBuilder.with(binder(), BaseConfig.class);

        // Configure modules
        install(new JdbcModule());
        install(new ResteasyModule());
        install(new UtilityModule());
        install(new DocumentTypeModule());
        install(new ValidationModule());
        install(new DSSModule());
        // Supplies the worker pool, runnable factory and message level response factories that the
        // asynchronous processing path looks up through the injector.
        install(new ExecutorServiceAsyncModule());
    }
}
