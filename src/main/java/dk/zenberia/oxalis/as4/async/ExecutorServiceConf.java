/*
 * Setting keys and defaults for the async executor, read through Settings by
 * ExecutorServiceAsyncModule.
 */
package dk.zenberia.oxalis.as4.async;

import network.oxalis.ng.api.settings.DefaultValue;
import network.oxalis.ng.api.settings.Path;
import network.oxalis.ng.api.settings.Title;

@Title("Executor Service Settings")
public enum ExecutorServiceConf {

    /**
     * Used as both core and maximum pool size.
     */
    @Path("async.executor.pool.size.core")
    @DefaultValue("20")
    THREAD_POOL_CORE_SIZE,

    /**
     * Milliseconds, parsed with Long.valueOf.
     */
    @Path("async.executor.pool.keep.alive.time.ms")
    @DefaultValue("0")
    THREAD_POOL_KEEP_ALIVE_TIME,

    @Path("async.executor.graceful.shutdown.timeout.ms")
    @DefaultValue("2000")
    GRACEFUL_SHUTDOWN_TIMEOUT,

    @Path("async.executor.runnable.factory")
    @DefaultValue("default")
    RUNNABLE_FACTORY

}
