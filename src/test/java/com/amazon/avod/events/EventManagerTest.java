package com.amazon.avod.events;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.playback.core.PlayerApplicationComponents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
    /** An insights report queued by the program is stored, then processed into the batch that will send it. */
    @Test
    public void queuedEventIsProcessedIntoItsBatch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        StorageHelper.Holder.sInstance.initialize(context);
        final EventManager eventManager = EventManager.getInstance();
        eventManager.initialize(context);
        new PlayerApplicationComponents.InitializeServiceComponents(context).initialize();
        final InsightsEventReporter reporter = InsightsEventReporter.SingletonHolder.INSTANCE;

        reporter.reportEvent(true, "Start", "title-1");
        reporter.mReportEventExecutor.submit(() -> { }).get();
        eventManager.mQueueingExecutor.submit(() -> { }).get();
        eventManager.mProcessingExecutor.submit(() -> { }).get();

        final SQLiteDatabase database = ((DBEventPersistance) eventManager.mEventPersistence)
                .mDBOpenHelperSupplier.get().getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "events", "Type=?", new String[] {"INSIGHTS_BATCH"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "events", "Type=?", new String[] {"INSIGHTS"}));
    }
}
