/*
 * Lets H2's console work on a connection supplied from outside: it sits in H2's package to
 * override the package-private getConnection, ignoring driver, URL and credentials, and it keeps a
 * single session whose connection and metadata fields are overwritten from the ConnectionSource on
 * each lookup.
 */
package org.h2.server.web;

import com.atlassian.database.console.util.ReflectionUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.h2.util.NetworkConnectionInfo;

public class HackedWebServer extends WebServer
{

    /**
     * What the server takes its connection from: the servlet variants' HackedWebServletCommon, or
     * the older HackedWebServlet.
     */
    public interface ConnectionSource
    {
        Connection getConnection();

        DatabaseMetaData getConnectionMetaData();
    }

    WebSession session;
    ConnectionSource connectionSource;


    public HackedWebServer(String[] args, ConnectionSource connectionSource)
    {
        super.setAllowChunked(false);
        super.setAllowOthers(true);
        super.init(args);
        // Set again after init so values parsed from args cannot leave these flags otherwise.
        super.setAllowChunked(false);
        super.setAllowOthers(true);
        this.connectionSource = connectionSource;
        // One session is created up front and returned for every session id, so all requests share
        // it.
        this.session = this.createNewSession("local");
    }


    Connection getConnection( String driver, String databaseUrl, String user, String password, String userKey, NetworkConnectionInfo networkConnectionInfo ) throws SQLException
    {
        return connectionSource.getConnection();
    }


    @Override
    public WebSession getSession( String sessionId )
    {
        if (session == null) {
            session = super.getSession(sessionId);
        }
        // Refreshed on every lookup so the session uses the connection of the current request's
        // transaction, not an earlier one.
        ReflectionUtils.injectFieldValue(session.getClass(),session,"conn",connectionSource.getConnection());
        ReflectionUtils.injectFieldValue(session.getClass(),session,"meta",connectionSource.getConnectionMetaData());
        return session;
    }
}
