/*
 * Gives Achoo a JDBC Connection on Bamboo without holding a connection of its own. get returns a
 * fresh HibernateDelegateConnection, and each method on that wrapper asks the
 * PluginHibernateSessionFactory for its current connection and forwards the call with the same
 * arguments and result. No connection is cached between calls, so each statement, commit or
 * setting goes to whatever connection the factory hands out at that moment. A caller can keep one
 * wrapper for a long time, but any state set through it lives on the underlying connection, not on
 * the wrapper.
 */
package com.atlassian.database.console.connection.provider;

import com.atlassian.bamboo.persistence3.PluginHibernateSessionFactory;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Only used when Achoo in running as a Bamboo plugin.
 *
 * <p>
 *     Connections are obtained from the {@link PluginHibernateSessionFactory}.
 * </p>
 */
public class BambooConnectionProvider implements AchooConnectionProvider {

    /**
     * The only source of connections; it is asked again on every delegated call instead of once at
     * construction.
     */
    private final PluginHibernateSessionFactory pluginHibernateSessionFactory;

    /**
     * Fails fast with NullPointerException on a null factory, so the delegated calls below can use
     * the field without a null check.
     */
    public BambooConnectionProvider(final PluginHibernateSessionFactory pluginHibernateSessionFactory) {
        this.pluginHibernateSessionFactory = Objects.requireNonNull(pluginHibernateSessionFactory);
    }

    /**
     * Each call builds a new wrapper, and wrappers share only the outer factory, so any two
     * results of get behave the same; the lock on the provider guards only this allocation, not
     * later calls on the wrapper.
     */
    @Override
    synchronized public Connection get() {
        return new HibernateDelegateConnection();
    }

    /**
     * Delegates every call to the current connection of the {@link PluginHibernateSessionFactory}.
     */
    private class HibernateDelegateConnection implements Connection {
        /**
         * Every method here is synchronized on the wrapper instance, so calls through one wrapper
         * run one at a time, while wrappers from separate get calls hold separate locks. The
         * Statement returned belongs to the connection current at creation and keeps working there
         * even if the factory later returns another one.
         */
        @Override
        synchronized public Statement createStatement() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createStatement();
        }

        /**
         * The SQL text is passed on unchanged, and any SQLException raised while preparing it
         * reaches the caller as thrown by the driver.
         */
        @Override
        synchronized public PreparedStatement prepareStatement(String sql) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareStatement(sql);
        }

        @Override
        synchronized public CallableStatement prepareCall(String sql) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareCall(sql);
        }

        /**
         * Translation is done by the current connection's driver, so the result follows that
         * driver's SQL dialect.
         */
        @Override
        synchronized public String nativeSQL(String sql) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.nativeSQL(sql);
        }

        /**
         * Reads the flag from the connection the factory returns now, which may not be the one an
         * earlier setAutoCommit reached.
         */
        @Override
        synchronized public boolean getAutoCommit() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getAutoCommit();
        }

        /**
         * The flag is set on the connection current at this call; a later commit or getAutoCommit
         * through this wrapper sees it only if the factory returns that same connection again.
         */
        @Override
        synchronized public void setAutoCommit(boolean autoCommit) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setAutoCommit(autoCommit);
        }

        /**
         * Commits on the connection current at this call; statements made earlier through this
         * wrapper are covered only if they were created on that same connection.
         */
        @Override
        synchronized public void commit() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.commit();
        }

        /**
         * Like commit, this acts on the connection current now, not on a connection remembered
         * from earlier calls.
         */
        @Override
        synchronized public void rollback() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.rollback();
        }

        /**
         * Closes the factory's current connection itself, not just the wrapper; the wrapper keeps
         * no closed flag, so its next call simply fetches from the factory again.
         */
        @Override
        synchronized public void close() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.close();
        }

        /**
         * Reports on the connection fetched now, so after close it is true only if the factory
         * returns that same closed connection again.
         */
        @Override
        synchronized public boolean isClosed() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.isClosed();
        }

        /**
         * The metadata object comes from the current connection and stays tied to it after this
         * call returns.
         */
        @Override
        synchronized public DatabaseMetaData getMetaData() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getMetaData();
        }

        @Override
        synchronized public boolean isReadOnly() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.isReadOnly();
        }

        /**
         * Read-only mode is a property of the current connection; like auto-commit, it carries
         * over only if the factory returns the same connection later.
         */
        @Override
        synchronized public void setReadOnly(boolean readOnly) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setReadOnly(readOnly);
        }

        @Override
        synchronized public String getCatalog() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getCatalog();
        }

        /**
         * The catalog switch is applied to the current connection only; the wrapper does not
         * remember it.
         */
        @Override
        synchronized public void setCatalog(String catalog) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setCatalog(catalog);
        }

        @Override
        synchronized public int getTransactionIsolation() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getTransactionIsolation();
        }

        /**
         * level is one of the Connection.TRANSACTION_* constants, for example
         * TRANSACTION_READ_COMMITTED with the value 2; it is passed through unchecked, so the
         * driver decides whether it is supported.
         */
        @Override
        synchronized public void setTransactionIsolation(int level) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setTransactionIsolation(level);
        }

        /**
         * Warnings are read from the current connection only; warnings left on another connection
         * are not seen here.
         */
        @Override
        synchronized public SQLWarning getWarnings() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getWarnings();
        }

        @Override
        synchronized public void clearWarnings() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.clearWarnings();
        }

        /**
         * Result set type and concurrency, for example ResultSet.TYPE_FORWARD_ONLY with
         * CONCUR_READ_ONLY, go straight to the driver, which decides whether it supports them.
         */
        @Override
        synchronized public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createStatement(resultSetType, resultSetConcurrency);
        }

        @Override
        synchronized public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
        }

        @Override
        synchronized public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
        }

        /**
         * The type map is read from the current connection; the wrapper keeps no map of its own.
         */
        @Override
        synchronized public Map<String, Class<?>> getTypeMap() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getTypeMap();
        }

        /**
         * The map is handed to the current connection and no copy is kept here, so it does not
         * follow to another connection the factory may return.
         */
        @Override
        synchronized public void setTypeMap(Map<String, Class<?>> typeMap) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setTypeMap(typeMap);
        }

        @Override
        synchronized public int getHoldability() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getHoldability();
        }

        /**
         * holdability is ResultSet.HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT, passed on
         * without a check.
         */
        @Override
        synchronized public void setHoldability(int holdability) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setHoldability(holdability);
        }

        /**
         * A Savepoint is tied to the connection that created it, while rollback(Savepoint) and
         * releaseSavepoint below pass it to whichever connection is current at their own call.
         */
        @Override
        synchronized public Savepoint setSavepoint() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.setSavepoint();
        }

        @Override
        synchronized public Savepoint setSavepoint(String name) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.setSavepoint(name);
        }

        /**
         * Rolls back to the savepoint on the connection current now, which must be the one that
         * created the savepoint for the driver to accept it.
         */
        @Override
        synchronized public void rollback(Savepoint savepoint) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.rollback(savepoint);
        }

        @Override
        synchronized public void releaseSavepoint(Savepoint savepoint) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.releaseSavepoint(savepoint);
        }

        /**
         * The three-argument forms add holdability to type and concurrency; all three values go to
         * the driver unchanged.
         */
        @Override
        synchronized public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        }

        @Override
        synchronized public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }

        @Override
        synchronized public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }

        @Override
        synchronized public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareStatement(sql, autoGeneratedKeys);
        }

        /**
         * Column indexes are 1-based as in JDBC; the array is handed on without copying or
         * checking.
         */
        @Override
        synchronized public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareStatement(sql, columnIndexes);
        }

        @Override
        synchronized public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.prepareStatement(sql, columnNames);
        }

        /**
         * LOB and SQLXML objects are created by the current connection and remain bound to it.
         */
        @Override
        synchronized public Clob createClob() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createClob();
        }

        @Override
        synchronized public Blob createBlob() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createBlob();
        }

        @Override
        synchronized public NClob createNClob() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createNClob();
        }

        @Override
        synchronized public SQLXML createSQLXML() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createSQLXML();
        }

        /**
         * timeout is in seconds, and 0 means no limit under JDBC; a negative value is left for the
         * driver to reject.
         */
        @Override
        synchronized public boolean isValid(int timeout) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.isValid(timeout);
        }

        /**
         * Declares only SQLClientInfoException, matching the Connection interface, so client-info
         * failures from the driver surface as that type.
         */
        @Override
        synchronized public void setClientInfo(String name, String value) throws SQLClientInfoException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setClientInfo(name, value);
        }

        @Override
        synchronized public String getClientInfo(String name) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getClientInfo(name);
        }

        /**
         * Returns the current connection's client info as the driver reports it; nothing is merged
         * from earlier connections.
         */
        @Override
        synchronized public Properties getClientInfo() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getClientInfo();
        }

        @Override
        synchronized public void setClientInfo(Properties properties) throws SQLClientInfoException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setClientInfo(properties);
        }

        @Override
        synchronized public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createArrayOf(typeName, elements);
        }

        @Override
        synchronized public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.createStruct(typeName, attributes);
        }

        /**
         * The schema, like the catalog, is state of the current connection and is not remembered
         * by the wrapper.
         */
        @Override
        synchronized public String getSchema() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getSchema();
        }

        @Override
        synchronized public void setSchema(String schema) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setSchema(schema);
        }

        /**
         * Aborts the connection current at this call, with the driver doing the work on the given
         * executor; the wrapper keeps no state, so its next call fetches from the factory again.
         */
        @Override
        synchronized public void abort(Executor executor) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.abort(executor);
        }

        /**
         * milliseconds is the wait limit for driver replies, with 0 meaning no limit under JDBC;
         * it applies only to the current connection.
         */
        @Override
        synchronized public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            connection.setNetworkTimeout(executor, milliseconds);
        }

        @Override
        synchronized public int getNetworkTimeout() throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.getNetworkTimeout();
        }

        /**
         * Answered by the current connection rather than by this wrapper, so unwrapping exposes
         * that connection or its driver classes.
         */
        @Override
        synchronized public <T> T unwrap(Class<T> type) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.unwrap(type);
        }

        /**
         * Also asked of the current connection, so the answer describes that connection and not
         * HibernateDelegateConnection.
         */
        @Override
        synchronized public boolean isWrapperFor(Class<?> type) throws SQLException {
            Connection connection = pluginHibernateSessionFactory.getConnection();
            return connection.isWrapperFor(type);
        }
    }
}
