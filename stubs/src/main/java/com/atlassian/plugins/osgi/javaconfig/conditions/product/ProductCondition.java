// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.plugins.osgi.javaconfig.conditions.product;

import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** A Spring condition that matches when the host's platform id is the given one. */
public abstract class ProductCondition implements Condition {
    private final String platformId;

    protected ProductCondition(final String platformId) {
        this.platformId = platformId;
    }

    @Override
    public boolean matches(final ConditionContext context, final AnnotatedTypeMetadata metadata) {
        return platformId.equals(OsgiServices.importOsgiService(ApplicationProperties.class).getPlatformId());
    }
}
