/*
 * Hides where Achoo's JDBC connection comes from behind one get method.
 */
package com.atlassian.database.console.connection.provider;

import java.sql.Connection;

public interface AchooConnectionProvider {
    Connection get();
}
