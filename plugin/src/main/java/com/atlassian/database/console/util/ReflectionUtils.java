package com.atlassian.database.console.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Sets the field declared by the given class on the object, private or not. A missing field or
     * a failed write comes back unchecked.
     */
    public static void injectFieldValue(Class clazz, Object obj, String fieldName, Object newValue)
    {
        Field field;
        try
        {
            field = clazz.getDeclaredField(fieldName);
        } catch ( NoSuchFieldException e )
        {
            throw new RuntimeException(e);
        }
        field.setAccessible(true);
        try
        {
            field.set(obj, newValue);
        } catch ( IllegalAccessException e )
        {
            throw new RuntimeException(e);
        }
    }
}
