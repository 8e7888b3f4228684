/*
 * Drives the RefApp and Crowd providers through the same steps over one in-memory H2 data source:
 * two gets, an outside close, another get, then destroy.
 */
package com.atlassian.database.console.connection.provider;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.DisposableBean;

/** RefApp's and Crowd's providers keep one connection, replace it once closed and close it on destroy. */
class KeptConnectionTest {
    @Test
    void keptConnectionIsReplacedOnceClosedAndClosedOnDestroy() throws Exception {
        final JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:kept");
        // RefApp's provider takes a method that opens a new connection; Crowd's takes a
        // DataSourceProvider that returns the data source.
        for (AchooConnectionProvider provider : List.of(new RefAppConnectionProvider(dataSource::getConnection),
                new CrowdConnectionProvider(() -> dataSource))) {
            final Connection first = provider.get();
            assertSame(first, provider.get());
            // Closed behind the provider's back, so the next get has to notice it through
            // isClosed.
            first.close();
            final Connection second = provider.get();
            assertNotSame(first, second);
            assertFalse(second.isClosed());
            ((DisposableBean) provider).destroy();
            assertTrue(second.isClosed());
        }
    }
}
