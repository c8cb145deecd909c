package com.amazon.imdb.tv.mobile.app.util;

import app.core.shared.common.logging.CoroutineHelpersKt;

import kotlin.Lazy;

/**
 * Network utilities to help validate various network conditions
 */
public final class NetworkUtil {

    public static final NetworkUtil INSTANCE = new NetworkUtil();

    /**
     * Kotlin Lazy creates the logger on the first getValue call, not at class load.
     */
    public static final Lazy logger$delegate = CoroutineHelpersKt.piiAwareLogger(INSTANCE);

    private NetworkUtil() { }
}
