package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * Database holding the playback download and DRM tables.
 */
public class PlaybackDownloadsDatabase extends ADatabaseInstance {
    private static final String DATABASE_NAME = "playback_downloads";

    /**
     * Current database version.
     */
    public static final int VERSION = 31;

    public PlaybackDownloadsDatabase() {
        super(DATABASE_NAME, VERSION, Scope.GLOBAL);

        // DrmTable is added before the table whose foreign key refers to it.
        addTable(new DrmTable());
        addTable(new PlaybackDownloadsTable());
    }
}
