// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    /** Runs the callback in a transaction of the host's database and returns its result. */
    <T> T execute(Callback<T> callback);

    interface Callback<T> {
        T doInTransaction();
    }
}
