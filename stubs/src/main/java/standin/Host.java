// Stand-in for the host application that loads the plug-in: not the host itself, only the part of
// it that the plug-in needs, and no more.
package standin;

import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.atlassian.annotations.security.SystemAdminOnly;
import com.atlassian.bamboo.persistence3.PluginHibernateSessionFactory;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.jira.database.DatabaseAccessor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.refapp.api.ConnectionProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.h2.jdbcx.JdbcDataSource;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registers the host's services over one product database, builds the plug-in's Spring context
 * from META-INF/spring/, creates the servlet and servlet-filter modules of atlassian-plugin.xml
 * that fit the servlet API it speaks, and serves them under /plugins/servlet/ on 127.0.0.1.
 * Sign-in is not rebuilt: the remote user is the name in the request's HTTP Basic credentials,
 * and no password is checked.
 *
 * <p>Usage: Host PLATFORM_ID javax|jakarta PORT ADMIN[,ADMIN...] [JDBC_URL]
 */
public class Host implements AutoCloseable {
    /** Sent with every 401, so that a browser asks for the user name. */
    private static final String CHALLENGE = "Basic realm=\"host\"";
    private final ThreadLocal<String> remoteUser = new ThreadLocal<>();
    /** The connection of the TransactionTemplate transaction running on this thread. */
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();
    private final JdbcDataSource database = new JdbcDataSource();
    private final GenericXmlApplicationContext context;
    private final Server server;

    public static void main(final String[] args) throws Exception {
        final Host host = new Host(args[0], args[1], Integer.parseInt(args[2]), Set.of(args[3].split(",")),
                args.length > 4 ? args[4] : "jdbc:h2:mem:product;DB_CLOSE_DELAY=-1");
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        System.out.println("Open http://127.0.0.1:" + host.port() + "/plugins/servlet/dbconsole/");
        host.server.join();
    }

    public Host(final String platformId, final String servletApi, final int port, final Set<String> admins,
                final String jdbcUrl) throws Exception {
        database.setURL(jdbcUrl);
        final UserManager userManager = new UserManager() {
            @Override
            public UserKey getRemoteUserKey() {
                return remoteUser.get() == null ? null : new UserKey(remoteUser.get());
            }

            @Override
            public boolean isSystemAdmin(final UserKey userKey) {
                return admins.contains(userKey.stringValue());
            }
        };
        final TransactionalExecutor transactionalExecutor = new TransactionalExecutor() {
            @Override
            public TransactionalExecutor readWrite() {
                return this;
            }

            @Override
            public TransactionalExecutor newTransaction() {
                return this;
            }

            @Override
            public <A> A execute(final Callback<A> callback) {
                return inTransaction(callback::apply);
            }
        };
        OsgiServices.register(ApplicationProperties.class, () -> platformId);
        OsgiServices.register(UserManager.class, userManager);
        OsgiServices.register(TransactionalExecutorFactory.class, () -> transactionalExecutor);
        OsgiServices.register(TransactionTemplate.class, new TransactionTemplate() {
            @Override
            public <T> T execute(final Callback<T> callback) {
                return inTransaction(connection -> {
                    final Connection outer = transaction.get();
                    transaction.set(connection);
                    try {
                        return callback.doInTransaction();
                    } finally {
                        transaction.set(outer);
                    }
                });
            }
        });
        OsgiServices.register(ConnectionProvider.class, database::getConnection);
        OsgiServices.register(DatabaseAccessor.class, new DatabaseAccessor() {
            @Override
            public <R> R executeQuery(final ConnectionFunction<R> callback) {
                return inTransaction(connection -> callback.run(() -> connection));
            }
        });
        OsgiServices.register(PluginHibernateSessionFactory.class, transaction::get);
        OsgiServices.register(DataSourceProvider.class, () -> database);

        // One context is built from every META-INF/spring file on the class path, whereas the
        // plugin framework gives each plugin bundle a Spring context of its own.
        context = new GenericXmlApplicationContext("classpath*:META-INF/spring/*.xml");
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler("javax".equals(servletApi) ? javaxContext() : jakartaContext(userManager));
        server.start();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            context.close();
        }
    }

    /** Runs the work on a new connection in a transaction, committed after it. */
    private <T> T inTransaction(final Function<Connection, T> work) {
        try (Connection connection = database.getConnection()) {
            connection.setAutoCommit(false);
            final T result = work.apply(connection);
            // a console logout closes the connection it was handed
            if (!connection.isClosed()) {
                connection.commit();
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private Handler javaxContext() throws Exception {
        final org.eclipse.jetty.ee8.servlet.ServletContextHandler handler =
                new org.eclipse.jetty.ee8.servlet.ServletContextHandler();
        handler.addFilter(new org.eclipse.jetty.ee8.servlet.FilterHolder((javax.servlet.Filter) (request, response, chain) -> {
            final javax.servlet.http.HttpServletRequest httpRequest = (javax.servlet.http.HttpServletRequest) request;
            ServletContextThreadLocal.setRequest(httpRequest);
            remoteUser.set(userName(httpRequest.getHeader("Authorization")));
            chain.doFilter(request, new javax.servlet.http.HttpServletResponseWrapper((javax.servlet.http.HttpServletResponse) response) {
                @Override
                public void setStatus(final int status) {
                    if (status == 401) {
                        setHeader("WWW-Authenticate", CHALLENGE);
                    }
                    super.setStatus(status);
                }
            });
        }), "/*", null);
        // No @SystemAdminOnly check is added in the javax context, so any user, or none, reaches
        // these servlets; only the jakarta context imitates the host's admin check.
        modules(javax.servlet.Servlet.class, javax.servlet.Filter.class, (module, path) -> {
            if (module instanceof javax.servlet.Filter filter) {
                handler.addFilter(new org.eclipse.jetty.ee8.servlet.FilterHolder(filter), path, null);
            } else {
                handler.addServlet(new org.eclipse.jetty.ee8.servlet.ServletHolder((javax.servlet.Servlet) module), path);
            }
        });
        return handler.get();
    }

    private Handler jakartaContext(final UserManager userManager) throws Exception {
        final ServletContextHandler handler = new ServletContextHandler();
        handler.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
            remoteUser.set(userName(((HttpServletRequest) request).getHeader("Authorization")));
            chain.doFilter(request, response);
        }), "/*", null);
        modules(Servlet.class, Filter.class, (module, path) -> {
            if (module instanceof Filter filter) {
                handler.addFilter(new FilterHolder(filter), path, null);
                return;
            }
            // the host lets only a logged-in system admin reach a servlet marked @SystemAdminOnly
            if (module.getClass().isAnnotationPresent(SystemAdminOnly.class)) {
                handler.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
                    final UserKey user = userManager.getRemoteUserKey();
                    final HttpServletResponse httpResponse = (HttpServletResponse) response;
                    if (user == null) {
                        httpResponse.setHeader("WWW-Authenticate", CHALLENGE);
                        httpResponse.sendError(401, "Log in as a system administrator");
                    } else if (!userManager.isSystemAdmin(user)) {
                        httpResponse.sendError(403, "Only system administrators may use this page");
                    } else {
                        chain.doFilter(request, response);
                    }
                }), path, null);
            }
            handler.addServlet(new ServletHolder((Servlet) module), path);
        });
        return handler;
    }

    /**
     * Hands each servlet-filter and servlet module of the plug-in's descriptor whose class fits the
     * given API, created with its constructor autowired from the plug-in's context, to add with
     * its path, filters first.
     */
    private void modules(final Class<?> servletApi, final Class<?> filterApi, final BiConsumer<Object, String> add)
            throws Exception {
        final Document descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Host.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml"));
        for (String kind : List.of("servlet-filter", "servlet")) {
            final NodeList elements = descriptor.getElementsByTagName(kind);
            for (int i = 0; i < elements.getLength(); i++) {
                final Element element = (Element) elements.item(i);
                // Only the class attribute and url-pattern are read here, so a servlet-filter's
                // location and weight and any init-param are ignored, unlike the plugin framework,
                // which places and configures modules by them.
                final Class<?> type = Class.forName(element.getAttribute("class"));
                if ((kind.equals("servlet") ? servletApi : filterApi).isAssignableFrom(type)) {
                    // Only the first url-pattern of each module is mounted here, whereas the
                    // plugin framework serves every url-pattern a module lists.
                    add.accept(context.getAutowireCapableBeanFactory().createBean(type), "/plugins/servlet"
                            + element.getElementsByTagName("url-pattern").item(0).getTextContent().trim());
                }
            }
        }
    }

    /** The user name of HTTP Basic credentials, or null without them. */
    private static String userName(final String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
                .split(":", 2)[0];
    }
}
