// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
