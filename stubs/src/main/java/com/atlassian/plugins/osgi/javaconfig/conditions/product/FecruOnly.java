// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.plugins.osgi.javaconfig.conditions.product;

public class FecruOnly extends ProductCondition {
    public FecruOnly() {
        super("fecru");
    }
}
