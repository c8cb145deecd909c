/*
 * Assembles the chain of schema upgrade actions for the downloads database and logs the download
 * table's columns before applying them. The constructor registers one action per starting version,
 * 1 through 24, so the step from version N sits under key N and the last one, 24 to 25, reaches
 * the version DownloadsDatabase declares. The overridden upgrade queries the download table, logs
 * its column names and closes the cursor, and only then hands the database and the version range
 * to the superclass upgrade.
 */
package com.amazon.avod.userdownload.internal.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.upgrade.SequentialUpgradeManager;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom10To11;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom11To12;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom12To13;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom13To14;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom14To15;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom15To16;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom16To17;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom17To18;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom18To19;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom19To20;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom1To2;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom20To21;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom21To22;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom22To23;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom23To24;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom24To25;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom2To3;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom3To4;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom4To5;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom5To6;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom6To7;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom7To8;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom8To9;
import com.amazon.avod.userdownload.internal.database.upgrade.DownloadsDBUpgradeActionFrom9To10;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;

/**
 * Manages upgrades to the {@link DownloadsDatabase}.
 */
public class DownloadsDatabaseUpgradeManager extends SequentialUpgradeManager {

    public DownloadsDatabaseUpgradeManager(final Context context,
                                           final AppUidManager appUidManager,
                                           final DeviceIdentity deviceIdentity,
                                           final DownloadLocationConfig downloadLocationConfig) {
        // Keys are the version being upgraded from, matching the FromNToN+1 in each action's name:
        // register(1, ...) holds the 1-to-2 step, and nothing is registered under 0 or 25.
        register(1, new DownloadsDBUpgradeActionFrom1To2());
        register(2, new DownloadsDBUpgradeActionFrom2To3());
        register(3, new DownloadsDBUpgradeActionFrom3To4());
        register(4, new DownloadsDBUpgradeActionFrom4To5());
        register(5, new DownloadsDBUpgradeActionFrom5To6());
        // Only the steps keyed 6, 10 and 17 take constructor arguments: appUidManager goes to step
        // 6, deviceIdentity to steps 10 and 17, and context with downloadLocationConfig only to
        // step 17; every other step is built with no arguments.
        register(6, new DownloadsDBUpgradeActionFrom6To7(appUidManager));
        register(7, new DownloadsDBUpgradeActionFrom7To8());
        register(8, new DownloadsDBUpgradeActionFrom8To9());
        register(9, new DownloadsDBUpgradeActionFrom9To10());
        register(10, new DownloadsDBUpgradeActionFrom10To11(deviceIdentity));
        register(11, new DownloadsDBUpgradeActionFrom11To12());
        register(12, new DownloadsDBUpgradeActionFrom12To13());
        register(13, new DownloadsDBUpgradeActionFrom13To14());
        register(14, new DownloadsDBUpgradeActionFrom14To15());
        register(15, new DownloadsDBUpgradeActionFrom15To16());
        register(16, new DownloadsDBUpgradeActionFrom16To17());
        register(17, new DownloadsDBUpgradeActionFrom17To18(context, deviceIdentity, downloadLocationConfig));
        register(18, new DownloadsDBUpgradeActionFrom18To19());
        register(19, new DownloadsDBUpgradeActionFrom19To20());
        register(20, new DownloadsDBUpgradeActionFrom20To21());
        register(21, new DownloadsDBUpgradeActionFrom21To22());
        register(22, new DownloadsDBUpgradeActionFrom22To23());
        register(23, new DownloadsDBUpgradeActionFrom23To24());
        // A schema version 26 would need a step registered under 25 here, together with the
        // version raised in DownloadsDatabase and in the table definitions.
        register(24, new DownloadsDBUpgradeActionFrom24To25());
    }

    @Override
    public void upgrade(final Object database, final int oldVersion, final int newVersion) {
        // The parameter is typed Object, so anything other than an SQLiteDatabase fails here with
        // a ClassCastException before any query runs.
        SQLiteDatabase db = (SQLiteDatabase) database;
        // Get column names before upgrading the database
        final Cursor cursor = db.rawQuery("SELECT * FROM " + DownloadsTable.TABLE_NAME, null);
        // The query runs while the schema is still at oldVersion, so the log shows the columns as
        // they were before any step; getColumnNames needs no rows, so an empty download table
        // still logs its full column list.
        final String columns = Joiner.on(',').join(cursor.getColumnNames());
        // Closed before the upgrade starts, so no cursor on the download table stays open while
        // the steps change it.
        cursor.close();
        DLog.logf("DWNLD DB Columns prior to upgrading the DownloadsDatabase: %s", columns);

        super.upgrade(db, oldVersion, newVersion);
    }
}
