/*
 * Abstract Room database base type; it declares no members of its own.
 */
package com.amazon.avod.cache.room;

import androidx.room.RoomDatabase;

public abstract class ResponseCacheDatabase extends RoomDatabase { }
