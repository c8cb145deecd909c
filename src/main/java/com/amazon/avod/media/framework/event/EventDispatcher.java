package com.amazon.avod.media.framework.event;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.HashSet;
import java.util.Set;

/**
 * This class encapsulates an {@link EventBus} and the task of routing events to registered listeners.
 */
public abstract class EventDispatcher {
    
    /* EventBus */
    private final EventBus mBus;
    
    /* EventListener Registrs */
    private final Set<Object> mListeners = new HashSet<>();
    /**
     * These are linked dispatchers; every posted event is forwarded to each of them.
     */
    private final Set<EventDispatcher> mEventDispatchers = new HashSet<>();

    /**
     * Public Constructor
     * 
     * @param bus {@link EventBus}
     */
    public EventDispatcher(final EventBus bus) {
        this.mBus = bus;
    }

    /**
     * Release resources held by the EventDispatcher (no further events should be dispatched
     * after shutdown).
     */
    public void shutdown() {
        // Listeners are unregistered from the bus before the set is cleared, so the bus holds none
        // of them afterwards.
        synchronized (mListeners) {
            for (final Object listener: mListeners) {
                this.mBus.unregister(listener);
            }
            
            this.mListeners.clear();
        }
        
        // Linked dispatchers are only unlinked here, not shut down.
        synchronized (this.mEventDispatchers) {
            // Unlink all remaining EventDispatchers
            this.mEventDispatchers.clear();
        }
    }

    /**
     * Posts an {@code eventObject} to all listeners
     * 
     * @param eventObject The event object.
     */
    public void postEvent(final Object eventObject) {
        synchronized (mListeners) {
            // Events reach the bus only while this dispatcher has listeners of its own; otherwise
            // posting here is a no-op.
            if (!this.mListeners.isEmpty()) {
                this.mBus.post(eventObject);
            }
        }
        synchronized (this.mEventDispatchers) {
            // Forward to the linked EventDispatchers regardless of whether the current EventDispatcher has
            // its own registered listeners.
            for (EventDispatcher dispatcher: this.mEventDispatchers) {
                // Forwarding is recursive and runs while holding this lock, so links must not form
                // a cycle, or posting recurses without end.
                dispatcher.postEvent(eventObject);
            }
        }
    }

    /**
     * Registers an wrapped {@link EventDispatcher}.
     * 
     * @param eventDispatcher {@link EventDispatcher} to link. If null, a NPE is thrown.
     */
    public void registerEventBus(final EventDispatcher eventDispatcher) {
        Preconditions.checkNotNull(eventDispatcher, "eventDispatcher");
        synchronized (this.mEventDispatchers) {
            if (!this.mEventDispatchers.contains(eventDispatcher)) {
                this.mEventDispatchers.add(eventDispatcher);
            }
        }
    }

    /**
     * Registers an EventBus handler.
     * 
     * @param handler Handler to register with the {@link #mBus}.
     */
    public void registerEventBusHandler(final Object handler) {
        synchronized (mListeners) {
            // The set check keeps the bus in step with mListeners. A handler is registered with
            // the bus once and unregistered once; Guava's EventBus throws IllegalArgumentException
            // when unregistering a handler it does not hold.
            if (!mListeners.contains(handler)) {
                mListeners.add(handler);
                mBus.register(handler);
            }
        }
    }

    /**
     * Unregisters a wrapped {@link EventDispatcher}.
     * 
     * @param evendDispatcher {@link EventDispatcher} to unregister. If null, a NPE is thrown.
     */
    public void unregisterEventBus(final EventDispatcher evendDispatcher) {
        Preconditions.checkNotNull(evendDispatcher, "eventDispatcher");
        synchronized (mEventDispatchers) {
            if (this.mEventDispatchers.contains(evendDispatcher)) {
                this.mEventDispatchers.remove(evendDispatcher);
            }
        }
    }

    /**
     * Unregisters the EventBus {@code handler}.
     * 
     * @param handler Handler to unregister with the {@link #mBus}.
     */
    public void unregisterEventBusHandler(final Object handler) {
        synchronized (mListeners) {
            if (mListeners.contains(handler)) {
                mListeners.remove(handler);
                mBus.unregister(handler);
            }
        }
    }

}
