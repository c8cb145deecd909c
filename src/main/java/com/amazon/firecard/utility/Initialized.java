package com.amazon.firecard.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides a way to listen for initialization events of this interface.
 *
 * @param <T>
 */
public interface Initialized<T> {
    /**
     * Registers the passed in listener to listen for initialization completing.
     * If the interface is already initialized, the callback to the listener will be made
     * synchronously.
     */
    void addInitializationListener(InitializationListener<T> initListener);

    /**
     * Returns true if this entity is fully initialized, false otherwise.
     */
    boolean isInitialized();

    /**
     * Removes a listener from listening for initialization. If the listener is not registered for
     * initialization, the method will do nothing.
     */
    void removeInitializationListener(InitializationListener<T> initListener);

    /**
     * Handles initializing the base elements of an {@link Initialized} object. Does not itself
     * decide that it is initialized.
     */
    class InitializationHandler<T extends Initialized> implements Initialized<T> {
        private final Object initLock = new Object();
        private final ArraySet<InitializationListener<T>> listeners =
                new ArraySet<InitializationListener<T>>();
        private final AtomicInteger initCount;
        private final T initializer;
        
        /**
         * Creates an {@link InitializationHandler} associated with the given initializing entity.
         * The listeners for this object will be called once all of the additional
         * {@link Initialized} objects are initialized.
         * 
         * @param initializer - the entity that owns this {@link InitializationHandler}.  The
         * entity is responsible for calling {@link InitializationHandler#setInitialized()} when it
         * is ready.
         * @param additionalInitialized - {@link Initialized} objects, represent the objects
         * that must complete their initialization before this {@link InitializationHandler} is
         * considered initialized.
         * 
         * @return {@link InitializationHandler}
         */
        public static <T extends Initialized> InitializationHandler<T> create(
                T initializer,
                Initialized<?>... additionalInitialized) {

            // A null array is treated as empty, which leaves a count of 1.
            if(additionalInitialized == null) {
                additionalInitialized = new Initialized<?>[0];
            }

            // The extra 1 is the owner's own setInitialized() call. It is required in addition to
            // one call per dependency.
            final InitializationHandler<T> initHandler = new InitializationHandler<T>(
                    initializer,
                    additionalInitialized.length + 1);
            InitializationListener listener = new InitializationListener() {
                // The weak reference keeps dependencies from holding this handler alive. After it
                // is collected, their callbacks do nothing.
                private final Reference<InitializationHandler<T>> initHandlerRef =
                        new WeakReference<InitializationHandler<T>>(initHandler);

                @Override
                public void onInitialized(Object initialized) {
                    InitializationHandler<T> localInitHandler = initHandlerRef.get();
                    if (localInitHandler != null) {
                        localInitHandler.setInitialized();
                    }
                }
            };

            for(Initialized<?> initObj : additionalInitialized) {
                // A dependency that is already initialized calls back synchronously here, so the
                // count can drop before create returns.
                initObj.addInitializationListener(listener);
            }

            return initHandler;
        }

        private InitializationHandler(T initializer, int initCount) {
            this.initCount = new AtomicInteger(initCount);
            // A null initializer throws a NullPointerException.
            this.initializer = Objects.requireNonNull(initializer);
        }

        public void setInitialized() {
            // Calls beyond the expected count also pass this test. They find the list already
            // cleared, so no listener is notified twice.
            if (initCount.decrementAndGet() <= 0) {
                ArrayList<InitializationListener<T>> listenersCopy = new
                        ArrayList<InitializationListener<T>>(listeners.size());

                // The list is drained under the same lock that addInitializationListener holds. A
                // listener is therefore either drained here or sees isInitialized() true, and none
                // is missed.
                synchronized (initLock) {
                    for (int i = 0; i < listeners.size(); ++i) {
                        listenersCopy.add(listeners.valueAt(i));
                    }
                    listeners.clear();
                }

                // Callbacks run on the copy, outside the lock, so a listener may add or remove
                // listeners while being notified.
                for (int i = 0; i < listenersCopy.size(); ++i) {
                    listenersCopy.get(i).onInitialized(initializer);
                }
            }
        }

        @Override
        public boolean isInitialized() {
            return initCount.get() <= 0;
        }

        @Override
        public void addInitializationListener(final InitializationListener<T> initListener) {
            if (initListener == null) {
                return;
            }

            synchronized(initLock) {
                if (isInitialized()) {
                    // This callback runs synchronously on the caller's thread while initLock is
                    // held.
                    initListener.onInitialized(initializer);
                }
                else {
                    listeners.add(initListener);
                }
            }
        }

        @Override
        public void removeInitializationListener(final InitializationListener<T> initListener) {
            if (initListener == null) {
                return;
            }

            synchronized(initLock) {
                listeners.remove(initListener);
            }
        }
    }

    /**
     * Callback for when an instance finishes initialization.
     *
     * @param <T> The type of object that has finished initialization.
     */
    interface InitializationListener<T> {
        void onInitialized(T initializedObj);
    }
}
