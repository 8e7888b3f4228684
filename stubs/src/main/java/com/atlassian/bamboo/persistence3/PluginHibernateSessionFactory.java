// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.bamboo.persistence3;

import java.sql.Connection;

public interface PluginHibernateSessionFactory {
    /** The connection of the host's transaction on this thread. */
    Connection getConnection();
}
