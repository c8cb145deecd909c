/*
 * Declares the downloads database, named "downloads" at schema version 25 with global scope, and
 * fills the inherited dbTables list with nine table definitions.
 */
package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.ADatabaseInstance;
import com.amazon.avod.db.DBTable;

/**
 * Database for user downloads.
 */
public class DownloadsDatabase extends ADatabaseInstance {
    public static final ADatabaseInstance.Scope DATABASE_SCOPE = ADatabaseInstance.Scope.GLOBAL;

    public DownloadsDatabase() {
        // The 25 here must match the getColumnsForVersion(25) calls in the table classes and the
        // last upgrade step, registered under key 24 in DownloadsDatabaseUpgradeManager; raising
        // one without the others leaves the declared schema and the upgrade chain out of step.
        super("downloads", 25, DATABASE_SCOPE);

        DBTable downloadsTable = new DownloadsTable();
        dbTables.add(downloadsTable);

        DBTable drm = new DrmTable();
        dbTables.add(drm);

        DBTable titleMetadata = new TitleMetadataTable();
        dbTables.add(titleMetadata);

        DBTable titleOffer = new TitleOffersTable();
        dbTables.add(titleOffer);

        DBTable seasonMetadata = new SeasonMetadataTable();
        dbTables.add(seasonMetadata);

        DBTable seasonOffer = new SeasonOffersTable();
        dbTables.add(seasonOffer);

        DBTable seriesMetadata = new SeriesMetadataTable();
        dbTables.add(seriesMetadata);

        DBTable seriesOffer = new SeriesOffersTable();
        dbTables.add(seriesOffer);

        DBTable downloadDisplayMessagesTable = new DownloadDisplayMessagesTable();
        dbTables.add(downloadDisplayMessagesTable);
    }
}
