package com.amazon.avod.userdownload.internal.database.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.internal.database.DownloadsTable;
import com.amazon.avod.userdownload.internal.database.DrmTable;
import com.amazon.avod.userdownload.internal.database.TitleMetadataTable;
import com.amazon.avod.userdownload.internal.database.TitleOffersTable;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Upgrade from DB version 13 to DB version 14
 *
 * In this step, we copy the data in the download & title_offer tables that needs to be preserved
 * to the download_data & title_offer_data temp tables, drop the columns of the download, drm and
 * title tables that are no longer part of the version 14 schema, and then restore the copied data.
 * All statements run in a single transaction.
 *
 */
public class DownloadsDBUpgradeActionFrom13To14 implements UpgradeAction {
    /**
     * Passed when creating the backup tables so the temp copies carry no constraints.
     */
    public static final ImmutableList<DBConstraint> NO_CONSTRAINTS = ImmutableList.of();

    /**
     * Order matters. Backups must be filled before columns are dropped, and restores must follow
     * the drops because they read from the backup tables. Everything runs in one transaction, so
     * any SQLException rolls back every statement and the tables keep their previous layout.
     */
    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
    	/*
    	 * Alter table by adding data to temp table, dropping columns, re-adding columns and then
    	 * re-adding previous data, in that order.
    	 */
    	final SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");
        // Collects every statement in execution order. Nothing runs until the list is complete.
        final ImmutableList.Builder<String> reAddAndFinishCopyStatementsBuilder = ImmutableList.builder();

        //(Download & Title_Offer) Create backup/temp table statements. Also copy the existing data from the tables that have to be retained
        reAddAndFinishCopyStatementsBuilder.addAll(DBSchemaUtils.createBackupTableStatements("download", 
        		                          "download_data", DownloadsTable.getColumnsForVersion(14), NO_CONSTRAINTS, true));
        
        // The version 14 column sets decide what is backed up and which columns survive the drops.
        // Download and title keep their version 14 constraints and indexes, while drm is rebuilt
        // with none.
        reAddAndFinishCopyStatementsBuilder.addAll(DBSchemaUtils.createBackupTableStatements("title_offer", 
                                  "title_offer_data", TitleOffersTable.getColumnsForVersion(14), NO_CONSTRAINTS, true));
        
        //(Download/DRM/Title) Fetch the statements to drop the given columns on the corresponding tables
        reAddAndFinishCopyStatementsBuilder.addAll(
        		DBSchemaUtils.dropColumnStatements("download", DownloadsTable.getColumnsForVersion(14), 
        				                          DownloadsTable.getConstraintsForVersion(14), DownloadsTable.getIndexesForVersion(14))).addAll(
        		DBSchemaUtils.dropColumnStatements("drm", DrmTable.getColumnsForVersion(14), 
                                                   new ImmutableList.Builder<DBConstraint>().build(), new ImmutableMap.Builder<String, String>().build())).addAll(
        		DBSchemaUtils.dropColumnStatements("title", TitleMetadataTable.getColumnsForVersion(14), 
                                                   new ImmutableList.Builder<DBConstraint>().add(TitleMetadataTable.Constraints_V1.SEASON_ASIN_FOREIGN_KEY).build(), TitleMetadataTable.getIndexesForVersion(14)));

        //(Title_Offer/Download) Create and then Re-add data statements
        reAddAndFinishCopyStatementsBuilder.addAll(
        		DBSchemaUtils.createRestoreDataStatements("title_offer", 
        				"title_offer_data", TitleOffersTable.getColumnsForVersion(14))).addAll(
        		DBSchemaUtils.createRestoreDataStatements("download",
        				"download_data", DownloadsTable.getColumnsForVersion(14)));

        final ImmutableList<String> subsequentSqlStatements = reAddAndFinishCopyStatementsBuilder.build();
        try {
            database.beginTransaction();
            for (final String statement : subsequentSqlStatements) {
                DLog.logf("DWNLD DB Executing SQL statement: %s", statement);
                database.execSQL(statement);
            }
            // Reached only when every statement succeeded. Without it, endTransaction rolls back.
            database.setTransactionSuccessful();
        } catch (final SQLException ex) {
            // Logged and not rethrown, so the caller continues after a rollback.
            DLog.exceptionf(ex, "DWNLD DB Failed upgrade: %s", this);
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public String toString() {
        return DownloadsDBUpgradeActionFrom13To14.class.getSimpleName() + ": repairing tables";
    }
}
