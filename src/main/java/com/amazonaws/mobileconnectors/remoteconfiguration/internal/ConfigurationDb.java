/*
 * Persists one configuration row per app configuration id in a SQLite file opened through
 * SQLiteOpenHelper. readRemoteConfiguration and saveConfiguration each open the writable database,
 * run one query or replace, and close the helper again in finally. Both are synchronized, so on
 * this instance one call cannot close the database while another is using it. Timestamps
 * round-trip as epoch milliseconds.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazonaws.mobileconnectors.remoteconfiguration.exceptions.ConfigurationNotFoundException;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.model.RemoteConfiguration;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.model.RemoteConfigurationImpl;

import java.util.Date;

/** Stores the last configuration of each app configuration id in the "configuration" table. */
public class ConfigurationDb extends SQLiteOpenHelper {
    private static final String TABLE = "configuration";

    public ConfigurationDb(final Context context) {
        // The version is fixed at 1. onCreate runs when the file is first created, and onUpgrade
        // runs only if this number rises.
        super(context, "remote_configuration.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // app_config_id is the primary key, so each id has at most one row.
        db.execSQL("CREATE TABLE configuration (app_config_id TEXT PRIMARY KEY, json TEXT, timestamp INTEGER, "
                + "origin TEXT, entity_tag TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    public void closeDatabase() {
        close();
    }

    public synchronized RemoteConfiguration readRemoteConfiguration(final String appConfigId)
            throws ConfigurationNotFoundException {
        // The order of these columns fixes the indexes 0 to 3 read below.
        try (Cursor cursor = openDatabase().query(TABLE, new String[] {"json", "timestamp", "origin", "entity_tag"},
                "app_config_id = ?", new String[] {appConfigId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new ConfigurationNotFoundException("No configuration stored for " + appConfigId);
            }
            // update is false because the value comes from the store, not from a fetch.
            return new RemoteConfigurationImpl(new ConfigurationImpl(cursor.getString(0), new Date(cursor.getLong(1))),
                    appConfigId, cursor.getString(2), cursor.getString(3), false);
        } finally {
            // Runs after try-with-resources has closed the cursor, including when the not-found
            // exception is thrown.
            closeDatabase();
        }
    }

    public synchronized void saveConfiguration(final RemoteConfiguration remoteConfiguration) {
        // Callers must pass a RemoteConfigurationImpl that carries a ConfigurationImpl; other
        // types fail these casts with ClassCastException.
        final RemoteConfigurationImpl config = (RemoteConfigurationImpl) remoteConfiguration;
        final ConfigurationImpl configuration = (ConfigurationImpl) config.getConfiguration();
        final ContentValues values = new ContentValues();
        values.put("app_config_id", config.getAppConfigurationId());
        values.put("json", configuration.json);
        values.put("timestamp", configuration.getTimestamp().getTime());
        values.put("origin", config.getOrigin());
        values.put("entity_tag", config.getEntityTag());
        try {
            // replace inserts the row, or overwrites the existing row with the same id.
            openDatabase().replace(TABLE, null, values);
        } finally {
            closeDatabase();
        }
    }
}
