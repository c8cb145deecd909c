/*
 * Supplies an entry limit and a concurrency level for an in-memory cache.
 */
package com.amazon.avod.config;

/**
 * Size limits of an in-memory cache.
 */
public interface MemoryCacheConfig {
    int getCacheLimit();

    int getConcurrencyLevel();
}
