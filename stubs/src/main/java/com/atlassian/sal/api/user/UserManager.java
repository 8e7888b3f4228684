// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.sal.api.user;

public interface UserManager {
    /** The user of the request being served, or null when nobody is logged in. */
    UserKey getRemoteUserKey();

    boolean isSystemAdmin(UserKey userKey);
}
