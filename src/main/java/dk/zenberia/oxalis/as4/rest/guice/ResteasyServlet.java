/*
 * RESTEasy dispatcher servlet that, after normal start-up, takes the root Guice injector from the
 * servlet context and passes it to RESTEasy's Guice module processor. The processor then registers
 * the bound resources and providers with this dispatcher's registry and provider factory.
 */
package dk.zenberia.oxalis.as4.rest.guice;

import com.google.inject.Injector;

import dev.resteasy.guice.ModuleProcessor;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;
import org.jboss.resteasy.spi.Registry;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

public class ResteasyServlet extends HttpServlet30Dispatcher {

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        // This must run first, because it sets up servletContainerDispatcher, which the next lines
        // read.
        super.init(servletConfig);
        final ServletContext servletContext = servletConfig.getServletContext();
        final Injector rootInjector = (Injector) servletContext.getAttribute(Injector.class.getName());
        final Registry registry = servletContainerDispatcher.getDispatcher().getRegistry();
        final ResteasyProviderFactory providerFactory = servletContainerDispatcher.getDispatcher().getProviderFactory();
        final ModuleProcessor processor = new ModuleProcessor(registry, providerFactory);
        processor.processInjector(rootInjector);
    }
}
