/*
 * Describes the mediaReport table's schema for the DBTable interface: column names mapped to SQL
 * type clauses, one index on id, no constraints and no cleanup clause. The constructor builds both
 * maps once, and the getters return them unchanged.
 */
package com.amazon.avod.media.events.dao;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/*
 * Here is the schema for media report table.
 *
 * id | appInstanceId | payload
 *
 * id            : id for reports, monotonically increasing.
 *
 * appInstanceId : id of the run of the app.
 *
 * payload       : report data.
 *
 */
public class MediaReportTable implements DBTable {

    public final ImmutableMap<String, String> mColumns;
    public final ImmutableMap<String, String> mIndexes;

    public MediaReportTable() {
        final ImmutableMap.Builder<String,String> columnsMapBuilder = new ImmutableMap.Builder<String,String>();
        // In SQLite this column aliases the rowid, and AUTOINCREMENT keeps each new id above any
        // id ever used, even after rows are deleted.
        columnsMapBuilder.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        columnsMapBuilder.put("appInstanceId", "TEXT");
        columnsMapBuilder.put("payload", "TEXT NOT NULL");
        mColumns = columnsMapBuilder.build();

        final ImmutableMap.Builder<String, String> indexMapBuilder = new ImmutableMap.Builder<String, String>();
        // Each value is the parenthesized column list that forms that index's key.
        indexMapBuilder.put("id", "(id)");
        mIndexes = indexMapBuilder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImmutableMap<String, String> getColumns() {
        return mColumns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImmutableList<DBConstraint> getConstraints() {
        return ImmutableList.of();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImmutableMap<String, String> getIndexes() {
        return mIndexes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTableName() {
        return "mediaReport";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCleanUpWhereClause() {
        // Returns null, so no cleanup where clause is supplied for this table.
        return null;
    }
}
