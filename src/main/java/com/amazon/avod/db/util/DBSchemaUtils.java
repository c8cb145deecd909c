package com.amazon.avod.db.util;

import com.amazon.avod.db.DBConstraint;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utilities for DB Schema data
 */
public class DBSchemaUtils {
    /**
     * The function holds no state and its constructor is private, so this shared instance is the
     * only one.
     */
    public static final Function<Map.Entry<String, String>, String> TABLE_COLUMNS_FUNCTION = new TableColumnsFunction();

    /**
     * Returns a query that adds a new column to an already existing table
     *
     * ALTER TABLE my_table ADD COLUMN column2 VARCHAR(80) ...
     */
    public static String addColumnStatement(final String tableName, final String columnName, final String columnType) {
        // Names and type are concatenated without quoting or escaping, so callers must pass valid
        // SQL text. Example: "ALTER TABLE t ADD COLUMN c INTEGER".
        final StringBuilder alterTableAddColumn = new StringBuilder();
        alterTableAddColumn.append("ALTER TABLE ").append(tableName)
                .append(" ADD COLUMN ").append(columnName)
                .append(" ").append(columnType);
        return alterTableAddColumn.toString();
    }

    /**
     * Returns a query that adds a new column to an already existing table
     *
     * ALTER TABLE my_table ADD COLUMN column2 VARCHAR(80) DEFAULT "defaultValueSetHere"
     */
    public static String addColumnStatement(final String tableName, final String columnName, final String columnType,
                                            final String defaultValue) {
        // defaultValue is appended raw, so a text default must carry its own quotes, e.g.
        // "'none'".
        return addColumnStatement(tableName, columnName, columnType) + " DEFAULT " + defaultValue;
    }

    /**
     * Method which takes in information required to build a "create index query."
     *
     * @param tableName The table which you want to create the index on.
     * @param indexName The name you want to assign to your index.
     * @param columns String of columns you want to include on your index.
     *
     * @return String object which represents a query used to create an index.
     */
    public static String createIndexStatement(final String tableName, final String indexName, final String columns) {
        // No space is added before columns, so the value must begin with "(" or a space. Example:
        // "(a, b)" gives "CREATE INDEX idx ON t(a, b)".
        return "CREATE INDEX " + indexName + " ON " + tableName + columns;
    }

    /**
     * Builds a {@code CREATE TABLE} statement for the given table name, columns to create, and
     * constraints.
     *
     * @param tableName            The name of the table to create
     * @param tableColumns         A {@code Map} containing the columns needed for the creation of
     *                                     the {@code tableName} table. The key represents the column name,
     *                                     and the value represents the column type.
     * @param constraints          Any constraints on the table.
     *
     * @return Create table statement as a string
     */
    @Nonnull
    public static String createTableStatement(@Nonnull final String tableName,
                                              @Nonnull final Map<String, String> tableColumns,
                                              @Nonnull final ImmutableList<DBConstraint> constraints) {
        Preconditions.checkNotNull(tableName, "tableName");
        Preconditions.checkNotNull(tableColumns, "tableColumns");
        Preconditions.checkNotNull(constraints, "constraints");

        // A lazy view over the map. Column order in the table follows the map's iteration order,
        // so pass an ordered map when order matters.
        final Collection<String> tableColumnsCollection =
                Collections2.transform(tableColumns.entrySet(), TABLE_COLUMNS_FUNCTION);

        final StringBuilder createTable = new StringBuilder();
        createTable.append("CREATE TABLE ").append(tableName).append(" (");

        Joiner.on(", ").appendTo(createTable, tableColumnsCollection);
        for (final DBConstraint constraint : constraints) {
           // Each constraint follows the columns after " , ". Example: "CREATE TABLE t (id
           // INTEGER, name TEXT , UNIQUE (id) ON CONFLICT REPLACE)".
           createTable.append(" , ").append(constraint.toConstraintQuery());
        }

        createTable.append(')');

        return createTable.toString();
    }

    /**
     * Statements that make {@code backupTableName} with the given columns and, when
     * {@code copyData} is set, copy those columns of every row of {@code tableName} into it.
     */
    @Nonnull
    public static ImmutableList<String> createBackupTableStatements(@Nonnull final String tableName,
            @Nonnull final String backupTableName, @Nonnull final Map<String, String> columns,
            @Nonnull final ImmutableList<DBConstraint> constraints, final boolean copyData) {
        final ImmutableList.Builder<String> statements = ImmutableList.builder();
        statements.add(createTableStatement(backupTableName, columns, constraints));
        if (copyData) {
            statements.add(copyRowsStatement("INSERT", backupTableName, tableName, columns));
        }
        return statements.build();
    }

    /**
     * Statements that copy the rows kept in {@code backupTableName} back into {@code tableName},
     * replacing rows with the same key, and then drop the backup.
     */
    @Nonnull
    public static ImmutableList<String> createRestoreDataStatements(@Nonnull final String tableName,
            @Nonnull final String backupTableName, @Nonnull final Map<String, String> columns) {
        return ImmutableList.of(copyRowsStatement("INSERT OR REPLACE", tableName, backupTableName, columns),
                "DROP TABLE " + backupTableName);
    }

    /**
     * Statements that rebuild {@code tableName} with only the given columns (SQLite cannot drop a
     * column): its rows go through a temporary table, then its constraints and indexes are made
     * again.
     */
    @Nonnull
    public static ImmutableList<String> dropColumnStatements(@Nonnull final String tableName,
            @Nonnull final Map<String, String> columns, @Nonnull final ImmutableList<DBConstraint> constraints,
            @Nonnull final Map<String, String> indexes) {
        final String temporaryTableName = tableName + "_temp";
        final ImmutableList.Builder<String> statements = ImmutableList.builder();
        statements.addAll(createBackupTableStatements(tableName, temporaryTableName, columns, ImmutableList.of(), true));
        statements.add("DROP TABLE " + tableName);
        statements.add(createTableStatement(tableName, columns, constraints));
        statements.addAll(createRestoreDataStatements(tableName, temporaryTableName, columns));
        for (final Map.Entry<String, String> index : indexes.entrySet()) {
            statements.add(createIndexStatement(tableName, index.getKey(), index.getValue()));
        }
        return statements.build();
    }

    private static String copyRowsStatement(final String insert, final String toTableName, final String fromTableName,
            final Map<String, String> columns) {
        final String columnNames = Joiner.on(", ").join(columns.keySet());
        return insert + " INTO " + toTableName + " (" + columnNames + ") SELECT " + columnNames + " FROM " + fromTableName;
    }

    /**
     * Transforms the Entry from the map into columnName columnType -- e.g.
     * "columnName VARCHAR(256) NOT NULL"
     */
    public static class TableColumnsFunction implements Function<Map.Entry<String, String>, String> {
        private TableColumnsFunction() { }

        @Override
        public String apply(@Nullable final Map.Entry<String, String> input) {
            // Key and value joined by one space, e.g. "id" -> "INTEGER PRIMARY KEY" gives "id
            // INTEGER PRIMARY KEY".
            return input.getKey() + " " + input.getValue();
        }
    }
}
