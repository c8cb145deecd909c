package com.amazon.avod.qos.internal.event;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.events.DBEventPersistance;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.PlayerEventType;
import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.data.BaseEventData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QosEventBatchTest {
    /** P11: QoS events are stored, a batch carries the unsent ones, and a sent batch removes them; a retriable failure keeps them. */
    @Test
    public void storedEventsAreBatchedAndRemovedOnceSent() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        StorageHelper.Holder.sInstance.initialize(context);
        final EventManager eventManager = EventManager.getInstance();
        eventManager.initialize(context);
        new QosEventModelMediaComponent().initialize();

        eventManager.queueEventAsync(qosData(PlayerEventType.QOS, "{\"eventType\":\"Play\"}"));
        eventManager.queueEventAsync(qosData(PlayerEventType.QOS, "{\"eventType\":\"Pause\"}"));
        eventManager.mQueueingExecutor.submit(() -> { }).get();
        eventManager.mProcessingExecutor.submit(() -> { }).get();

        final DBEventPersistance persistence = (DBEventPersistance) eventManager.mEventPersistence;
        final BatchedEvent batch = (BatchedEvent) eventManager.mCompositeFactory.createEvent(
                qosData(PlayerEventType.QOS_BATCHED, ""));
        assertEquals(true, batch.queue(persistence));
        assertEquals(2, batch.getChildEvents(persistence).size());

        final QOSBatchedEvent sent = (QOSBatchedEvent) batch;
        sent.mEventPolicy.onResponse(EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Timeout"), sent, persistence);
        assertEquals(2, sent.mBatchedEventHelper.getChildEvents(persistence, sent).size());
        sent.mEventPolicy.onResponse(EventResponse.SUCCESS_RESPONSE, sent, persistence);
        assertEquals(0, sent.mBatchedEventHelper.getChildEvents(persistence, sent).size());
    }

    private static BaseEventData qosData(final PlayerEventType type, final String body) {
        return new BaseEventData(type, "QoS", "session-1", EventPriority.MediumLow, "title-1", body, null,
                System.currentTimeMillis());
    }
}
