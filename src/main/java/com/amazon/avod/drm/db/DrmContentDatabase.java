package com.amazon.avod.drm.db;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * DrmContentDatabase holds the DRM content and DRM owner tables.
 */
@Deprecated
public class DrmContentDatabase extends ADatabaseInstance {

    /**
     * Database version.
     */
    private static final int  DATABASE_VERSION_3 = 3;

    public DrmContentDatabase() {
        // Version 3 is the schema that includes DrmOwnerTable, which the 2-to-3 upgrade step
        // creates. Both tables added here describe that schema.
        super("drm", DATABASE_VERSION_3, ADatabaseInstance.Scope.GLOBAL);

        addTable(new DrmContentTable());
        addTable(new DrmOwnerTable());
    }
}
