// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.annotations.nullability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface ParametersAreNonnullByDefault {
}
