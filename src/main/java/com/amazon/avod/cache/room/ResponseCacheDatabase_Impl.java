/*
 * Room database implementation whose invalidation tracker watches only the ResponseManifest table
 * for changes.
 */
package com.amazon.avod.cache.room;

import androidx.room.InvalidationTracker;

@SuppressWarnings("all")
public class ResponseCacheDatabase_Impl extends ResponseCacheDatabase {

  @Override
  public InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "ResponseManifest");
  }
}
