package com.amazon.avod.events.proxy;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Objects;

/**
 * Provides the ability to generate dynamic proxies which will dispatch listener events using the
 * parent application's main thread.
 */
public class HandlerBasedListenerProxyFactory {
    /** Handler providing the thread used for immediate UI operations */
    public final Handler mMainThreadHandler;

    public HandlerBasedListenerProxyFactory() {
        // The main looper, so posted invocations run on the application's main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * The new proxy has no listeners and holds invocations until startDispatchingEvents.
     * listenerClass must be an interface, as Proxy.newProxyInstance requires.
     */
    public static <T> T createProxy(final Class<T> listenerClass,
                                     final Handler targetHandler) {
        Objects.requireNonNull(targetHandler);

        return (T) Proxy.newProxyInstance(listenerClass.getClassLoader(),
                                          new Class[]{ listenerClass },
                                          new EventListenerProxy<T>(targetHandler));
    }

    /**
     * Provides a new dynamic proxy object which will dispatch all events to the UI thread and include the
     * desired listener. To start dispatching the events to all listeners, use
     * {@link EventListenerProxy#startDispatchingEvents}.
     *
     * @param listenerClass The interface class for event listeners
     * @param newListener The desired listener to add to the proxy
     * @param <T> Can be anything as long as it is a listener interface
     * @return A proxy to the listener class which will dispatch listener events using the UI
     * thread
     */
    public <T> T createUiProxy(final Class<T> listenerClass,
                               final T newListener) {
        // The listener is added after the proxy is created. Invocations made before dispatching
        // starts stay queued, and when they run they iterate the then-current listeners, so this
        // one still receives them.
        final T listenerProxy = createProxy(listenerClass, mMainThreadHandler);
        final InvocationHandler handler = Proxy.getInvocationHandler(listenerProxy);
        if (handler instanceof EventListenerProxy) {
            ((EventListenerProxy)handler).mListenerList.mListeners.add(newListener);
        }

        return listenerProxy;
    }
}
