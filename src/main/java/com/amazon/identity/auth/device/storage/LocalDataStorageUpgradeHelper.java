/*
 * Encrypts or decrypts, in place, the value columns of four SQLite tables (accounts, device_data,
 * userdata, tokens) with a KeyStoreEncryptor. upgradeDatabase walks the tables in a fixed order,
 * encrypting each, and then writes "AES-V1" under "EncryptionVersionKey" in a credential store;
 * downgradeDatabase decrypts them in the same order and removes that key. Each per-table method
 * queries _id plus the value columns and, when rows exist, hands the cursor to updateRows or
 * downgradeRows, which rewrite each row by its _id. Progress is traced through ApiCallContext
 * events and Metrics2 counters, and both entry points are synchronized on the helper instance.
 */
package com.amazon.identity.auth.device.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.identity.auth.device.Metrics2;
import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.auth.device.framework.crypto.KeyStoreEncryptor;
import com.amazon.identity.auth.device.framework.crypto.EncryptionEventReporter;
import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.CursorUtils2;

public class LocalDataStorageUpgradeHelper {

    private final Context mContext;
    /**
     * Holds the encryption-version flag; upgradeDatabase sets it and downgradeDatabase removes it,
     * so callers can tell which form the table data is in.
     */
    private final CredentialStore settingsStore;

    public LocalDataStorageUpgradeHelper(Context context) {
        // By default the flag lives in the "EncryptionStatusNamespace" store; the second
        // constructor lets a caller supply another store.
        this(context, CredentialStore.forNamespace(context, "EncryptionStatusNamespace"));
    }

    public LocalDataStorageUpgradeHelper(Context context, CredentialStore cs) {
        mContext = context;
        settingsStore = cs;
    }

    /**
     * The flag write sits after the try block, so it runs only when all four tables were encrypted
     * without an exception. If a later table throws, the exception is rethrown and the flag stays
     * unset, while rows already rewritten by earlier passes are not undone by this method.
     */
    public synchronized void upgradeDatabase(SQLiteDatabase db, ApiCallContext context) throws Exception {
        try {
            // One encryptor instance is fetched and shared by all four table passes.
            KeyStoreEncryptor encryptor = KeyStoreEncryptor.getInstance(mContext);

            updateAccountsTable(db, encryptor, context);
            // A counter follows each table, so the last recorded counter shows how far the upgrade
            // got before any failure.
            Metrics2.incrementCounterAndRecord("onUpgradeDB:AccountTable:Success");
            updateDeviceDataTable(db, encryptor, context);
            Metrics2.incrementCounterAndRecord("onUpgradeDB:DeviceDataTable:Success");
            updateUserDataTable(db, encryptor, context);
            Metrics2.incrementCounterAndRecord("onUpgradeDB:UserData:Success");
            updateTokensTable(db, encryptor, context);
            Metrics2.incrementCounterAndRecord("onUpgradeDB:TokenTable:Success");

            context.addEvent("AllTableUpdated");
        } catch (Exception e) {
            // The failure is reported and logged as an event, then rethrown unchanged so the
            // caller still sees the original exception.
            EncryptionEventReporter.report(mContext, "DBUpgradeFailed");
            context.addEvent("TableUpdateFailed");
            throw e;
        }

        settingsStore.setValue("EncryptionVersionKey", "AES-V1");
        context.addEvent("TablesUpdatedAndFlagged");
    }

    /**
     * The key removal comes after all four tables are decrypted and inside the try, so a failure
     * partway leaves "EncryptionVersionKey" set even though some tables may already be plain.
     */
    public synchronized void downgradeDatabase(SQLiteDatabase db, ApiCallContext context) throws Exception {
        try {
            KeyStoreEncryptor encryptor = KeyStoreEncryptor.getInstance(mContext);

            downgradeAccountsTable(db, encryptor, context);
            Metrics2.incrementCounterAndRecord("onDowngradeDB:AccountTable:Success");
            downgradeDeviceDataTable(db, encryptor, context);
            Metrics2.incrementCounterAndRecord("onDowngradeDB:DeviceDataTable:Success");
            downgradeUserDataTable(db, encryptor, context);
            Metrics2.incrementCounterAndRecord("onDowngradeDB:UserData:Success");
            downgradeTokensTable(db, encryptor, context);
            Metrics2.incrementCounterAndRecord("onDowngradeDB:TokenTable:Success");
            settingsStore.removeValue("EncryptionVersionKey");
            EncryptionEventReporter.report(mContext, "DowngradeSuccess");

            context.addEvent("AllTableDowngraded");
        } catch (Exception e) {
            context.addEvent("TableDowngradeFailed");
            throw e;
        }
    }

    /*
     * update user data table
     */
    public void updateUserDataTable(SQLiteDatabase db, KeyStoreEncryptor encryptor, ApiCallContext context) {
        AppLogger.i( "LocalDataStorageDatabaseUpgradeHelper", "updateUserDataTable");

        final String table = "userdata";
        final String columnId = "_id";
        final String columnAccountId = "userdata_account_id";
        final String columnUserDataValue = "userdata_value";

        // Null selection and arguments select every row; _id is included because updateRows reads
        // it to address each update.
        final Cursor cursor = db.query(table, new String[] { columnId, columnAccountId, columnUserDataValue }, null, null, null, null, null, null);

        // moveToFirst returns false on zero rows, and updateRows uses a do-while that reads the
        // current row first, so this check keeps an empty table from reaching it.
        if (cursor != null && cursor.moveToFirst()) {
            // Both the account id and the value column are encrypted.
            updateRows(table,
                    cursor, encryptor, db, context,
                    columnAccountId,
                    columnUserDataValue
                    );
        } else {
            context.addEvent("UserDataTableEmpty");
        }
    }

    /*
     * update tokens table
     */
    public void updateTokensTable(SQLiteDatabase db, KeyStoreEncryptor encryptor, ApiCallContext context) {
        AppLogger.i( "LocalDataStorageDatabaseUpgradeHelper", "updateTokensTable");

        final String table = "tokens";
        final String columnId = "_id";
        final String columnTokenAccountId = "token_account_id";
        final String columnTokenValue = "token_value";

        // Same all-rows query as for userdata; the token's account id and its value are the
        // columns rewritten.
        final Cursor cursor = db.query(table, new String[] { columnId, columnTokenAccountId,
                columnTokenValue }, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            updateRows(table,
                    cursor, encryptor, db, context,
                    columnTokenAccountId,
                    columnTokenValue
                    );
        } else {
            context.addEvent("TokensTableEmpty");
        }
    }

    /*
     * update accounts table
     */
    public void updateAccountsTable(SQLiteDatabase db, KeyStoreEncryptor encryptor, ApiCallContext context) {
        AppLogger.i( "LocalDataStorageDatabaseUpgradeHelper", "updateAccountsTable");

        final String table = "accounts";
        final String columnId = "_id";
        final String columnDirectedId = "directed_id";
        final String columnDisplayName = "display_name";

        // Only directed_id and display_name are rewritten; _id stays as is because it is the key
        // used in each row's WHERE clause.
        final Cursor cursor = db.query(table,
                new String[] { columnId, columnDirectedId, columnDisplayName}, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            updateRows(table, cursor, encryptor, db, context,
                    columnDirectedId,
                    columnDisplayName
            );
        } else {
            context.addEvent("AccountsTableEmpty");
        }
    }

    /*
     * update device data table
     */
    public void updateDeviceDataTable(SQLiteDatabase db, KeyStoreEncryptor encryptor, ApiCallContext context) {

        AppLogger.i( "LocalDataStorageDatabaseUpgradeHelper", "updateDeviceDataTable");

        final String table = "device_data";
        final String columnId = "_id";
        final String columnDeviceDataValue = "device_data_value";

        // device_data has a single value column, so only that one is passed on.
        final Cursor cursor = db.query(table, new String[] { columnId, columnDeviceDataValue }, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            updateRows(table, cursor, encryptor, db, context, columnDeviceDataValue);
        } else {
            context.addEvent("DeviceDataTableEmpty");
        }
    }

    /*
     * get primary key and the values in each column in table, encrypt with key and place back
     */
    private static void updateRows(String table, Cursor cursor, KeyStoreEncryptor encryptor, SQLiteDatabase db, ApiCallContext context, String... columns){

        // A do-while is used because the caller has already moved the cursor onto the first row; a
        // while loop starting with moveToNext would skip it.
        do {
            ContentValues values = new ContentValues();

            // The row id is read from the cursor before the update, since the update targets the
            // row by this id.
            int id = CursorUtils2.getInt(cursor, "_id");
            for(String column : columns){
                // Each listed column is read as a string, passed through encrypt, and stored under
                // the same column name, so only these columns change in the update.
                values.put(column, encryptor.encrypt(CursorUtils2.getString(cursor, column)));
            }

            // The WHERE clause becomes "_id = ?" with the id bound as an argument; for a row with
            // id 7 the arguments are {"7"} and just that row is updated.
            db.update(table, values, String.format("%s = ?", "_id"), new String[] {Integer.toString(id)});
        } while (cursor.moveToNext());

        // The event name uses the raw table name, giving for example "accountsTableUpdated" or
        // "device_dataTableUpdated".
        context.addEvent(String.format("%sTableUpdated", table));
    }

    /*
     * downgrade accounts table
     */
    public void downgradeAccountsTable(SQLiteDatabase db, KeyStoreEncryptor encryptor, ApiCallContext context) {
        AppLogger.i( "LocalDataStorageDatabaseUpgradeHelper", "downgradeAccountsTable");

        final String table = "accounts";
        final String columnId = "_id";
        final String columnDirectedId = "directed_id";
        final String columnDisplayName = "display_name";

        // Reads the same columns the upgrade encrypted, so the decrypt pass covers exactly those
        // values.
        final Cursor cursor = db.query(table, new String[] { columnId, columnDirectedId, columnDisplayName}, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            // directed_id and display_name are decrypted back; _id is untouched and used to find
            // the row.
            downgradeRows(table, cursor, encryptor, db, context, columnDirectedId, columnDisplayName);
        } else {
            context.addEvent("AccountsTableEmpty");
        }
    }

    /*
     * downgrade device data table
     */
    public void downgradeDeviceDataTable(SQLiteDatabase db, KeyStoreEncryptor encryptor, ApiCallContext context) {
        AppLogger.i( "LocalDataStorageDatabaseUpgradeHelper", "downgradeDeviceDataTable");

        final String table = "device_data";
        final String columnDeviceValue = "device_data_value";
        // Only device_data_value is decrypted, matching the single column encrypted on upgrade.
        final Cursor cursor = db.query(table, new String[] { "_id", columnDeviceValue }, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            downgradeRows(table, cursor, encryptor, db, context, columnDeviceValue);
        } else {
            context.addEvent("DeviceDataTableEmpty");
        }
    }

    /*
     * downgrade user data table
     */
    public void downgradeUserDataTable(SQLiteDatabase db, KeyStoreEncryptor encryptor, ApiCallContext context) {
        AppLogger.i( "LocalDataStorageDatabaseUpgradeHelper", "downgradeUserDataTable");

        final String table = "userdata";
        final String columnId = "_id";
        final String columnAccountId = "userdata_account_id";
        final String columnUserDataValue = "userdata_value";

        final Cursor cursor = db.query(table, new String[] { columnId, columnAccountId, columnUserDataValue }, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            // The account id and value columns are decrypted together in each row update.
            downgradeRows(table, cursor, encryptor, db, context, columnAccountId, columnUserDataValue);
        } else {
            context.addEvent("UserDataTableEmpty");
        }
    }

    /*
     * downgrade tokens table
     */
    public void downgradeTokensTable(SQLiteDatabase db, KeyStoreEncryptor encryptor, ApiCallContext context) {
        AppLogger.i( "LocalDataStorageDatabaseUpgradeHelper", "downgradeTokensTable");

        final String table = "tokens";
        final String columnId = "_id";
        final String columnTokenAccountId = "token_account_id";
        final String columnTokenValue = "token_value";

        final Cursor cursor = db.query(table, new String[] { columnId, columnTokenAccountId, columnTokenValue }, null, null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Token account id and token value are decrypted, mirroring updateTokensTable.
            downgradeRows(table,
                    cursor, encryptor, db, context,
                    columnTokenAccountId,
                    columnTokenValue
            );
        } else {
            context.addEvent("TokensTableEmpty");
        }
    }

    /*
     * get primary key and the values in each column in table, decrypt with key and place back
     */
    private static void downgradeRows(String table, Cursor cursor, KeyStoreEncryptor encryptor, SQLiteDatabase db, ApiCallContext context, String... columns){
        // Same row walk as updateRows, starting on the row the caller already positioned the
        // cursor on.
        do {
            ContentValues values = new ContentValues();

            int id = CursorUtils2.getInt(cursor, "_id");
            for(String column : columns){
                // Each column's stored string goes through decrypt and replaces the stored value
                // under the same column name.
                values.put(column, encryptor.decrypt(CursorUtils2.getString(cursor, column)));
            }

            db.update(table, values, String.format("%s = ?", "_id"), new String[] {Integer.toString(id)});
        } while (cursor.moveToNext());

        // Records for example "tokensTableDowngraded" once every row of the table has been
        // rewritten.
        context.addEvent(String.format("%sTableDowngraded", table));
    }
}
