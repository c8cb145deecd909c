/*
 * Casts an object to a class only when it really is an instance of that class.
 */
package com.amazon.avod.util;

import javax.annotation.Nullable;

/**
 * Checked down-casts.
 */
public final class CastUtils {
    private CastUtils() {}

    /**
     * @return {@code object} as {@code clazz}, or null if it is null or not an instance of it.
     */
    @Nullable
    public static <T> T castTo(@Nullable final Object object, final Class<T> clazz) {
        // isInstance is false for null, so a null object returns null. A wrong type also returns
        // null, for example castTo("a", Integer.class).
        return clazz.isInstance(object) ? clazz.cast(object) : null;
    }
}
