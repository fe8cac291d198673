/*
 * Wires asynchronous message processing. It registers the executor settings, binds the runnable
 * factory chosen by those settings, and builds a singleton thread pool for workers. It also
 * supplies one shared JAXB context and, from it, the Peppol and OIOUBL3 response factories and the
 * response converter. AsyncProcessingRunnable later fetches these through the injector, picking a
 * factory by qualifier annotation.
 */
package dk.zenberia.oxalis.as4.async;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;

import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseConverter;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseConverterImpl;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseFactory;
import dk.zenberia.oxalis.as4.async.response.MessageLevelResponseJAXBContext;
import dk.zenberia.oxalis.as4.async.response.OIOUBL3;
import dk.zenberia.oxalis.as4.async.response.OIOUBL3MessageLevelResponseFactory;
import dk.zenberia.oxalis.as4.async.response.Peppol;
import dk.zenberia.oxalis.as4.async.response.PeppolMessageLevelResponseFactory;
import dk.zenberia.oxalis.as4.util.SBDPayloadExtractor;
import dk.zenberia.oxalis.as4.validation.schematron.SchematronTransformerFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;

import network.oxalis.ng.api.settings.Settings;
import network.oxalis.ng.commons.guice.ImplLoader;
import network.oxalis.ng.commons.settings.SettingsBuilder;
import network.oxalis.peppol.sbdh.jaxb.StandardBusinessDocument;

import oasis.names.specification.ubl.schema.xsd.applicationresponse_2.ApplicationResponseType;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class ExecutorServiceAsyncModule extends ServletModule {

    @Override
    protected void configureServlets() {
        // Config
        SettingsBuilder.with(binder(), ExecutorServiceConf.class);

        // Configure runnable factory
        binder().bind(Key.get(AsyncProcessingRunnableFactory.class, Names.named("default"))).to(DefaultAsyncProcessingRunnableFactory.class);

        // These filters are responsible for ensuring that the executor services are stopped properly when the servlet closes.
        filter("/api*").through(ExecutorServiceLifecycleFilter.class);
    }

    /**
     * The RUNNABLE_FACTORY setting selects the implementation from named bindings. Its default
     * "default" matches the named binding to DefaultAsyncProcessingRunnableFactory made in
     * configureServlets.
     */
    @Provides
    @Singleton
    AsyncProcessingRunnableFactory provideAsyncProcessingRunnableFactory(Injector injector,
                                                                         Settings<ExecutorServiceConf> settings) {
        return ImplLoader.get(injector, AsyncProcessingRunnableFactory.class, settings, ExecutorServiceConf.RUNNABLE_FACTORY);
    }

    @Provides
    @Singleton
    @NemhandelExecutorService
    ExecutorService provideExecutorService(Settings<ExecutorServiceConf> settings) {
        final BasicThreadFactory factory = new BasicThreadFactory
                .Builder()
                .wrappedFactory(Executors.defaultThreadFactory())
                .namingPattern("async-worker-%d")
                .build();
        // Core and maximum size both come from THREAD_POOL_CORE_SIZE, and the queue is unbounded,
        // so the pool never grows past that count; extra tasks wait in the queue instead. With the
        // default of 20, a 21st concurrent task queues until a worker frees up. Workers are named
        // async-worker-1, async-worker-2 and so on. The keep-alive value is read as a string and
        // parsed with Long.valueOf, so a non-numeric setting fails when the pool is created.
        return new ThreadPoolExecutor(settings.getInt(ExecutorServiceConf.THREAD_POOL_CORE_SIZE),
                settings.getInt(ExecutorServiceConf.THREAD_POOL_CORE_SIZE),
                Long.valueOf(settings.getString(ExecutorServiceConf.THREAD_POOL_KEEP_ALIVE_TIME)), TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                factory
        );
    }

    /**
     * A single context that knows both ApplicationResponseType and StandardBusinessDocument serves
     * both response factories and the converter. It is built once as a singleton rather than per
     * message.
     */
    @Provides
    @Singleton
    @MessageLevelResponseJAXBContext
    JAXBContext provideMessageLevelResponseJaxbContext() throws JAXBException {
        return JAXBContext.newInstance(ApplicationResponseType.class, StandardBusinessDocument.class);
    }

    @Provides
    @Singleton
    @Peppol
    MessageLevelResponseFactory providePeppolMessageLevelResponseFactory(@MessageLevelResponseJAXBContext JAXBContext mlrJaxbContext, Provider<DocumentBuilder> documentBuilderProvider) {
        return new PeppolMessageLevelResponseFactory(mlrJaxbContext, documentBuilderProvider);
    }

    @Provides
    @Singleton
    @OIOUBL3
    MessageLevelResponseFactory provideOIOUBL3MessageLevelResponseFactory(@MessageLevelResponseJAXBContext JAXBContext mlrJaxbContext, Provider<DocumentBuilder> documentBuilderProvider) {
        return new OIOUBL3MessageLevelResponseFactory(mlrJaxbContext, documentBuilderProvider);
    }

    /**
     * The converter reuses the same JAXB context, here passed as sbdJaxbContext. The async
     * runnable applies it only when the document type's response type is
     * OIOUBL_APPLICATION_RESPONSE.
     */
    @Provides
    @Singleton
    MessageLevelResponseConverter provideMessageLevelResponseConverter(@MessageLevelResponseJAXBContext JAXBContext sbdJaxbContext,
                                                                       SchematronTransformerFactory schematronTransformerFactory,
                                                                       Provider<DocumentBuilder> documentBuilderProvider,
                                                                       SBDPayloadExtractor payloadExtractor) {
        return new MessageLevelResponseConverterImpl(schematronTransformerFactory, documentBuilderProvider, payloadExtractor, sbdJaxbContext);
    }
}
