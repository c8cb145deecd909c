/*
 * Final class with no members, so it offers nothing to call.
 */
package com.amazon.imdb.tv.metrics.minerva;

public final class MinervaClientFactory {
}
