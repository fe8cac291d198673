// Host stand-in: the start of the access point server that loads NemHandelModule (the real host program is not served).
package host;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.GuiceServletContextListener;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import dk.zenberia.oxalis.as4.NemHandelModule;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Loads the settings (classpath application.conf, overridden by -D system properties), builds the
 * injector from {@link HostModule} and {@link NemHandelModule} and serves it with embedded Jetty on
 * localhost at the port of {@code host.port}.
 */
public class HostServer {

    public static void main(String[] args) throws Exception {
        Server server = start(ConfigFactory.load());
        server.join();
    }

    /**
     * Starts the server; stopping it destroys the Guice filters (and so drains the executor).
     */
    public static Server start(Config config) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(config.getInt("host.port"));
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addEventListener(new GuiceServletContextListener() {
            @Override
            protected Injector getInjector() {
                return Guice.createInjector(new HostModule(config), new NemHandelModule());
            }
        });
        context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(DefaultServlet.class, "/");
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        return server;
    }
}
