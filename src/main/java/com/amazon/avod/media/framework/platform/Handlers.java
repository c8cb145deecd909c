/*
 * Non-instantiable holder of process-wide handlers. The nested holder class builds its main-looper
 * Handler when the class is initialised, which happens on the first access to INSTANCE.
 */
package com.amazon.avod.media.framework.platform;

import android.os.Handler;
import android.os.Looper;

/**
 * Shared Android handlers of the media system.
 */
public final class Handlers {
    private Handlers() {
    }

    /** Lazily created holder of the main-looper handler. */
    public static class UIHandlerHolder {
        /**
         * There is one main-looper Handler per process, and runnables posted to it run on the UI
         * thread in post order.
         */
        public static Handler INSTANCE = new Handler(Looper.getMainLooper());

        private UIHandlerHolder() {
        }
    }
}
