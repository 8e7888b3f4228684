package org.h2.server.web;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.jdbc.JdbcConnection;

/**
 * H2's console casts a jdbc:h2: connection to JdbcConnection, which a host's pooled or delegating
 * connection is not. This is a JdbcConnection on the session of the H2 connection that the wrapped
 * one unwraps to. Closing it closes the wrapped connection itself, so a console logout hands that
 * back to the host instead of closing the session beneath it.
 */
public class HackedH2JdbcConnection extends JdbcConnection {
    private final Connection connection;

    public HackedH2JdbcConnection(final Connection connection) throws SQLException {
        super(connection.unwrap(JdbcConnection.class));
        this.connection = connection;
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
