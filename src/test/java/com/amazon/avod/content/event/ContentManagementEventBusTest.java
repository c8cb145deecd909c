/*
 * Registers two handlers, posts one event, unregisters the first handler and posts another event.
 * It then checks by count that the first handler saw only the event posted while it was registered
 * and the second saw both.
 */
package com.amazon.avod.content.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Content events posted on the bus reach the handlers registered at the time. */
@RunWith(RobolectricTestRunner.class)
public class ContentManagementEventBusTest {
    public static class Handler {
        /**
         * The bus's thread writes this list and the test thread reads it, hence a concurrent list.
         */
        final List<AuxCacheKeyEvent> mEvents = new CopyOnWriteArrayList<>();
        /**
         * Counts down once per event from the number this handler should receive, so the test can
         * wait for delivery.
         */
        final CountDownLatch mReceived;

        Handler(final int expected) {
            mReceived = new CountDownLatch(expected);
        }

        @Subscribe
        public void handle(final AuxCacheKeyEvent event) {
            mEvents.add(event);
            mReceived.countDown();
        }
    }

    @Test
    public void postedEventReachesRegisteredHandlerAndNotAfterUnregistering() throws Exception {
        final ContentManagementEventBus bus = new ContentManagementEventBus();
        final Handler first = new Handler(1);
        final Handler second = new Handler(2);
        bus.registerEventBusHandler(first);
        bus.registerEventBusHandler(second);

        final AuxCacheKeyEvent event = new AuxCacheKeyEvent(true);
        bus.postEvent(event);
        // Delivery is asynchronous, so the test waits up to five seconds for the first handler's
        // single event.
        assertTrue(first.mReceived.await(5, TimeUnit.SECONDS));

        bus.unregisterEventBusHandler(first);
        bus.postEvent(new AuxCacheKeyEvent(false));
        // Both events run on the bus's one thread, so once the second handler has both, the first
        // would have had the second event too.
        assertTrue(second.mReceived.await(5, TimeUnit.SECONDS));
        // The bus is shut down only after the waits, once nothing more is expected.
        bus.shutdown();

        assertEquals(1, first.mEvents.size());
        assertEquals(event, first.mEvents.get(0));
        assertEquals(2, second.mEvents.size());
    }
}
