/*
 * Keeps two counters and an upgrade flag in a private SharedPreferences file per producer. Each
 * change reads, adds and writes under this object's lock and commits with apply, so the values are
 * visible at once in memory while the disk write happens later. The upgrade method seeds both
 * counters from the ring once; after an upload, resetRecordedEventsCount subtracts what was listed
 * and adds back what remains.
 */
package com.amazon.client.metrics.nexus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts, per producer and across restarts, the events recorded and the events stored in the ring
 * and not yet uploaded ("acknowledged").
 */
public class RecordsCountProvider {
    private static final String PREFS_PREFIX = "nexus_records_count_";
    private static final String KEY_RECORDED = "recorded";
    private static final String KEY_ACK = "ack";
    private static final String KEY_UPGRADED = "upgraded";
    private final SharedPreferences mPrefs;

    RecordsCountProvider(final Context context, final String producerId) {
        // The producer id is part of the file name, so two providers for the same producer share
        // one file but not one lock.
        mPrefs = context.getSharedPreferences(PREFS_PREFIX + producerId, Context.MODE_PRIVATE);
    }

    public synchronized void incrementRecordedEventsCount() {
        mPrefs.edit().putLong(KEY_RECORDED, mPrefs.getLong(KEY_RECORDED, 0) + 1).apply();
    }

    public synchronized void incrementAckEventsCount() {
        mPrefs.edit().putLong(KEY_ACK, mPrefs.getLong(KEY_ACK, 0) + 1).apply();
    }

    public synchronized long getNumberOfAckMessages() {
        return mPrefs.getLong(KEY_ACK, 0);
    }

    public synchronized long getRecordedEventsCount() {
        return mPrefs.getLong(KEY_RECORDED, 0);
    }

    /** @return true once the counters were seeded from the events already in the ring */
    public synchronized boolean isUpgraded() {
        return mPrefs.getBoolean(KEY_UPGRADED, false);
    }

    /** Seeds the counters with the events found in the ring. */
    public synchronized void onUpgradeSyncFileRingWithRecordCounter(final long eventsInRing) {
        // Writes both counters and the flag in one edit, so they are applied together.
        mPrefs.edit().putLong(KEY_ACK, eventsInRing).putLong(KEY_RECORDED, eventsInRing)
                .putBoolean(KEY_UPGRADED, true).apply();
    }

    /**
     * After an upload: {@code remaining} of the {@code countAtListing} events stored when the files
     * were listed are still in the ring; events stored since then stay counted.
     */
    public synchronized void resetRecordedEventsCount(final long remaining, final long countAtListing) {
        // Example: ack is 10, 8 events were stored at listing and 3 remain, so max(0, 10 - 8) + 3
        // = 5, which is the 2 stored since listing plus the 3 left. The max keeps a counter from
        // going negative when it was below the listing count.
        final long ack = Math.max(0, mPrefs.getLong(KEY_ACK, 0) - countAtListing) + remaining;
        final long recorded = Math.max(0, mPrefs.getLong(KEY_RECORDED, 0) - countAtListing) + remaining;
        mPrefs.edit().putLong(KEY_ACK, ack).putLong(KEY_RECORDED, recorded).apply();
    }

    /** Makes the provider of a producer. */
    public static class Factory {
        private final Context mContext;

        public Factory(final Context context) {
            mContext = context;
        }

        public RecordsCountProvider create(final String producerId) {
            return new RecordsCountProvider(mContext, producerId);
        }
    }
}
