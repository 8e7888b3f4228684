/*
 * Decides whether a web item is shown: it is hidden when the current request URL contains any
 * listed host string, unless the query string is exactly the override token.
 */
package com.atlassian.database.console;

import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

public class BlacklistProdInstanceCondition implements Condition
{
    private final String OVERRIDE = "OVERRIDE_PROD_CHECK";

    private final Set<String> blacklistedInstances = ImmutableSet.of("prod-instance.example");

    @Override
    public void init(Map<String, String> params) throws PluginParseException
    {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context)
    {
        final String requestUrl = ServletContextThreadLocal.getRequest().getRequestURL().toString();

        // getQueryString is null when there is no query, and equals(null) is false, so no
        // exception; ?OVERRIDE_PROD_CHECK&x=1 does not override.
        if (OVERRIDE.equals(ServletContextThreadLocal.getRequest().getQueryString()))
        {
            return true;
        }

        for (String instance : blacklistedInstances)
        {
            // Plain substring match on the full URL, path included.
            if (requestUrl.contains(instance))
            {
                return false;
            }
        }
        return true;
    }
}
