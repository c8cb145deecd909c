package com.amazon.avod.media.contentcache.db;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * Provides a concrete implementation for the {@link ADatabaseInstance}.
 */
public class CachedContentDatabase extends ADatabaseInstance
{
    public CachedContentDatabase() {
        // Only update the schema version when the schema this class manages changes and needs to be upgraded
        super("dbcachedcontent", 23, ADatabaseInstance.Scope.GLOBAL);
        // This table describes schema version 23, the target of the last upgrade step, 22 to 23.
        this.addTable(new CachedContentTable());
    }
}
