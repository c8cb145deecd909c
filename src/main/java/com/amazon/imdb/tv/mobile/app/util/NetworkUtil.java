package com.amazon.imdb.tv.mobile.app.util;

import com.amazon.imdb.tv.logging.PIIAwareLoggerKt;

import kotlin.Lazy;

/**
 * Network utilities to help validate various network conditions
 */
public final class NetworkUtil {

    public static final NetworkUtil INSTANCE = new NetworkUtil();

    /**
     * Kotlin Lazy creates the logger on the first getValue call, not at class load.
     */
    public static final Lazy logger$delegate = PIIAwareLoggerKt.piiAwareLogger(INSTANCE);

    private NetworkUtil() { }
}
