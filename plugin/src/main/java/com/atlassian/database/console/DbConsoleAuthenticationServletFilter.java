/*
 * Guards the DB console by checking the current remote user before a request continues. It gets
 * the user key once per request from the SAL UserManager, then answers with a plain English 401 if
 * there is no user, or a 403 if the user is not a system admin. Only requests that pass both
 * checks are handed to the rest of the filter chain.
 */
package com.atlassian.database.console;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbConsoleAuthenticationServletFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(DbConsoleAuthenticationServletFilter.class);

    private static final String ANON_ERROR_MESSAGE = "You need to be logged in to use the DB console";
    private static final String FORBIDDEN_ERROR_MESSAGE =
            "You do not have sufficient privileges to use the DB console";

    private final UserManager userManager;

    public DbConsoleAuthenticationServletFilter(final UserManager userManager) {
        // requireNonNull fails at construction time, so doFilter never has to check for a missing
        // manager.
        this.userManager = Objects.requireNonNull(userManager);
    }

    @Override
    public void init(final FilterConfig filterConfig) {}

    @Override
    public void doFilter(
            final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain chain)
            throws ServletException, IOException {
        final UserKey remoteUserKey = userManager.getRemoteUserKey();
        if (log.isDebugEnabled()) {
            log.debug("Checking user '{}' has sufficient privileges", remoteUserKey);
        }
        // The anonymous check must run first, because otherwise a null key would be passed on to
        // isSystemAdmin.
        if (isAnonymousUser(remoteUserKey)) {
            log.info("An anonymous user (with IP {}) attempted to access the DB console", servletRequest.getRemoteAddr());
            sendErrorResponse(servletResponse, HttpServletResponse.SC_UNAUTHORIZED, ANON_ERROR_MESSAGE);
            return;
        }

        if (!userManager.isSystemAdmin(remoteUserKey)) {
            log.info("The user '{}' without system admin privileges attempted to access the DB console", remoteUserKey);
            sendErrorResponse(servletResponse, HttpServletResponse.SC_FORBIDDEN, FORBIDDEN_ERROR_MESSAGE);
            return;
        }

        // Reached only when the user is logged in and is a system admin. The original request and
        // response are passed on.
        chain.doFilter(servletRequest, servletResponse);
    }

    private static void sendErrorResponse(final ServletResponse response, final Integer statusCode, final String message)
            throws IOException {
        // Once a response is committed, its status and body can no longer be replaced, so the
        // message is thrown as an unchecked exception and the request still never reaches the
        // chain.
        if (response.isCommitted()) {
            throw new RuntimeException(message);
        } else {
            // reset discards anything already buffered, so the client receives only the error
            // text.
            response.reset();
            response.setLocale(Locale.ENGLISH);
            response.setContentType("text/plain");
            response.getWriter().print(message);
            ((HttpServletResponse) response).setStatus(statusCode);
        }
    }

    /**
     * A null key from getRemoteUserKey is the only thing that marks a request as anonymous.
     */
    private static boolean isAnonymousUser(final UserKey remoteUserKey) {
        return Objects.isNull(remoteUserKey);
    }

    @Override
    public void destroy() {}
}
