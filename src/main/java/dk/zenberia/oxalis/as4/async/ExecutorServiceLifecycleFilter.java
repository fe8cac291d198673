package dk.zenberia.oxalis.as4.async;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import network.oxalis.ng.api.settings.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attaches to the servlet lifecycle to shut down the executor service.
 *
 * <ul>
 * <li>on servlet shutdown (destroy) - gracefully shutdown the executor service and
 * give the running tasks a chance to complete within specified timeout, if active
 * tasks has not completed by the specified timeout force termination</li>
 * </ul>
 */
@Singleton
public class ExecutorServiceLifecycleFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorServiceLifecycleFilter.class);

    private final Settings<ExecutorServiceConf> settings;
    private final ExecutorService executorService;

    @Inject
    public ExecutorServiceLifecycleFilter(@NemhandelExecutorService ExecutorService executorService, Settings<ExecutorServiceConf> settings) {
        this.executorService = executorService;
        this.settings = settings;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Pass-through only; the filter exists to receive destroy() from the servlet container.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
        logger.info("Attempting graceful shutdown of executor service.");
        // shutdown() stops new submissions first, so awaitTermination below only waits for tasks
        // already queued or running.
        executorService.shutdown();
        List<Runnable> nonFinishedTasks = null;
        try {
            // The timeout is read on every shutdown rather than cached; a non-numeric or missing
            // value throws NumberFormatException, which is not caught here and aborts the rest of
            // destroy with the executor already in shutdown.
            long timeoutMs = Long.valueOf(settings.getString(ExecutorServiceConf.GRACEFUL_SHUTDOWN_TIMEOUT));
            logger.info("Waiting " + timeoutMs + " ms for in-progress async tasks to finish processing");
            if(!executorService.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
                logger.warn("Async tasks did not finish within "+timeoutMs+" ms. Forcing shutdown.");
                // shutdownNow interrupts running tasks and returns only tasks that never started;
                // tasks cut off mid-run are not in the returned list.
                nonFinishedTasks = executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting skips the rest of the grace period and forces termination
            // at once.
            nonFinishedTasks = executorService.shutdownNow();
        }

        // check any tasks unfinished after graceful shutdown
        if(nonFinishedTasks != null && !nonFinishedTasks.isEmpty()) {
            logger.warn("Tasks that did not finished processing in time: " + nonFinishedTasks);
        }
    }
}
