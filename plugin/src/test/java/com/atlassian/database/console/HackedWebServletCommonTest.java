/*
 * Checks the console's shared servlet setup: a connection whose metadata reports an H2 URL must
 * come back as a HackedH2JdbcConnection, and any other connection must come back as the same
 * object. One real in-memory H2 connection serves both cases; dynamic proxies change only the URL
 * its metadata reports, so the reported URL alone decides the outcome.
 */
package com.atlassian.database.console;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;

import org.h2.server.web.HackedH2JdbcConnection;
import org.junit.jupiter.api.Test;

class HackedWebServletCommonTest {
    @Test
    void setupConnectionWrapsOnlyH2Connections() throws Exception {
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:common")) {
            // The upper-case prefix must still be wrapped, so the test expects the H2 check to
            // ignore case.
            assertInstanceOf(HackedH2JdbcConnection.class, setUp(reportingUrl(h2, "JDBC:H2:mem:common")));
            // The connection underneath is still H2; only the reported URL says otherwise.
            final Connection other = reportingUrl(h2, "jdbc:postgresql://127.0.0.1/product");
            assertSame(other, setUp(other));
        }
    }

    private static Connection setUp(final Connection connection) {
        // Every request for a connection returns the given one, and the platform id is fixed at
        // refapp.
        final HackedWebServletCommon common = new HackedWebServletCommon(() -> connection, () -> "refapp");
        common.setupConnection();
        return common.getConnection();
    }

    /** The given connection, but its metadata reports the given URL. */
    private static Connection reportingUrl(final Connection connection, final String url) throws Exception {
        final DatabaseMetaData metaData = connection.getMetaData();
        // The metadata proxy answers getURL with the given URL and forwards every other call to
        // the real metadata; the connection proxy does the same for getMetaData.
        final Object reporting = Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(),
                new Class<?>[] {DatabaseMetaData.class},
                (proxy, method, args) -> method.getName().equals("getURL") ? url : method.invoke(metaData, args));
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> method.getName().equals("getMetaData") ? reporting : method.invoke(connection, args));
    }
}
