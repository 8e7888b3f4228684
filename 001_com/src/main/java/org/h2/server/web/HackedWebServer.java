package org.h2.server.web;

import com.atlassian.database.console.HackedWebServlet;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.util.NetworkConnectionInfo;

public class HackedWebServer extends WebServer
{

    WebSession session;
    HackedWebServlet servlet;


    public HackedWebServer(String[] args, HackedWebServlet servlet)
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
        HackedWebServlet.inject(session.getClass(),session,"conn",servlet.getConnection());
        HackedWebServlet.inject(session.getClass(),session,"meta",servlet.getConnectionMetaData());
        return session;
    }
}
