/*
 * Room database subclass whose invalidation tracker watches the LocalSearchQuery table.
 */
package com.amazon.avod.search.room;

import androidx.room.InvalidationTracker;

public class LocalSearchQueryDatabase_Impl extends LocalSearchQueryDatabase {
  @Override
  public InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "LocalSearchQuery");
  }
}
