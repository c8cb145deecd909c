/*
 * Declares local storage operations for watch history as Kotlin suspend functions seen from Java.
 * Each takes a Continuation and returns Object, which is either the result or a suspension marker,
 * with the real result then delivered through the continuation.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching;

import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model.RemoveWatchHistoryFilter;
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model.WatchHistoryItemEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Interface for storing and retrieving the watch history data locally
 */
public interface WatchHistoryLocalDataStore {
    Object getAll(Continuation<? super List<WatchHistoryItemEntity>> continuation);

    Object insertOrUpdate(WatchHistoryItemEntity watchHistoryItem, Continuation<? super Unit> continuation);

    /**
     * Takes a filter and resolves to a List of String, while insertOrUpdate and removeAll resolve
     * to Unit and only signal completion.
     */
    Object remove(RemoveWatchHistoryFilter removeWatchHistoryFilter, Continuation<? super List<String>> continuation);

    Object removeAll(Continuation<? super Unit> continuation);
}
