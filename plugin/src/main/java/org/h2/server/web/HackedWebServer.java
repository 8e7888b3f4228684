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
    ConnectionSource servlet;


    public HackedWebServer(String[] args, ConnectionSource servlet)
    {
        super.setAllowChunked(false);
        super.setAllowOthers(true);
        super.init(args);
        super.setAllowChunked(false);
        super.setAllowOthers(true);
        this.servlet = servlet;
        this.session = this.createNewSession("local");
    }


    Connection getConnection( String driver, String databaseUrl, String user, String password, String userKey, NetworkConnectionInfo networkConnectionInfo ) throws SQLException
    {
        return servlet.getConnection();
    }


    @Override
    public org.h2.server.web.WebSession getSession( String s )
    {
        if (session == null) {
            session = super.getSession(s);
        }
        ReflectionUtils.injectFieldValue(session.getClass(),session,"conn",servlet.getConnection());
        ReflectionUtils.injectFieldValue(session.getClass(),session,"meta",servlet.getConnectionMetaData());
        return session;
    }
}
