/*
 * Adapts H2's JakartaWebServlet so that its console runs against the shared connection from
 * HackedWebServletCommon instead of one the user configures. init turns the servlet init
 * parameters into H2-style arguments, builds a HackedWebServer over the common connection source
 * and injects it into the superclass's "server" field by reflection. Each GET refreshes the
 * connection and passes the superclass a wrapped request that pins "url" and "jsessionid". Both
 * steps are handed to achooExecutor.run as Runnables. On an unsupported platform, init does
 * nothing and GET answers with a plain-text notice.
 */
package com.atlassian.database.console;

import com.atlassian.annotations.security.SystemAdminOnly;
import com.atlassian.database.console.connection.context.AchooExecutor;
import com.atlassian.database.console.util.ReflectionUtils;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import org.h2.server.web.HackedWebServer;
import org.h2.server.web.JakartaWebServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSudoRequired
@SystemAdminOnly
public class HackedWebServletJakarta extends JakartaWebServlet {
    private static final Logger log = LoggerFactory.getLogger(HackedWebServletJakarta.class);
    private final AchooExecutor achooExecutor;
    private final ApplicationProperties applicationProperties;
    private final HackedWebServletCommon hackedWebServletCommon;
    /**
     * Assigned only inside the init runnable, so it stays null when init returns early for an
     * unsupported platform.
     */
    private HackedWebServer hackedWebServer;

    public HackedWebServletJakarta(final AchooExecutor achooExecutor, final ApplicationProperties applicationProperties, final HackedWebServletCommon hackedWebServletCommon) {
        this.achooExecutor = Objects.requireNonNull(achooExecutor, "achooExecutor");
        this.applicationProperties = Objects.requireNonNull(applicationProperties, "applicationProperties");
        this.hackedWebServletCommon = Objects.requireNonNull(hackedWebServletCommon, "hackedWebServletCommon");
    }

    @Override
    public void init() {
        // Skipping init leaves the superclass server untouched. This is sound only because doGet
        // makes the same check and never delegates on such platforms.
        if (hackedWebServletCommon.runningOnUnsupportedPlatform()) {
            return;
        }

        Runnable initRunnable = () -> {
            hackedWebServletCommon.setupConnection();
            ServletConfig config = getServletConfig();
            // Each init parameter becomes an option: the name is prefixed with "-" unless it
            // already has one, and the value follows only if it is non-empty. For example,
            // baseDir="/data" and ifExists="" give "-baseDir", "/data", "-ifExists".
            Enumeration<?> en = config.getInitParameterNames();
            ArrayList<String> list = new ArrayList<>(4);
            while (en.hasMoreElements()) {
                String name = en.nextElement().toString();
                // turn into an arg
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
            hackedWebServer = new HackedWebServer(args, hackedWebServletCommon);
            // The superclass is resolved from the runtime class, so this targets
            // JakartaWebServlet's "server" field only while this class is the concrete type.
            ReflectionUtils.injectFieldValue(getClass().getSuperclass(), this, "server", hackedWebServer);
        };
        achooExecutor.run(initRunnable);
    }

    @WebSudoRequired
    @SystemAdminOnly
    @Override
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Answers 200 rather than an error, naming the platform id that failed the check in
        // HackedWebServletCommon.
        if (hackedWebServletCommon.runningOnUnsupportedPlatform()) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("text/plain");
            resp.setLocale(Locale.ENGLISH);
            resp.getWriter().println("Running on an unsupported product platform: " + applicationProperties.getPlatformId());
            return;
        }

        Runnable doGetRunnable = () -> {
            // The connection is set up again on every request, so the URL below always belongs to
            // the connection in use now.
            hackedWebServletCommon.setupConnection();
            String connectionUrl = hackedWebServletCommon.getConnectionUrl();

            // The wrapper makes the H2 servlet see the shared connection's URL under "url" and the
            // literal "jsessionid" as the session id, whatever the client sent. getParameterNames
            // also lists "jsessionid", so code that iterates the names finds it.
            HttpServletRequest wrapper = new HttpServletRequestWrapper(req) {
                public Enumeration getParameterNames() {
                    Enumeration<String> e = super.getParameterNames();
                    Vector<String> v = new Vector<>();
                    while (e.hasMoreElements()) {
                        v.add(e.nextElement());
                    }
                    v.add("jsessionid");
                    return v.elements();
                }

                @Override
                public Object getAttribute(String name) {
                    switch (name) {
                        case "url":
                            return connectionUrl;
                        case "jsessionid":
                            return "jsessionid";
                        default:
                            return super.getAttribute(name);
                    }
                }

                @Override
                public String getParameter(String name) {
                    switch (name) {
                        case "url":
                            return connectionUrl;
                        case "jsessionid":
                            return "jsessionid";
                        default:
                            return super.getParameter(name);
                    }
                }
            };
            // The URL is also set on the unwrapped request, for code that reads attributes from it
            // directly.
            req.setAttribute("url", connectionUrl);
            try {
                super.doGet(wrapper, resp);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
        achooExecutor.run(doGetRunnable);
    }
}
