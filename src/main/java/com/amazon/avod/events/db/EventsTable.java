/*
 * Describes the events table schema as data: column names map to SQL types, index names map to
 * their column lists, and there are no constraints and no clean-up clause. One shared instance is
 * created lazily through a synchronized getter. The columns and indexes include SessionId,
 * AccountId, ProfileId and the profile index, which the 5-to-6 and 6-to-7 upgrade actions add to
 * older tables.
 */
package com.amazon.avod.events.db;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * Defines all the columns, indices, and constraints for the events table of the database.
 */
public class EventsTable implements DBTable {
    /* Column constants */
    /** All fields in the events table */
    public static final ImmutableMap<String, String> COLUMNS;
    public static final ImmutableMap<String, String> INDICES;
    static {
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        // ImmutableMap keeps insertion order, so getColumns lists columns in this order. _id is
        // SQLite's integer row key, which BatchedEventHelper orders child rows by.
        builder.put("_id", "INTEGER PRIMARY KEY")
               .put("ASIN", "STRING")
               .put("Name", "STRING")
               .put("Type", "STRING")
               .put("SessionId", "STRING")
               .put("Priority", "INTEGER")
               .put("Body", "STRING")
               .put("Timestamp", "INTEGER")
               .put("RetryCount", "INTEGER")
               .put("Processed", "INTEGER")
               .put("AccountId", "STRING")
               .put("ProfileId", "STRING");
        COLUMNS = builder.build();

        final ImmutableMap.Builder<String, String> indicesBuilder = new ImmutableMap.Builder<>();
        // Each value is a parenthesised column list such as "(ASIN)", the same form the 6-to-7
        // upgrade passes to createIndexStatement.
        indicesBuilder.put("ASIN", String.format(Locale.US, "(%s)", "ASIN"));
        indicesBuilder.put("Type", String.format(Locale.US, "(%s)", "Type"));
        indicesBuilder.put("Priority", String.format(Locale.US, "(%s)", "Priority"));
        indicesBuilder.put("Processed", String.format(Locale.US, "(%s)", "Processed"));
        // Composite index that formats to "(Type, AccountId, ProfileId, ASIN, SessionId)", with
        // Type leading.
        indicesBuilder.put(
                "Profile",
                String.format(
                        Locale.US,
                        "(%s, %s, %s, %s, %s)",
                        "Type",
                        "AccountId",
                        "ProfileId",
                        "ASIN",
                        "SessionId"
                )
        );
        INDICES = indicesBuilder.build();
    }

    public static EventsTable instance;
    private EventsTable() {
    }

    /**
     * Synchronized so that two threads calling it first at the same moment cannot each build an
     * instance.
     */
    public static synchronized EventsTable getInstance() {
        if (instance == null) {
            instance = new EventsTable();
        }

        return instance;
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return ImmutableList.of();
    }

    @Override
    public String getTableName() {
        return "events";
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }
}
