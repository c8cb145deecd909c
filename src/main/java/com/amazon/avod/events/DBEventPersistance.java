package com.amazon.avod.events;

import android.content.Context;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.events.db.DBEvent;
import com.amazon.avod.events.db.upgrade.DBEventUpgradeManager;
import com.google.common.base.Suppliers;

/**
 * Persists an {@link Event}.
 */
public class DBEventPersistance implements EventPersistance {

    public final DBOpenHelperSupplier mDBOpenHelperSupplier;
    public final DBEventTransformer mTransformer;

    /**
     * The default constructor. Instantiates all components necessary for persistance.
     *
     * @param context        The Android Context instance used for fetching a {@link android.database.sqlite.SQLiteOpenHelper} instance.
     * @param modelFactory collection of model factories to be used for processing
     */
    public DBEventPersistance(final Context context,
                              final CompositeEventModelFactory modelFactory) {
        // Both suppliers are memoized, so the upgrade manager and DBEvent are each built at most
        // once, on first request rather than at construction.
        mDBOpenHelperSupplier = new DBOpenHelperSupplier(context, Suppliers.memoize(DBEventUpgradeManager::new), Suppliers.memoize(DBEvent::new));
        // This one transformer serves every insert and update made through this persistence.
        mTransformer = new DBEventTransformer(modelFactory);
    }

}
