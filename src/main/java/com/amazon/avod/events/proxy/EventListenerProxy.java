package com.amazon.avod.events.proxy;

import android.os.Handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the logic for performing invocations on the event listeners. Can either execute the
 * invocations on all listeners immediately or post them through a Handler. Invocations are held
 * back until dispatching has been started.
 * @param <T> The interface type the listeners must implement
 */
public class EventListenerProxy<T> implements InvocationHandler {
    /** Tracks all references to the desired listeners */
    public final EventListenerList<T> mListenerList;
    /** If set, holds a reference to a handler in which invocations are dispatched through */
    public final Handler mHandler;
    /** A queue of runnables that are executed conditionally */
    public final ConditionalRunnableQueue mConditionalQueue;
    /** Map of primitive return values. */
    public static final Map<Class<?>, Object> mPrimitiveReturnValues = new HashMap<>();

    static {
        // A proxy method with a primitive return type cannot return null without a
        // NullPointerException on unboxing, so these supply a value.
        mPrimitiveReturnValues.put(boolean.class, false);
        mPrimitiveReturnValues.put(long.class, 0);
        mPrimitiveReturnValues.put(int.class, 0);
        mPrimitiveReturnValues.put(short.class, 0);
        mPrimitiveReturnValues.put(byte.class, 0);
        mPrimitiveReturnValues.put(char.class, '0');
        mPrimitiveReturnValues.put(double.class, (double)0);
        mPrimitiveReturnValues.put(float.class, (float)0);
    }


    public EventListenerProxy() {
        mConditionalQueue = new ConditionalRunnableQueue();
        mListenerList = new EventListenerList<>();
        mHandler = null;
    }

    public EventListenerProxy(final Handler targetHandler) {
        mConditionalQueue = new ConditionalRunnableQueue();
        mListenerList = new EventListenerList<>();
        mHandler = targetHandler;
    }


    /**
     * Starts dispatching events to the giving listeners
     *
     * @param listeners The dynamic proxies created for the event listener interfaces
     * @param <T> Can be anything as long as it is a listener interface proxy
     */
    @SafeVarargs
    public static <T> void startDispatchingEvents(final T... listeners) {
        // For each proxy, flips its condition once and runs its queued invocations in arrival
        // order on the calling thread. Later calls for the same proxy do nothing. An argument that
        // is not a proxy makes Proxy.getInvocationHandler throw IllegalArgumentException.
        for (final T listener : listeners) {
            final InvocationHandler handler = Proxy.getInvocationHandler(listener);
            if (handler instanceof EventListenerProxy) {
                final ConditionalRunnableQueue queue = ((EventListenerProxy) handler).mConditionalQueue;
                // The drain holds the same lock invoke uses, so no new invocation can run ahead of
                // the backlog.
                synchronized (queue.mActions) {
                    if (!queue.mIsConditionMet) {
                        queue.mIsConditionMet = true;
                        while (!queue.mActions.isEmpty()) {
                            queue.mActions.poll().run();
                        }
                    }
                }
            }
        }
    }

    @Override
    public Object invoke(final Object proxy,
                         final Method method,
                         final Object[] args) throws Throwable {
        // Every call is captured and either dispatched now or queued until startDispatchingEvents.
        // The caller never receives a listener's return value.
        final EventInvocation invocation = new EventInvocation(method, args);

        final Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                final Handler handler = mHandler;
                // The listener set is locked while iterating. With a handler, the lock covers only
                // the posting, not the listener calls.
                synchronized (mListenerList.mListeners) {
                    for (final T listener : mListenerList.mListeners) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    invocation.doInvoke(listener);
                                }
                            });
                            // With a handler, the call runs later on the handler's thread, one
                            // posted message per listener.
                            continue;
                        }
                        invocation.doInvoke(listener);
                    }
                }
            }
        };

        final ConditionalRunnableQueue queue = mConditionalQueue;
        // The flag check and the enqueue share the drain's lock, so an invocation cannot be queued
        // after the drain finishes and then never run.
        synchronized (queue.mActions) {
            if (queue.mIsConditionMet) {
                dispatch.run();
            } else {
                queue.mActions.add(dispatch);
            }
        }

        // Returns false, zero or '0' for primitive return types and null for all others.
        final Class<?> returnType = method.getReturnType();
        if (mPrimitiveReturnValues.containsKey(returnType)) {
            return mPrimitiveReturnValues.get(returnType);
        }

        return null;
    }

}
