package com.amazon.avod.util;

import com.google.common.base.Optional;

import java.lang.reflect.Method;

/**
 * Factory to generate {@link ReflectionUtils$MethodWrapper}s for a method looked up by reflection.
 */
public class ReflectionUtils$MethodWrapperFactory<T> {
    public final Optional<Method> mMethod;

    // FallbackFunction is a no-op and return null
    public final ReflectionUtils$FallbackFunction<Object[], T> mNoOpFallback = new ReflectionUtils$FallbackFunction<Object[], T>() {
        @Override
        public T run(Object instance, Object[] parameters) {
            return null;
        }
    };

    public final ReflectionUtils$MethodWrapper<T> mNoOpMethodWrapper = new ReflectionUtils$MethodWrapper<T>() {
        @Override
        public T call(Object... parameters) {
            return null;
        }
    };

    public ReflectionUtils$MethodWrapperFactory(boolean ignoreErrors, Class<?> clazz, String methodName,
            Class<?>... parameterTypes) {
        Optional<Method> methodOptional;
        Exception exception = null;
        try {
            // Finds only methods declared on clazz itself, including private ones, and not
            // inherited ones.
            methodOptional = Optional.<Method>of(clazz.getDeclaredMethod(methodName, parameterTypes));
            methodOptional.get().setAccessible(true);
        } catch (NoSuchMethodException|SecurityException e) {
            methodOptional = Optional.absent();
            exception = e;
        }
        // ignoreErrors only silences the log, because a failed lookup never throws.
        if (!ignoreErrors && exception != null) {
            DLog.exceptionf(exception, "EXCEPTION! Failed to find the method and set it to accessible");
        }
        mMethod = methodOptional;
    }

    /**
     * Creates method wrapper used for reflection.
     *
     * Returns a no-op wrapper when the method could not be found.
     */
    public ReflectionUtils$MethodWrapper<T> createForInstance(Object instance) {
        if (mMethod.isPresent()) {
            // A failed invocation falls back to mNoOpFallback, which returns null.
            return new ReflectionUtils$MethodWrapperBase<>(instance, mMethod.get(), mNoOpFallback);
        } else {
            // Every call on this wrapper returns null without invoking anything.
            return mNoOpMethodWrapper;
        }
    }
}
