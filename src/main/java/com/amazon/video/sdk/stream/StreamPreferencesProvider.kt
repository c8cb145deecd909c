/*
 * Supplies an ordered list of preferences of any type on each call.
 */
package com.amazon.video.sdk.stream

/**
 * Gives the current stream preferences, best first.
 */
interface StreamPreferencesProvider<T> {
    fun get(): List<T>
}
