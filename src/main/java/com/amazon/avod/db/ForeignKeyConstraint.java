package com.amazon.avod.db;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Implementation of DBConstraint which ensures that the column(s) in this table are
 * all present in the referenced table.
 */
public class ForeignKeyConstraint implements DBConstraint {

    /**
     * The column(s) in *this* table that must exist in the referenced table
     */
    @Nonnull
    public final String mColumn;

    /**
     * The name of the referenced table
     */
    @Nonnull
    public final String mChildTable;

    /**
     * The optional column of the referenced table.
     */
    @Nonnull
    public final Optional<String> mChildTableColumn;

    /**
     * Creates a ForeignKeyConstraint from a set of columns from this table, that must exist
     * in the referenced table
     *
     * @param column                     The column in this table that must exist in the referenced table
     * @param parentTable                The name of the referenced table
     */
    public ForeignKeyConstraint(@Nonnull final String column,
                                @Nonnull final String parentTable) {
        Preconditions.checkNotNull(column, "column");
        mColumn = column;
        Preconditions.checkNotNull(parentTable, "childTable");
        mChildTable = parentTable;
        // This constructor always leaves the referenced column absent, so the query names only the
        // table. SQLite then matches against that table's primary key.
        mChildTableColumn = Optional.absent();
    }

    @Override
    public String toConstraintQuery() {
        final String childTableExpression;
        if (mChildTableColumn.isPresent()) {
            childTableExpression = String.format(Locale.US, "%s(%s)", mChildTable, mChildTableColumn.get());
        } else {
            childTableExpression = mChildTable;
        }
        // Example: column "show_id", table "shows" gives "FOREIGN KEY (show_id) REFERENCES shows".
        // With a column "id" it would be "REFERENCES shows(id)".
        return String.format(Locale.US, "FOREIGN KEY (%s) REFERENCES %s", mColumn, childTableExpression);
    }
}
