/*
 * Runs H2's javax WebServlet console against the connection shared through HackedWebServletCommon.
 * init builds H2 command-line arguments from the servlet init parameters, creates a
 * HackedWebServer backed by the common connection source and injects it through reflection into
 * the superclass field named "server". Each GET obtains the connection again and delegates to the
 * superclass with a request wrapper that fixes the "url" and "jsessionid" values. Both bodies run
 * as Runnables passed to achooExecutor.run. When the platform id is not supported, init returns at
 * once and GET replies with a plain-text message.
 */
package com.atlassian.database.console;

import com.atlassian.database.console.connection.context.AchooExecutor;
import com.atlassian.database.console.connection.provider.AchooConnectionProvider;
import com.atlassian.database.console.util.ReflectionUtils;
import com.atlassian.sal.api.ApplicationProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.h2.server.web.HackedWebServer;
import org.h2.server.web.WebServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HackedWebServletJavax extends WebServlet {
    private static final Logger log = LoggerFactory.getLogger(HackedWebServletJavax.class);
    private final AchooConnectionProvider achooConnectionProvider;
    private final AchooExecutor achooExecutor;
    private final ApplicationProperties applicationProperties;
    private final HackedWebServletCommon hackedWebServletCommon;
    /**
     * Set only by the init runnable, so it remains null if the platform check makes init return
     * early.
     */
    private HackedWebServer hackedWebServer;

    public HackedWebServletJavax(final AchooConnectionProvider achooConnectionProvider, final AchooExecutor achooExecutor, final ApplicationProperties applicationProperties, final HackedWebServletCommon hackedWebServletCommon) {
        this.achooConnectionProvider = Objects.requireNonNull(achooConnectionProvider, "achooConnectionProvider");
        this.achooExecutor = Objects.requireNonNull(achooExecutor, "achooExecutor");
        this.applicationProperties = Objects.requireNonNull(applicationProperties, "applicationProperties");
        this.hackedWebServletCommon = Objects.requireNonNull(hackedWebServletCommon, "hackedWebServletCommon");
    }

    @Override
    public void init() {
        // Returning here means the superclass server is never replaced. doGet repeats the check,
        // so such a servlet never reaches super.doGet.
        if (hackedWebServletCommon.runningOnUnsupportedPlatform()) {
            return;
        }

        Runnable initRunnable = () -> {
            hackedWebServletCommon.setupConnection();
            ServletConfig config = getServletConfig();
            // Each init parameter is turned into an argument: a missing leading "-" is added, and
            // a non-empty value is appended after the name. For example, webPort="8082" and
            // trace="" give "-webPort", "8082", "-trace".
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
            // getClass().getSuperclass() is WebServlet only while this class is the runtime type,
            // and the reflective write depends on that.
            ReflectionUtils.injectFieldValue(getClass().getSuperclass(), this, "server", hackedWebServer);
        };
        achooExecutor.run(initRunnable);
    }

    @Override
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The request succeeds with status 200 and explains which platform id was rejected,
        // instead of failing.
        if (hackedWebServletCommon.runningOnUnsupportedPlatform()) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("text/plain");
            resp.setLocale(Locale.ENGLISH);
            resp.getWriter().println("Running on an unsupported product platform: " + applicationProperties.getPlatformId());
            return;
        }

        Runnable doGetRunnable = () -> {
            // The connection is refreshed on each GET before the URL is read, so the URL matches
            // the connection the console will use.
            hackedWebServletCommon.setupConnection();
            String connectionUrl = hackedWebServletCommon.getConnectionUrl();

            // The H2 servlet reads its session id and connection URL through this wrapper, which
            // returns the literal "jsessionid" and the shared connection's URL whatever the client
            // sent. "jsessionid" is also added to the parameter names.
            HttpServletRequest wrapper = new HttpServletRequestWrapper(req) {
                public Enumeration getParameterNames() {
                    Enumeration<String> e = super.getParameterNames();
                    Vector<String> v = new Vector<String>();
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
            // The original request also receives the URL as an attribute, covering readers that
            // bypass the wrapper.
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
