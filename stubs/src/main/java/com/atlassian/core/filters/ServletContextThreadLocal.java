// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

public final class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    private ServletContextThreadLocal() {
    }

    /** The request the host is serving on this thread. */
    public static HttpServletRequest getRequest() {
        return request.get();
    }

    /** Called by the host stand-in for each request it serves. */
    public static void setRequest(final HttpServletRequest servletRequest) {
        request.set(servletRequest);
    }
}
