/*
 * Adds the AccountId and ProfileId columns to the events table, then creates the profile index
 * over type, account, profile, ASIN and session. Statements run in order and are logged first. The
 * index comes last because it needs both new columns. Any SQLException stops the remaining steps
 * and is only logged, so applyUpgrade does not throw for it.
 */
package com.amazon.avod.events.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * An {@link UpgradeAction} for upgrading the Events table from version 6 to 7.  This upgrade
 * adds new AccountId and ProfileId columns and a profile index.
 */
public class DBEventUpgradeActionFrom6To7 implements UpgradeAction {
    /**
     * ImmutableMap keeps this order, so AccountId is added before ProfileId.
     */
    public static final Map<String, String> NEW_COLUMNS = ImmutableMap.of(
                "AccountId", "STRING",
                "ProfileId", "STRING");

    @Override
    public void applyUpgrade(final Object databaseContext) {
        final SQLiteDatabase db = (SQLiteDatabase)databaseContext;

        try {
            for (final Map.Entry<String, String> columnEntry : NEW_COLUMNS.entrySet()) {
                final String statement = DBSchemaUtils.addColumnStatement(
                        "events",
                        columnEntry.getKey(),
                        columnEntry.getValue());

                DLog.logf("Executing SQL statement: %s", statement);
                db.execSQL(statement);
            }

            // SQLite column names are case-insensitive, so this lower-case list names the same
            // columns as EventsTable's Profile index entry.
            final String indexStatement = DBSchemaUtils.createIndexStatement(
                    "events",
                    "profile",
                    "(type, accountid, profileid, asin, sessionid)");
            DLog.logf("Executing SQL statement: %s", indexStatement);
            db.execSQL(indexStatement);
        }
        catch (final SQLException exception) {
            DLog.exceptionf(exception, "Upgrade table");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": Adding column "
                + "\"account_id\" and \"profile_id\"";
    }
}
