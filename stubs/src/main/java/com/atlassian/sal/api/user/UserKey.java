// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.sal.api.user;

/** Identifies a user of the host application. */
public record UserKey(String stringValue) {
}
