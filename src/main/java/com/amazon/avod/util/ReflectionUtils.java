/*
 * Wraps reflective access to declared methods and fields so that a missing member or a failed call
 * does not throw. MethodWrapperFactory looks a method up once and makes it accessible;
 * createForInstance then binds it to a target object as a MethodWrapperBase, or hands back a
 * shared wrapper that returns null when the lookup failed. MethodWrapperBase invokes the method
 * and, on an access or target failure, logs and delegates to its FallbackFunction. FieldWrapper
 * does the same lookup for a field and leaves its Optional absent when the field is missing.
 */
package com.amazon.avod.util;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Access to members not public in the API level compiled against, found by reflection.
 */
public final class ReflectionUtils {
    /**
     * ReflectionUtils holds only nested types, so it is never instantiated.
     */
    private ReflectionUtils() {}

    /**
     * FallbackFunction used in case a MethodWrapper fails so that no-op fallback code can be run
     */
    public interface FallbackFunction<F,T> {
        /**
         * Receives the same instance and arguments as the call that failed.
         */
        T run(Object instance, F parameters);
    }

    /**
     * Method wrapper that calls the method described in the constructor
     */
    public interface MethodWrapper<T> {
        /**
         * The arguments are passed to the wrapped method in order.
         */
        T call(Object... parameters);
    }

    /**
     * MethodWrapperBase that can either invoke the method to which it is wrapping around
     * or run command specified in its constructor if reflection fails.
     */
    public static class MethodWrapperBase<T> implements MethodWrapper<T> {

        /**
         * Target object of every call, fixed at construction, so one wrapper serves exactly one
         * instance.
         */
        public final Object mInstance;
        public final Method mMethod;
        /**
         * Run with the same instance and argument array when invocation fails; the factory
         * supplies one that returns null.
         */
        public final FallbackFunction<Object[], T> mFallback;

        public MethodWrapperBase(Object instance, Method method,
                FallbackFunction<Object[], T> fallback) {
            // All three are checked here, so a null argument fails at construction as a
            // NullPointerException carrying its label rather than later at call time.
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
                // The IllegalAccessException is logged with its own stack, then control falls
                // through to the fallback.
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

    /**
     * Factory to generate {@link MethodWrapper}s for a method looked up by reflection.
     */
    public static class MethodWrapperFactory<T> {
        /**
         * Absent when the lookup failed; every wrapper this factory creates shares this one
         * Method, so the lookup is paid once per factory.
         */
        public final Optional<Method> mMethod;

        // FallbackFunction is a no-op and return null
        public final FallbackFunction<Object[], T> mNoOpFallback = new FallbackFunction<Object[], T>() {
            @Override
            public T run(Object instance, Object[] parameters) {
                return null;
            }
        };

        /**
         * Returned for every instance when the method is missing, so one shared object serves all
         * callers; it ignores its arguments.
         */
        public final MethodWrapper<T> mNoOpMethodWrapper = new MethodWrapper<T>() {
            @Override
            public T call(Object... parameters) {
                return null;
            }
        };

        /**
         * parameterTypes must match the declared signature exactly; for example, a method taking
         * int needs int.class, not Integer.class.
         */
        public MethodWrapperFactory(boolean ignoreErrors, Class<?> clazz, String methodName,
                Class<?>... parameterTypes) {
            Optional<Method> methodOptional;
            Exception exception = null;
            try {
                // Finds only methods declared on clazz itself, including private ones, and not
                // inherited ones.
                methodOptional = Optional.<Method>of(clazz.getDeclaredMethod(methodName, parameterTypes));
                // A SecurityException from setAccessible also lands in the catch below, leaving
                // the method absent.
                methodOptional.get().setAccessible(true);
            } catch (NoSuchMethodException|SecurityException e) {
                methodOptional = Optional.absent();
                exception = e;
            }
            // ignoreErrors only silences the log, because a failed lookup never throws.
            if (!ignoreErrors && exception != null) {
                DLog.exceptionf(exception, "EXCEPTION! Failed to find the method and set it to accessible");
            }
            // Assigned once after the try, so the final field has exactly one write on both paths.
            mMethod = methodOptional;
        }

        /**
         * Creates method wrapper used for reflection.
         *
         * Returns a no-op wrapper when the method could not be found.
         */
        public MethodWrapper<T> createForInstance(Object instance) {
            // A null instance fails in MethodWrapperBase's checkNotNull. An instance of the wrong
            // class makes invoke throw IllegalArgumentException, which call does not catch.
            if (mMethod.isPresent()) {
                // A failed invocation falls back to mNoOpFallback, which returns null.
                return new MethodWrapperBase<>(instance, mMethod.get(), mNoOpFallback);
            } else {
                // Every call on this wrapper returns null without invoking anything.
                return mNoOpMethodWrapper;
            }
        }
    }

    /**
     * Field wrapper that helps create a field object present only when specified field can be accessed and modified.
     */
    public static class FieldWrapper<T> {
        /**
         * Absent when the field could not be found, so callers check isPresent before get.
         */
        public Optional<Field> field;

        public FieldWrapper(Class<?> clazz, Object instance, String fieldName, boolean ignoreExceptions) {
            try {
                // Looks only at fields declared on clazz itself, including private ones, and not
                // inherited ones.
                field = Optional.<Field>of(clazz.getDeclaredField(fieldName));
            } catch (NoSuchFieldException e) {
                final String errorMessage = "Required field could not be found via reflection: " + fieldName;
                Preconditions.checkState(true, errorMessage);

                // Logs the field name and the class's simple name, so the missing member can be
                // identified from the log alone.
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
}
