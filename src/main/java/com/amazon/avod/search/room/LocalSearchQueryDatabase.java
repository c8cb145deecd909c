package com.amazon.avod.search.room;

import androidx.room.RoomDatabase;

/**
 * A database that stores local search queries.
 */
public abstract class LocalSearchQueryDatabase extends RoomDatabase {
}
