/*
 * Holds the one JDBC connection that the console servlets share and serves it to HackedWebServer
 * through the ConnectionSource interface. setupConnection fetches a connection from the provider,
 * reads its URL from the metadata and, for H2 URLs, wraps it in HackedH2JdbcConnection. The
 * servlets call setupConnection before asking for the URL, so getConnection and getConnectionUrl
 * depend on that order. runningOnUnsupportedPlatform gates both servlets by product platform id.
 */
package com.atlassian.database.console;

import com.atlassian.database.console.connection.provider.AchooConnectionProvider;
import com.atlassian.sal.api.ApplicationProperties;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Objects;

import org.h2.server.web.HackedH2JdbcConnection;
import org.h2.server.web.HackedWebServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HackedWebServletCommon implements HackedWebServer.ConnectionSource {

    private static final Logger log = LoggerFactory.getLogger(HackedWebServletCommon.class);
    private final AchooConnectionProvider achooConnectionProvider;
    private final ApplicationProperties applicationProperties;
    /**
     * Stays null until setupConnection first succeeds, and is overwritten by each later call to
     * setupConnection.
     */
    private Connection connection;

    public HackedWebServletCommon(final AchooConnectionProvider achooConnectionProvider, final ApplicationProperties applicationProperties) {
        this.achooConnectionProvider = Objects.requireNonNull(achooConnectionProvider);
        this.applicationProperties = Objects.requireNonNull(applicationProperties);
    }

    /**
     * The method is synchronized so that one thread's assignment and wrapping of the connection is
     * not interleaved with another thread's.
     */
    synchronized void setupConnection() {
        try {
            connection = achooConnectionProvider.get();
            // getConnectionUrl reads metadata from the field just assigned, so the assignment
            // above must come first. The match ignores case, so "JDBC:H2:mem:test" counts as H2.
            boolean isH2 = getConnectionUrl().toLowerCase().startsWith("jdbc:h2:");
            if (isH2) {
                connection = new HackedH2JdbcConnection(connection);
            }
        } catch (Exception e) {
            log.error("exception was thrown while trying to wrap the H2 connection", e);

        }
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Checked SQLException is rethrown unchecked so that callers such as getConnectionUrl need no
     * throws clause.
     */
    public DatabaseMetaData getConnectionMetaData() {
        try {
            return getConnection().getMetaData();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    String getConnectionUrl() {
        try {
            return getConnectionMetaData().getURL();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches platform ids exactly and with case. For example, "jira" is supported, while "JIRA"
     * or any unlisted id returns true.
     */
    boolean runningOnUnsupportedPlatform() {
        switch (applicationProperties.getPlatformId()) {
            case "bamboo":
            case "conf":
            case "crowd":
            case "jira":
            case "refapp":
                return false;
            default:
                return true;
        }
    }
}
