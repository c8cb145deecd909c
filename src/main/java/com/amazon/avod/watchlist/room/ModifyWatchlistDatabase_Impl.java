/*
 * Supplies Room's invalidation tracker for this database, observing changes to the
 * ModifyWatchlistRequest table only.
 */
package com.amazon.avod.watchlist.room;

import androidx.room.InvalidationTracker;

public class ModifyWatchlistDatabase_Impl extends ModifyWatchlistDatabase {
  @Override
  public InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "ModifyWatchlistRequest");
  }
}
