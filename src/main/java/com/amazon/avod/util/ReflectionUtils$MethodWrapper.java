package com.amazon.avod.util;

/**
 * Method wrapper that calls the method described in the constructor
 */
public interface ReflectionUtils$MethodWrapper<T> {
    /**
     * The arguments are passed to the wrapped method in order.
     */
    T call(Object... parameters);
}
