/*
 * Runs PeriodicMediaEventScheduler passes by hand to show that a producer added during a running
 * pass waits for the next pass. The overridden scheduleAtFixedRate keeps the task instead of
 * scheduling it, so each mTask.run() is one pass on the test thread. During its first produce, the
 * first producer adds a second producer from another thread and joins that thread. This means
 * addMediaEventProducer must return while a pass is still running.
 */
package com.amazon.avod.media.events;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The periodic produce pass of the Aloysius producers. */
public class PeriodicMediaEventSchedulerTest {
    /**
     * The pass task handed to scheduleAtFixedRate, which stays null until startInternal runs.
     */
    private Runnable mTask;

    @Test
    public void aProducerAddedDuringAPassIsRunOnTheNextPass() throws Exception {
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(final Runnable command, final long initialDelay,
                    final long period, final TimeUnit unit) {
                mTask = command;
                // Nothing here uses the future, so null is returned.
                return null;
            }
        };
        final PeriodicMediaEventScheduler scheduler = new PeriodicMediaEventScheduler(executor);
        final CountingProducer added = new CountingProducer(null);
        // While the first producer produces, another thread (a new playback's reporters) adds one.
        final CountingProducer first = new CountingProducer(() -> {
            // join only returns after addMediaEventProducer returns, so that call cannot wait for
            // this pass to end.
            final Thread adder = new Thread(() -> scheduler.addMediaEventProducer(added));
            adder.start();
            try {
                adder.join();
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        scheduler.addMediaEventProducer(first);
        scheduler.startInternal(1000L);

        mTask.run();
        // The first pass runs only first, which adds the other producer. The second pass runs
        // both.
        mTask.run();

        // first ran in both passes, while added ran only in the second.
        assertEquals(2, first.mCount.get());
        assertEquals(1, added.mCount.get());
        executor.shutdownNow();
    }

    private static final class CountingProducer implements MediaEventProducer {
        final AtomicInteger mCount = new AtomicInteger();
        final Runnable mOnProduce;

        CountingProducer(final Runnable onProduce) {
            mOnProduce = onProduce;
        }

        @Override
        public void produce() {
            // Only the first produce runs the callback, so the add happens exactly once.
            if (mCount.incrementAndGet() == 1 && mOnProduce != null) {
                mOnProduce.run();
            }
        }

        @Override
        public void initialize() {
        }

        @Override
        public void terminate() {
        }
    }
}
