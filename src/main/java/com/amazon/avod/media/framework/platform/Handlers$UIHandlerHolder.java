package com.amazon.avod.media.framework.platform;

import android.os.Handler;
import android.os.Looper;

public class Handlers$UIHandlerHolder {
    /**
     * There is one main-looper Handler per process, and runnables posted to it run on the UI
     * thread in post order.
     */
    public static Handler INSTANCE = new Handler(Looper.getMainLooper());

    private Handlers$UIHandlerHolder() {
    }
}
