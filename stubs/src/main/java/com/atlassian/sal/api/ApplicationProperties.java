// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    /** The id of the host product: bamboo, bitbucket, conf, crowd, fecru, jira or refapp. */
    String getPlatformId();
}
