/*
 * Declares an empty final class with no fields or methods.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model;

public final class WatchHistoryItemEntityKt {}
