package com.amazon.avod.util;

import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * MethodWrapperBase that can either invoke the method to which it is wrapping around
 * or run command specified in its constructor if reflection fails.
 */
public class ReflectionUtils$MethodWrapperBase<T> implements ReflectionUtils$MethodWrapper<T> {

    public final Object mInstance;
    public final Method mMethod;
    public final ReflectionUtils$FallbackFunction<Object[], T> mFallback;

    public ReflectionUtils$MethodWrapperBase(Object instance, Method method,
            ReflectionUtils$FallbackFunction<Object[], T> fallback) {
        this.mInstance = Preconditions.checkNotNull(instance, "Instance");
        this.mMethod = Preconditions.checkNotNull(method, "Method");
        this.mFallback = Preconditions.checkNotNull(fallback, "Fallback");
    }

    /**
     * Calls {@link #mMethod} with specified parameters on {@link #mInstance}.
     * If IllegalAccessException or InvocationTargetException is thrown, the fallback function given in the
     * constructor is run instead and its result is returned.
     */
    @Override
    public T call(Object... parameters) {
        try {
            // The cast to T is unchecked, so a wrong return type surfaces only where the caller
            // uses the result.
            return (T) mMethod.invoke(mInstance, parameters);
        } catch (IllegalAccessException e) {
            DLog.exceptionf(e, "Exception was thrown when calling when invoking %s", mMethod.getName());
        } catch (InvocationTargetException e) {
            // Logs the exception thrown by the target method itself rather than the reflection
            // wrapper.
            DLog.exceptionf(e.getCause(), "Exception was thrown when calling when invoking %s", mMethod.getName());
        }
        // Reached only after one of the two caught exceptions. Other exceptions, such as
        // IllegalArgumentException for wrong arguments, propagate to the caller.
        return mFallback.run(mInstance, parameters);
    }
}
