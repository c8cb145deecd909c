package com.amazon.avod.util;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.reflect.Field;

/**
 * Field wrapper that helps create a field object present only when specified field can be accessed and modified.
 */
public class ReflectionUtils$FieldWrapper<T> {
    public Optional<Field> field;

    public ReflectionUtils$FieldWrapper(Class<?> clazz, Object instance, String fieldName, boolean ignoreExceptions) {
        try {
            field = Optional.<Field>of(clazz.getDeclaredField(fieldName));
        } catch (NoSuchFieldException e) {
            final String errorMessage = "Required field could not be found via reflection: " + fieldName;
            Preconditions.checkState(true, errorMessage);

            DLog.exceptionf(e, "Field access won't be available for %s on %s",
                    fieldName, clazz.getSimpleName());
            // The constructor returns early, so setAccessible is only ever applied to a field that
            // was found.
            field = Optional.<Field>absent();
            return;
        }
        // Makes private fields readable and writable. A SecurityException here propagates out of
        // the constructor.
        field.get().setAccessible(true);
    }
}
