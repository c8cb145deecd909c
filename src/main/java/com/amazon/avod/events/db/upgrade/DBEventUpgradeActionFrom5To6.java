/*
 * Adds each column in NEW_COLUMNS, here only SessionId of type STRING, to the existing events
 * table. Each statement comes from DBSchemaUtils and is logged before it runs. An SQLException is
 * logged and swallowed, so applyUpgrade returns normally, and any columns after the failing one
 * are skipped.
 */
package com.amazon.avod.events.db.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableBiMap;

import java.util.Map;

/**
 * An {@link UpgradeAction} for upgrading the Events table from version 5 to 6.  This upgrade
 * adds a new SessionId column.
 */
public class DBEventUpgradeActionFrom5To6 implements UpgradeAction {
    /**
     * Name and type match the SessionId entry in EventsTable.COLUMNS, so upgraded and newly
     * created tables get the same column.
     */
    public static final Map<String, String> NEW_COLUMNS =
            ImmutableBiMap.of("SessionId", "STRING");

    @Override
    public void applyUpgrade(final Object databaseContext) {
        final SQLiteDatabase db = (SQLiteDatabase) databaseContext;

        try {
            for (final Map.Entry<String, String> columnEntry : NEW_COLUMNS.entrySet()) {
                final String statement = DBSchemaUtils.addColumnStatement(
                        "events",
                        columnEntry.getKey(),
                        columnEntry.getValue());

                DLog.logf("Executing SQL statement: %s", statement);
                db.execSQL(statement);
            }
        } catch (final SQLException exception) {
            DLog.exceptionf(exception, "Adding table");
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ": Adding column "
                + "\"session_id\"";
    }
}
