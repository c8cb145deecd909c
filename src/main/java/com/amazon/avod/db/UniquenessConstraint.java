package com.amazon.avod.db;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Implementation of DBConstraint that ensures that only one row can contain a specific set of
 * column(s) values.
 */
public class UniquenessConstraint implements DBConstraint {

    /**
     * The columns that must not contain any duplicate values (together). If there are
     * multiple entries in the collection, then each row must have a unique value for the
     * set of columns.
     */
    @Nonnull
    public final ImmutableList<String> mColumns;

    /**
     * Inserted verbatim after ON CONFLICT and not validated here. SQLite accepts ROLLBACK, ABORT,
     * FAIL, IGNORE or REPLACE.
     */
    @Nonnull
    public final String mOnConflict;

    /**
     * Creates a constraint that a set of columns must have a unique value.
     *
     * @param columns      The columns that must not contain any duplicate values (together). If there are multiple entries in the collection, then each row must have a unique value for the set of columns
     * @param onConflict   Describes how a conflict should be resolved (ROLLBACK, ABORT, FAIL etc.).
     */
    public UniquenessConstraint(@Nonnull final ImmutableList<String> columns,
                                @Nonnull final String onConflict) {
        Preconditions.checkNotNull(columns, "columns");
        mColumns = columns;
        Preconditions.checkNotNull(onConflict, "onConflict");
        mOnConflict = onConflict;
        // An empty list would otherwise produce "UNIQUE ()", which SQLite rejects.
        Preconditions.checkArgument(!columns.isEmpty(),
                "Must specify at least one column for uniqueness constraint");
    }

    @Override
    public String toConstraintQuery() {
        // Example: columns [a, b] with "REPLACE" gives "UNIQUE (a, b) ON CONFLICT REPLACE".
        return String.format(Locale.US,
                "UNIQUE (%s) ON CONFLICT %s",
                Joiner.on(", ").join(mColumns),
                mOnConflict);
    }
}
