/*
 * Lists the JDBC, connection-pool and Liquibase settings that JdbcModule reads through
 * Settings<JdbcConf>. Each constant's @Path names its configuration key, and @DefaultValue
 * supplies the value when that key is absent; the defaults point at a file-based H2 database.
 */
package dk.zenberia.oxalis.as4.jdbc;

import network.oxalis.ng.api.settings.DefaultValue;
import network.oxalis.ng.api.settings.Path;
import network.oxalis.ng.api.settings.Secret;
import network.oxalis.ng.api.settings.Title;

@Title("JDBC")
public enum JdbcConf {

    @Path("jdbc.url") @DefaultValue("jdbc:h2:/usr/local/oxalis/db/oxalis.db;AUTO_SERVER=TRUE") JDBC_URL,
    @Path("jdbc.driver.class.name") @DefaultValue("org.h2.Driver") JDBC_DRIVER_CLASS,
    @Path("jdbc.user") @DefaultValue("SA") JDBC_USER,
    @Path("jdbc.password") @DefaultValue("") @Secret JDBC_PASSWORD,
    @Path("jdbc.hibernate.dialect") @DefaultValue("org.hibernate.dialect.H2Dialect") JDBC_HIBERNATE_DIALECT,
    @Path("jdbc.pool.test.connection.on.checkout") @DefaultValue("true") JDBC_POOL_TEST_CONNECTION_ON_CHECKOUT,
    @Path("jdbc.pool.min") @DefaultValue("1") JDBC_POOL_MIN_SIZE,
    @Path("jdbc.pool.max") @DefaultValue("10") JDBC_POOL_MAX_SIZE,
    @Path("jdbc.pool.timeout") @DefaultValue("50") JDBC_POOL_TIMEOUT,
    @Path("jdbc.liquibase.contexts") @DefaultValue("none") JDBC_LIQUIBASE_CONTEXTS,
    @Path("jdbc.liquibase.run") @DefaultValue("true") JDBC_LIQUIBASE_RUN,
    @Path("jdbc.liquibase.changelog") @DefaultValue("db/oxalis-as4-db-changelog.xml") JDBC_LIQUIBASE_CHANGELOG,

    /*  This setting ('UTC' by default) will be passed to Hibernate as the property 'hibernate.jdbc.time_zone'. */
    @Path("jdbc.time.zone") @DefaultValue("UTC") JDBC_TIME_ZONE
}
