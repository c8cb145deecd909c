/*
 * Declares an empty final class with no fields, methods or declared constructors.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model;

public final class WatchHistoryItemKt
{
}
