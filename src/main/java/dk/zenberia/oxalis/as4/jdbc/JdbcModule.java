/*
 * Wires persistence into the Guice servlet setup: it binds the JDBC settings, installs a JPA
 * persist module for a fixed persistence unit, puts a PersistFilter on the /api* and /as4* paths
 * and adds a JdbcFilter on /api*. The Hibernate properties map is handed to the JPA module while
 * it is still empty. initializeDatabaseConnection fills that map when Guice injects this module.
 * The same method can also run a Liquibase migration over a plain JDBC connection built from those
 * properties.
 */
package dk.zenberia.oxalis.as4.jdbc;

import static dk.zenberia.oxalis.as4.jdbc.JdbcConf.*;

import com.google.inject.Inject;
import com.google.inject.persist.PersistFilter;
import com.google.inject.persist.jpa.JpaPersistModule;
import com.google.inject.servlet.ServletModule;

import io.opentelemetry.api.trace.Tracer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import network.oxalis.ng.api.settings.Settings;
import network.oxalis.ng.commons.settings.SettingsBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcModule extends ServletModule {

    private static final Logger logger = LoggerFactory.getLogger(JdbcModule.class);

    /**
     * Shared state: configureJpa hands this exact map to the JPA module,
     * initializeDatabaseConnection fills it, and runLiquibaseMigration reads the URL and
     * credentials back from it.
     */
    private Map<String, String> jpaProperties = new HashMap<>();

    @Override
    protected void configureServlets() {
        SettingsBuilder.with(binder(), JdbcConf.class);
        configureJpa();
        // Registered after configureJpa, so for /api* requests the PersistFilter comes before
        // JdbcFilter in the chain.
        filter("/api*").through(JdbcFilter.class);
    }

    /**
     * Configures a JpaPersistModule and the persist filters
     */
    private void configureJpa() {
        final JpaPersistModule jpaPersistModule = new JpaPersistModule("oxalis-as4-persistence-unit");
        jpaPersistModule.properties(jpaProperties);
        install(jpaPersistModule);
        // Asks Guice to inject this module instance, and that is what calls
        // initializeDatabaseConnection; without it the properties map would stay empty and
        // Liquibase would not run.
        requestInjection(this);
        filter("/api*").through(PersistFilter.class);
        this.filter("/as4*").through(PersistFilter.class);
    }

    @Inject
    public void initializeDatabaseConnection(Settings<JdbcConf> settings, Tracer tracer) {
        jpaProperties.put("hibernate.connection.driver_class", settings.getString(JDBC_DRIVER_CLASS));
        jpaProperties.put("hibernate.connection.url", settings.getString(JDBC_URL));
        jpaProperties.put("hibernate.connection.username", settings.getString(JDBC_USER));
        jpaProperties.put("hibernate.connection.password", settings.getString(JDBC_PASSWORD));

        // Dialect names ending in H2Dialect get Hibernate's built-in pool sized by jdbc.pool.max;
        // every other dialect gets the c3p0 min, max, timeout and checkout-test settings instead.
        if (settings.getString(JDBC_HIBERNATE_DIALECT).endsWith("H2Dialect")) {
            jpaProperties.put("hibernate.connection.pool_size", settings.getString(JDBC_POOL_MAX_SIZE));
        } else {
            jpaProperties.put("hibernate.c3p0.min_size", settings.getString(JDBC_POOL_MIN_SIZE));
            jpaProperties.put("hibernate.c3p0.max_size", settings.getString(JDBC_POOL_MAX_SIZE));
            jpaProperties.put("hibernate.c3p0.timeout", settings.getString(JDBC_POOL_TIMEOUT));
            jpaProperties.put("hibernate.c3p0.testConnectionOnCheckout", settings.getString(JDBC_POOL_TEST_CONNECTION_ON_CHECKOUT));
        }
        jpaProperties.put("hibernate.jdbc.time_zone", settings.getString(JDBC_TIME_ZONE));
        jpaProperties.put("hibernate.dialect", settings.getString(JDBC_HIBERNATE_DIALECT));

        // Schema validation is switched on for every dialect except those whose name ends in
        // PostgreSQL10Dialect.
        if (!settings.getString(JDBC_HIBERNATE_DIALECT).endsWith("PostgreSQL10Dialect")) {
            jpaProperties.put("hibernate.hbm2ddl.auto", "validate"); //will send hibernate trough our parsed entity classes to see if all columns match
        }

        // The match is exact and case-sensitive: only the string "true" runs the migration, so
        // "TRUE" or "yes" skips it.
        if (settings.getString(JDBC_LIQUIBASE_RUN).contentEquals("true")) {
            runLiquibaseMigration(settings.getString(JDBC_LIQUIBASE_CHANGELOG), settings.getString(JDBC_LIQUIBASE_CONTEXTS));
        } else {
            logger.info("Skipping liquibase run.");
        }
    }

    /**
     * Must run after the connection properties are in jpaProperties, because it reads them back
     * from there. Any SQL or Liquibase failure is rethrown as an unchecked exception and so
     * propagates out of initializeDatabaseConnection.
     */
    private void runLiquibaseMigration(String changelogFile, String liquibaseContexts) {
        logger.info("Running liquibase update with contexts: {}", liquibaseContexts);

        String url = jpaProperties.get("hibernate.connection.url");
        String user = jpaProperties.get("hibernate.connection.username");
        String password = jpaProperties.get("hibernate.connection.password");

        manuallyRegisterDriver(url);

        // try-with-resources closes the connection once the update finishes;
        // ClassLoaderResourceAccessor looks up the changelog path on the classpath.
        try (final Connection connection = DriverManager.getConnection(url, user, password)) {
            final JdbcConnection liquibaseConnection = new JdbcConnection(connection);
            final Liquibase liquibase = new Liquibase(changelogFile, new ClassLoaderResourceAccessor(), liquibaseConnection);
            liquibase.update(liquibaseContexts);
        } catch (SQLException | LiquibaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the driver by URL prefix, e.g. "jdbc:h2:/path" registers org.h2.Driver. Any other
     * prefix registers nothing and leaves DriverManager to find a driver by itself, and a failed
     * registration is only logged.
     */
    private void manuallyRegisterDriver(String url) {
        try {
            if (url.startsWith("jdbc:h2:")) {
                DriverManager.registerDriver(new org.h2.Driver());
            } else if (url.startsWith("jdbc:mysql:")) {
                DriverManager.registerDriver(new com.mysql.cj.jdbc.Driver());
            } else if (url.startsWith("jdbc:postgresql:")) {
                DriverManager.registerDriver(new org.postgresql.Driver());
            }
        } catch (SQLException e) {
            logger.warn("Could not register database driver. Application may fail.", e);
        }
    }

}
