/*
 * Builds insights log events through the application factory and processes them against a
 * database-backed event store. A current event's processing reports SKIPPED and leaves it stored
 * under a batch parent. An event dated 31 days back is refused as non-retriable and adds nothing.
 * The store therefore ends with exactly one batch row and one event row.
 */
package com.amazon.avod.insights;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.TestStorage;
import com.amazon.avod.events.CompositeEventModelFactory;
import com.amazon.avod.events.DBEventPersistance;
import com.amazon.avod.events.EventResponse;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsightsLogEventTest {
    /** A processed insights event is stored with its batch parent; an expired one is refused and not stored. */
    @Test
    public void processStoresEventInItsBatchAndRefusesExpiredOne() {
        final Context context = RuntimeEnvironment.getApplication();
        // Storage is initialized on the process-wide helper only if its latch shows it has not
        // been already.
        if (!StorageHelper.Holder.sInstance.mInitializationLatch.isInitialized()) {
            TestStorage.initialize(StorageHelper.Holder.sInstance, context);
        }
        // The store reads the events table through its open-helper supplier, and the counts below
        // reuse that supplier.
        final DBEventPersistance persistence = new DBEventPersistance(context, new CompositeEventModelFactory());
        final ApplicationInsightsEventFactory factory = new ApplicationInsightsEventFactory();
        // One timestamp serves both events, so the second is exactly 31 days older than the first.
        final long now = System.currentTimeMillis();

        assertEquals(EventResponse.ResponseCode.SKIPPED, logEvent(factory, now).process(persistence).mResponseCode);
        // Thirty-one days before now is past the age the event accepts, so processing fails with
        // no retry.
        assertEquals(EventResponse.FailureType.NON_RETRIABLE,
                logEvent(factory, now - TimeUnit.DAYS.toMillis(31)).process(persistence).mFailureType);

        final SQLiteDatabase database = persistence.mDBOpenHelperSupplier.get().getReadableDatabase();
        // One batch and one event: the refused event added neither a row nor a second batch.
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "events", "Type=?", new String[] {"INSIGHTS_BATCH"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "events", "Type=?", new String[] {"INSIGHTS"}));
    }

    /**
     * Every event here is a DOWNLOAD insights event with subtype Start and one value; only the
     * timestamp differs.
     */
    private static InsightsLogEvent logEvent(final ApplicationInsightsEventFactory factory, final long timestampMs) {
        return (InsightsLogEvent) factory.createEvent(factory.createLogEventData(ApplicationInsightsEventType.DOWNLOAD,
                "Start", ImmutableMap.<String, Object>of("value1", "title-1"), timestampMs, null));
    }
}
