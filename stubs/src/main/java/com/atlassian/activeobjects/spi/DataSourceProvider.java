// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.activeobjects.spi;

import javax.sql.DataSource;

public interface DataSourceProvider {
    DataSource getDataSource();
}
