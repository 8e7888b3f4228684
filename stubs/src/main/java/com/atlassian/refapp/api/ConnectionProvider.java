// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.refapp.api;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider {
    Connection connection() throws SQLException;
}
