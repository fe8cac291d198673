/*
 * Starts a separate server on a free port with its own in-memory database. It fetches the
 * asynchronous executor from the Guice injector kept in the servlet context and checks that
 * stopping the server leaves that executor terminated.
 */
package dk.zenberia.oxalis.as4;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.google.inject.Key;

import dk.zenberia.oxalis.as4.async.NemhandelExecutorService;

import java.util.concurrent.ExecutorService;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * Stopping the server drains the asynchronous executor.
 */
class ShutdownTest {

    @Test
    void stoppingTheServerShutsTheExecutorDown() throws Exception {
        Server server = TestServer.start(TestServer.freePort(), "shutdown");
        Injector injector = (Injector) ((ServletContextHandler) server.getHandler()).getServletContext().getAttribute(Injector.class.getName());
        ExecutorService executor = injector.getInstance(Key.get(ExecutorService.class, NemhandelExecutorService.class));
        assertFalse(executor.isShutdown());

        server.stop();

        // The check is isTerminated, not isShutdown, so stop must also wait until running tasks
        // have finished.
        assertTrue(executor.isTerminated());
    }
}
