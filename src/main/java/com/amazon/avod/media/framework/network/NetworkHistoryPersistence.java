package com.amazon.avod.media.framework.network;

import android.content.ContentValues;
import android.content.Context;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.TimeSpan;

import java.nio.ByteBuffer;

/**
 * Manages the persistence to database for {@link MultiNetworkHistoryManager}.
 */
public class NetworkHistoryPersistence {
    // Records last used before this age are trimmed from the database
    public static final TimeSpan MAX_RECORD_AGE = TimeSpan.fromHours(24 * 14);
    public final DBOpenHelperSupplier mDBOpenHelperSupplier;

    /**
     * @param context Android context to use.
     */
    public NetworkHistoryPersistence(final Context context) {
        // The table schema and the upgrade steps are handed to one helper, so fresh and upgraded
        // databases should end up with the same columns.
        mDBOpenHelperSupplier =
                new DBOpenHelperSupplier(context, new NetworkHistoryDatabaseUpgradeManager(), new NetworkHistoryDatabase());
    }

    /**
     * Without a heuristics state the column is left out. An update then keeps the stored blob,
     * while an insert leaves it NULL.
     */
    public static ContentValues getContentValues(final NetworkHistory history) {
        final ContentValues cv = new ContentValues();
        cv.put(NetworkHistoryTable.AP_ID_COL, history.mNetworkName);
        cv.put(NetworkHistoryTable.BANDWIDTH_COL, history.getAverageBandwidthBps());
        cv.put(NetworkHistoryTable.HEURISTIC_BANDWIDTH_COL, history.mHeuristicAverageBandwidthBps);
        cv.put(NetworkHistoryTable.HEURISTIC_BANDWIDTH_STDEV_COL, history.mHeuristicStdevBandwidthBps);
        if (null != history.mHeuristicsState) {
            // Copies all capacity() bytes through a duplicate, so the shared buffer's position and
            // limit are left untouched.
            final byte[] heuristicStateBytes = new byte[history.mHeuristicsState.capacity()];
            final ByteBuffer heuristicsState = history.mHeuristicsState.duplicate();
            heuristicsState.clear();
            heuristicsState.get(heuristicStateBytes);
            cv.put(NetworkHistoryTable.HEURISTIC_STATE_COL, heuristicStateBytes);
        }
        // last_used is stored in whole seconds. For example, 1,700,000,123,456 ms becomes
        // 1,700,000,123, the unit the trim cutoff uses.
        final long secondsSince1970 = System.currentTimeMillis() / 1000;
        cv.put(NetworkHistoryTable.LAST_USED_COL, secondsSince1970);
        return cv;
    }
}
