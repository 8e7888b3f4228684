// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.plugins.osgi.javaconfig.conditions.product;

public class ConfluenceOnly extends ProductCondition {
    public ConfluenceOnly() {
        super("conf");
    }
}
