/*
 * Declares the events database file, schema version 7, user-private scope and its single table.
 */
package com.amazon.avod.events.db;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * The events database: one events table, at the version the upgrade actions lead to.
 */
public class DBEvent extends ADatabaseInstance {
    public DBEvent() {
        super("events.db", 7, Scope.USER_PRIVATE);
        // Registers the database's only table.
        addTable(EventsTable.getInstance());
    }
}
