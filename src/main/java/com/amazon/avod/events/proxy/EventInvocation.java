/*
 * Captures a method and its arguments once, so the same call can be replayed on every listener
 * through reflection.
 */
package com.amazon.avod.events.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One call made on a listener proxy, replayed on each listener.
 */
public class EventInvocation {
    public final Method mMethod;
    public final Object[] mArgs;

    public EventInvocation(final Method method, final Object[] args) {
        mMethod = method;
        // mArgs may be null for a method with no parameters; Method.invoke accepts null for that
        // case.
        mArgs = args;
    }

    public void doInvoke(final Object listener) {
        try {
            mMethod.invoke(listener, mArgs);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Rethrows the listener's own exception as the cause of an unchecked exception, rather
            // than the reflection wrapper.
            throw new RuntimeException(e.getCause());
        }
    }
}
