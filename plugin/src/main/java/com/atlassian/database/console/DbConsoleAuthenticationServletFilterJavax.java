/*
 * Guards the DB console by checking the current user from the SAL UserManager before the request
 * goes further down the filter chain. An anonymous caller gets a plain-text 401 and a signed-in
 * user without system admin rights gets a plain-text 403. Only a user who passes both checks
 * reaches chain.doFilter. Both error paths share sendErrorResponse, which replaces whatever the
 * response already holds with the message.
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

public class DbConsoleAuthenticationServletFilterJavax implements Filter {
    private static final Logger log = LoggerFactory.getLogger(DbConsoleAuthenticationServletFilterJavax.class);
    private static final String ANON_ERROR_MESSAGE = "You need to be logged in to use the DB console";
    private static final String FORBIDDEN_ERROR_MESSAGE = "You do not have sufficient privileges to use the DB console";
    private final UserManager userManager;

    public DbConsoleAuthenticationServletFilterJavax(final UserManager userManager) {
        this.userManager = Objects.requireNonNull(userManager);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // nothing to do
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
        // The key comes from the current request context rather than from the ServletRequest
        // argument, and a null key is treated as anonymous by isAnonymousUser.
        UserKey remoteUserKey = userManager.getRemoteUserKey();

        if (log.isDebugEnabled()) {
            log.debug("Checking user '{}' has sufficient privileges", remoteUserKey);
        }

        // The anonymous check must come first, because isSystemAdmin would otherwise be asked
        // about a null key.
        if (isAnonymousUser(remoteUserKey)) {
            log.info("An anonymous user (with IP {}) attempted to access the DB console", request.getRemoteAddr());
            sendErrorResponse(response, HttpServletResponse.SC_UNAUTHORIZED, ANON_ERROR_MESSAGE);
            return;
        }

        // A known user lacking system admin rights is logged by key and refused with 403 rather
        // than 401, since logging in again would not help.
        if (!userManager.isSystemAdmin(remoteUserKey)) {
            log.info("The user '{}' without system admin privileges attempted to access the DB console", remoteUserKey);
            sendErrorResponse(response, HttpServletResponse.SC_FORBIDDEN, FORBIDDEN_ERROR_MESSAGE);
            return;
        }

        chain.doFilter(request, response);
    }

    /**
     * Once the response is committed, its status and body can no longer be replaced, so the
     * message is thrown as a RuntimeException instead of being written.
     */
    private static void sendErrorResponse(final ServletResponse response, final Integer statusCode, final String message) throws IOException {
        if (response.isCommitted()) {
            throw new RuntimeException(message);
        }

        // reset clears any buffered body and headers, so the client sees only the English
        // plain-text message and the chosen status.
        response.reset();
        response.setLocale(Locale.ENGLISH);
        response.setContentType("text/plain");
        response.getWriter().print(message);
        ((HttpServletResponse)response).setStatus(statusCode);
    }

    /**
     * Null is the only signal of anonymity; any non-null key counts as a signed-in user.
     */
    private static boolean isAnonymousUser(UserKey remoteUserKey) {
        return Objects.isNull(remoteUserKey);
    }

    @Override
    public void destroy() {
        // nothing to do
    }
}
