/*
 * Runs the H2 web console on the host application's own database connection instead of one H2
 * opens itself. init starts a read-write transaction through the SAL executor, turns servlet init
 * parameters into H2 command-line arguments, builds a HackedWebServer with this servlet as its
 * ConnectionSource and writes it into WebServlet's "server" field. Each doGet opens a new
 * transaction, stores its JDBC connection in the shared connection field that the server reads
 * back, and hands H2 a wrapped request carrying the connection URL and a jsessionid. doGet is
 * synchronized, so only one request at a time owns that field.
 */
package com.atlassian.database.console;

import com.atlassian.database.console.util.ReflectionUtils;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.h2.server.web.HackedWebServer;
import org.h2.server.web.WebServlet;

public class HackedWebServlet extends WebServlet implements HackedWebServer.ConnectionSource
{
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    HackedWebServer hackedWebServer;
    Connection connection;

    public HackedWebServlet(TransactionalExecutorFactory transactionalExecutorFactory) {
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    public void init()
    {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor();
        executor
                .readWrite()
                .newTransaction().execute(jdbc ->
        {
            this.connection = jdbc;

            ServletConfig config = getServletConfig();
            Enumeration<?> en = config.getInitParameterNames();
            // Each parameter becomes a dash-prefixed flag, followed by its value only when
            // non-empty: port=8082 gives "-port", "8082"; webAllowOthers with an empty value gives
            // just "-webAllowOthers".
            ArrayList<String> list = new ArrayList<String>(4);
            while (en.hasMoreElements()) {
                String name = en.nextElement().toString();
                String value = config.getInitParameter(name);
                if (!name.startsWith("-")) {
                    name = "-" + name;
                }
                list.add(name);
                if (value.length() > 0) {
                    list.add(value);
                }
            }
            String[] args = new String[list.size()];
            list.toArray(args);
            hackedWebServer = new HackedWebServer(args, this);
            // replace the H2 servlet's own server with the hacked one
            inject(getClass().getSuperclass(),this,"server",hackedWebServer);
            return null;
        });
    }

    @Override
    public synchronized void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {

        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor();
        executor
                .readWrite()
                .newTransaction().execute(jdbc -> {
                    // Must be set before getConnectionUrl and before H2 runs, since both read this
                    // field.
                    this.connection = jdbc;

                    String connectionUrl = getConnectionUrl();
                    // override request to have URL and jsessionid available
                    HttpServletRequest wrapper = new HttpServletRequestWrapper( req )
                    {
                        // Appends "jsessionid" to the real names so code that walks the names sees
                        // it as sent.
                        @Override
                        public Enumeration getParameterNames() {
                            // pretend jsessionid is a valid parameter
                            Enumeration e = super.getParameterNames();
                            Vector v = new Vector<>();
                            while(e.hasMoreElements()) {
                                v.add(e.nextElement());
                            }
                            v.add("jsessionid");
                            return v.elements();
                        }

                        @Override
                        public Object getAttribute( String name )
                        {
                            // Both attribute and parameter lookups answer "url" with the live
                            // connection URL and "jsessionid" with a fixed value; every other name
                            // falls through to the real request.
                            switch(name) {
                                case "url": return connectionUrl;
                                case "jsessionid": return "jsessionid";
                                default: return super.getAttribute(name);
                            }
                        }

                        @Override
                        public String getParameter(String name) {
                            switch(name) {
                                case "url": return connectionUrl;
                                case "jsessionid": return "jsessionid";
                                default: return super.getParameter(name);
                            }
                        }
                    };
                    // Also set on the unwrapped request, for anything that reads it rather than
                    // the wrapper.
                    req.setAttribute("url",connectionUrl);

                    try {
                            super.doGet(wrapper,resp);
                    } catch (IOException e) {
                        // Wrapped as unchecked so it can leave the transaction callback.
                        throw new RuntimeException(e);
                    }
                    return null;
                });
    }

    /**
     * Returns the connection from the most recent transaction; null until init has run.
     */
    public Connection getConnection() {
        return connection;
    }

    public DatabaseMetaData getConnectionMetaData() {
        try {
            return connection.getMetaData();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the JDBC URL from the metadata of the current connection; a SQLException becomes a
     * RuntimeException.
     */
    public String getConnectionUrl() {
        try {
            return connection.getMetaData().getURL();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * clazz names the class that declares the field, which may be a superclass of obj's runtime
     * class.
     */
    public static void inject( Class clazz, Object obj, String fieldName, Object newValue )
    {
        ReflectionUtils.injectFieldValue(clazz, obj, fieldName, newValue);
    }

}
