/*
 * Keys the active network by a string built from the connectivity, Wi-Fi and telephony system
 * services, then reads or writes one SQLite row per key through NetworkHistoryPersistence. Both
 * getCurrentNetworkHistory and setNetworkInfo recompute that key on each call, so a save always
 * lands under whichever network is active at that moment. Saving updates the existing row or
 * inserts a new one, then deletes rows whose last_used time is older than MAX_RECORD_AGE. Database
 * errors are logged and swallowed; reads report failure by returning null.
 */
package com.amazon.avod.media.framework.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.amazon.avod.connectivity.MobileNetworkClass;
import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A {@link NetworkHistoryManager} which saves {@link NetworkHistory} for multiple network
 * connections. Persists network history to database.
 */
public class MultiNetworkHistoryManager implements NetworkHistoryManager {
    /**
     * Supplies the database open helper for every read and write; each call fetches the database
     * from it again rather than keeping one open.
     */
    public final NetworkHistoryPersistence mPersistence;
    public final ConnectivityManager mConnectivityManager;
    public final WifiManager mWifiManager;
    public final TelephonyManager mTelephonyManager;

    /**
     * @param context Android context to use.
     */
    public MultiNetworkHistoryManager(final Context context) {
        mPersistence = new NetworkHistoryPersistence(context);

        // Any of these system services may come back null; getCurrentNetworkName checks the
        // connectivity and Wi-Fi managers before use.
        mConnectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi manager is looked up on the application context, unlike the other two
        // services.
        mWifiManager = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mTelephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public NetworkHistory getCurrentNetworkHistory() {
        // The name is the access_point_id key; null means no supported active network, and the
        // database is then never touched.
        final String currentNetworkName = getCurrentNetworkName();

        if (null != currentNetworkName) {
            NetworkHistory statistics = null;
            Cursor cursor = null;
            try {
                // The access_point_id column is unique, so the query matches at most one row, and
                // only the first row is read.
                final SQLiteDatabase db = mPersistence.mDBOpenHelperSupplier.get().getReadableDatabase();

                final String[] columns = {
                        NetworkHistoryTable.BANDWIDTH_COL,
                        NetworkHistoryTable.HEURISTIC_STATE_COL,
                        NetworkHistoryTable.HEURISTIC_BANDWIDTH_COL,
                        NetworkHistoryTable.HEURISTIC_BANDWIDTH_STDEV_COL
                };
                final String selection = NetworkHistoryTable.AP_ID_COL + "=?";
                final String[] args = { currentNetworkName };
                cursor = db.query(new NetworkHistoryTable().getTableName(), columns, selection, args, null, null, null);

                // On a fresh cursor moveToNext moves to the first row; with no rows it returns
                // false and statistics stays null.
                if (null != cursor && cursor.moveToNext()) {
                    final int bandwidth = cursor.getInt(cursor.getColumnIndex(NetworkHistoryTable.BANDWIDTH_COL));
                    // The blob is null for rows that predate or never set the heuristics state,
                    // since the column was added with a NULL default; such rows get a null buffer,
                    // not an empty one.
                    final byte[] heuristicsState = cursor.getBlob(cursor.getColumnIndex(NetworkHistoryTable.HEURISTIC_STATE_COL));
                    final int heuristicAverageBandwidth = cursor.getInt(cursor.getColumnIndex(NetworkHistoryTable.HEURISTIC_BANDWIDTH_COL));
                    final int heuristicStdevBandwidth = cursor.getInt(cursor.getColumnIndex(NetworkHistoryTable.HEURISTIC_BANDWIDTH_STDEV_COL));
                    statistics = new NetworkHistory(currentNetworkName,
                                                    bandwidth,
                                                    (null != heuristicsState) ? ByteBuffer.wrap(heuristicsState) : null,
                                                    heuristicAverageBandwidth,
                                                    heuristicStdevBandwidth);
                }
            } catch (final SQLiteException e) {
                DLog.warnf("Could not open writable database. %s", e);
            } catch (final SQLException e) {
                DLog.warnf("Exception thrown while getting network history. %s", e);
            } finally {
                // The cursor is closed on every path, including after a caught exception.
                if (null != cursor) {
                    cursor.close();
                }
            }

            // Statistics is null here when the network had no saved row or the query threw.
            if (null != statistics) {
                return statistics;
            } else {
                DLog.logf("It looks like we have an active network, but we could not load statistics for it.");
            }
        } else {
            DLog.logf("There is currently no active network, so NetworkHistory cannot be loaded.");
        }

        // A null result covers both no active network and history that could not be loaded.
        return null;
    }

    /**
     * Gets the unique identifier of the current network. For Wi-Fi connections, it's SSID#BSSID.
     * For mobile connections, it's NetworkClass#OperatorName. For Ethernet connections, it's just
     * "ethernet".
     * @return A unique name for the current network (null implies that no network is connected).
     */
    @Override
    public String getCurrentNetworkName() {
        if (null != mConnectivityManager) {
            final NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (null != activeNetworkInfo) {
                // Only Ethernet, Wi-Fi and the five mobile types produce a name; any other type
                // reaches the default branch and yields null.
                switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                case ConnectivityManager.TYPE_WIFI:
                    // When the Wi-Fi manager or its connection info is null, the break falls
                    // through to the null return.
                    if (null != mWifiManager) {
                        final WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
                        if (null != connectionInfo) {
                            // Locale.US keeps the key format independent of the device locale, so
                            // the same network always maps to the same row.
                            return String.format(Locale.US, "%s#%s", connectionInfo.getSSID(), connectionInfo.getBSSID());
                        }
                    }
                    break;
                // All five mobile sub-types share one key of network class short name and operator
                // name, so they read and write the same row for a given class and operator.
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    final MobileNetworkClass networkClass = MobileNetworkClass.getClassByTelephonyManager(mTelephonyManager);
                    return String.format(Locale.US, "%s#%s", networkClass.shortName, mTelephonyManager.getNetworkOperatorName());
                default:
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public void setNetworkInfo(final int averageBandwidthBps,
                               final ByteBuffer heuristicsState,
                               final long heuristicAverageBandwidthBps,
                               final long heuristicStdevBandwidthBps) {
        final String currentNetworkName = getCurrentNetworkName();

        // An empty name is rejected as well as null, so no row is ever keyed by an empty string.
        if (Strings.isNullOrEmpty(currentNetworkName)) {
            DLog.warnf("There is currently no active network, so NetworkHistory can not be saved.");
            return;
        }

        // Add history object to database (or update an existing entry)
        final NetworkHistory statistics = new NetworkHistory(currentNetworkName,
                                                             averageBandwidthBps,
                                                             heuristicsState,
                                                             heuristicAverageBandwidthBps,
                                                             heuristicStdevBandwidthBps);
        // getContentValues also stamps last_used with the current time in seconds, which keeps
        // this row clear of the trim below.
        try {
            final SQLiteDatabase db = mPersistence.mDBOpenHelperSupplier.get().getWritableDatabase();

            final ContentValues cv = NetworkHistoryPersistence.getContentValues(statistics);

            // Update, if row exists; insert, if no row exists
            final String where = NetworkHistoryTable.AP_ID_COL + "=?";
            final String[] whereArgs = { statistics.mNetworkName };
            // Update runs first and returns the number of rows changed; only when it changes none
            // does the short-circuit run the insert, which returns -1 on failure, so the error is
            // logged only when both fail.
            if (db.update(new NetworkHistoryTable().getTableName(), cv, where, whereArgs) <= 0
                    && db.insert(new NetworkHistoryTable().getTableName(), null, cv) < 0) {
                DLog.errorf("Failed to add entry to network statistics database.");
            }
        } catch (final SQLiteException e) {
            DLog.warnf("Could not open writable database. %s", e);
        } catch (final SQLException e) {
            DLog.warnf("Exception thrown while saving network history. %s", e);
        }

        // Delete history entries that are too old
        try {
            // Trimming sits in its own try, so it still runs when the save above failed.
            final SQLiteDatabase db = mPersistence.mDBOpenHelperSupplier.get().getWritableDatabase();
            final String where = NetworkHistoryTable.LAST_USED_COL + "<?";
            // MAX_RECORD_AGE is 24 * 14 hours, 1,209,600 seconds; with the clock at 2,000,000,000
            // seconds the cutoff is 1,998,790,400, and rows whose last_used is below it are
            // deleted.
            final long oldestAllowedSeconds = System.currentTimeMillis() / 1000
                    - NetworkHistoryPersistence.MAX_RECORD_AGE.getTotalSeconds();
            final String[] whereArgs = { Long.toString(oldestAllowedSeconds) };
            // delete returns how many rows it removed, used only for the log line.
            final int deleted = db.delete(new NetworkHistoryTable().getTableName(), where, whereArgs);
            if (deleted > 0) {
                DLog.logf("Trimmed %d old network statistics from the database", deleted);
            }
        } catch (final SQLiteException e) {
            DLog.warnf("Could not open writable database. %s", e);
        } catch (final SQLException e) {
            DLog.warnf("Exception thrown while trimming old network history. %s", e);
        }
    }
}
