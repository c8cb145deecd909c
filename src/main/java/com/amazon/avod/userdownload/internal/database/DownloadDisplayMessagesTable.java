package com.amazon.avod.userdownload.internal.database;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.amazon.avod.db.UniquenessConstraint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/**
 * Table holding download messages that should be shown to the user.
 */
public class DownloadDisplayMessagesTable implements DBTable {

    /**
     * Title ID database column.
     */
    public static final String TITLE_ID_COLUMN = "title_id";

    /**
     * Userid database column.
     */
    public static final String USER_ID_COLUMN = "user_id";

    /**
     * Location where the message should be shown.
     */
    public static final String LOCATION_COLUMN = "location";

    /**
     * Actions that need to be taken when the message is shown.
     */
    public static final String ACTIONS_COLUMN = "actions";

    /**
     * Message body.
     */
    public static final String MESSAGE_BODY_COLUMN = "message_body";

    /**
     * Optional message title.
     */
    public static final String MESSAGE_TITLE_COLUMN = "message_title";

    /**
     * Error code type of the message, stored as a String.
     */
    public static final String ERROR_CODE_TYPE_COLUMN = "error_code_type";

    /**
     * Table name.
     */
    public static final String TABLE_NAME = "download_display_messages";

    /**
     * Built at version 25, the same number DownloadsDatabase passes to its superclass. Keep the
     * two in step when the schema version changes.
     */
    public static ImmutableMap<String, String> COLUMNS = getColumnsForVersion(25);

    public static final ImmutableMap<String, String> INDICES = ImmutableMap.<String, String>of();

    /**
     * Constraints for each version of the table.
     */
    public static final ImmutableList<DBConstraint> CONSTRAINTS = ImmutableList
            .<DBConstraint>builder()
            .add(Constraints_V22.SECONDARY_KEY_CONSTRAINT)
            .build();

    /**
     * The version argument is not consulted, so every version yields the same seven columns. They
     * come in the order put below, because ImmutableMap keeps insertion order. Putting the same
     * column name twice makes build() throw.
     */
    public static ImmutableMap<String, String> getColumnsForVersion(final int version) {
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();
        builder.put(TITLE_ID_COLUMN, "TEXT NOT NULL");
        builder.put(USER_ID_COLUMN, "TEXT NOT NULL");
        builder.put(LOCATION_COLUMN, "TEXT NOT NULL");
        // Only actions, message_title and error_code_type may hold null. Every other column here
        // is declared NOT NULL.
        builder.put(ACTIONS_COLUMN, "INTEGER");
        builder.put(MESSAGE_BODY_COLUMN, "TEXT NOT NULL");
        builder.put(MESSAGE_TITLE_COLUMN, "TEXT");
        builder.put(ERROR_CODE_TYPE_COLUMN, "TEXT");

        return builder.build();
    }

    @Override
    public ImmutableMap<String, String> getColumns() {
        return COLUMNS;
    }

    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return CONSTRAINTS;
    }

    @Override
    public ImmutableMap<String, String> getIndexes() {
        return INDICES;
    }

    @Override
    public String getCleanUpWhereClause() {
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Database constraints for V22.
     */
    public static class Constraints_V22 {
        /**
         * A row is unique on title, user and location taken together, with "REPLACE" passed to the
         * constraint. The same title may therefore have one row per location for each user.
         */
        public static final DBConstraint SECONDARY_KEY_CONSTRAINT =
                new UniquenessConstraint(
                        ImmutableList.of(TITLE_ID_COLUMN, USER_ID_COLUMN, LOCATION_COLUMN),
                        "REPLACE");
    }
}
