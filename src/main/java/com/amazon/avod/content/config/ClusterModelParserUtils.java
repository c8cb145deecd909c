/*
 * Holds a shared list of four -1.0 values, created once alongside the singleton instance in the
 * static initializer.
 */
package com.amazon.avod.content.config;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ClusterModelParserUtils {
    public static final ClusterModelParserUtils INSTANCE;
    public static final List<Double> DEFAULT_NETWORK_STATS;

    private ClusterModelParserUtils() {
    }

    static {
        INSTANCE = new ClusterModelParserUtils();
        DEFAULT_NETWORK_STATS = CollectionsKt.listOf(-1.0D, -1.0D, -1.0D, -1.0D);
    }
}
