/*
 * Creates one AsyncProcessingRunnable per message UUID and hands each the shared injector, so the
 * runnable can fetch its UnitOfWork, EntityManager and helpers on the worker thread.
 */
package dk.zenberia.oxalis.as4.async;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import network.oxalis.ng.api.util.Type;

@Singleton
@Type("default")
public class DefaultAsyncProcessingRunnableFactory implements AsyncProcessingRunnableFactory {

    private final Injector injector;

    @Inject
    public DefaultAsyncProcessingRunnableFactory(Injector injector) {
        this.injector = injector;
    }

    @Override
    public Runnable createRunnable(String messageUuid) {
        return new AsyncProcessingRunnable(injector, messageUuid);
    }
}
