package com.amazon.avod.media.events.dao;

import com.amazon.avod.db.DBConstraint;
import com.amazon.avod.db.DBTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

/*
 * Here is the schema for events table.
 *
 * sequence | appInstanceId | timestamp | type | payload
 *
 * sequence      : integer sequence of the event.
 *
 * appInstanceId : id of the run of the app.
 *
 * timestamp     : time of the event.
 *
 * type          : type of the event this event represents.
 *
 * payload       : data of the event.
 *
 */
public class MediaEventTable implements DBTable {

    public final ImmutableMap<String, String> mColumns;
    public final ImmutableMap<String, String> mIndexes;

    public MediaEventTable() {
        final ImmutableMap.Builder<String,String> columnsMapBuilder = new ImmutableMap.Builder<String,String>();
        columnsMapBuilder.put("sequence", "INTEGER NOT NULL");
        // appInstanceId is the only nullable column; the other four are declared NOT NULL.
        columnsMapBuilder.put("appInstanceId", "TEXT");
        columnsMapBuilder.put("timestamp", "INTEGER NOT NULL");
        columnsMapBuilder.put("type", "TEXT NOT NULL");
        columnsMapBuilder.put("payload", "TEXT NOT NULL");
        mColumns = columnsMapBuilder.build();

        final ImmutableMap.Builder<String, String> indexMapBuilder = new ImmutableMap.Builder<String, String>();
        // Keys name each index and values give the indexed column list in parentheses. The type
        // and payload columns are not indexed.
        indexMapBuilder.put("sequence", "(sequence)");
        indexMapBuilder.put("appInstanceId", "(appInstanceId)");
        indexMapBuilder.put("timestamp", "(timestamp)");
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
        // There are no table constraints, and sequence is neither UNIQUE nor a primary key, so the
        // schema does not reject duplicate sequence values.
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
        // The current and version 1 database definitions share this table object, so renaming it
        // affects both.
        return "mediaEvent";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCleanUpWhereClause() {
        return null;
    }
}
