package com.amazon.avod.media.events;

import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Periodically triggers registered {@link MediaEventProducer}s with the provided delay.
 */
public class PeriodicMediaEventScheduler {

    public final ScheduledExecutorService mScheduler;
    public final AloysiusCyclicEventMasterController mCyclicEventMasterController;
    public final AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener mCyclicEventMasterListener;
    public ScheduledFuture<?> mScheduledTask;
    /**
     * -1 means no interval has been set; updateScheduledStatus then only stops the schedule.
     */
    public long mDesiredInterval = -1L;
    public final Object mMutex = new Object();
    /**
     * Guarded by mMutex when adding producers.
     */
    public final List<MediaEventProducer> mProducers = new LinkedList<MediaEventProducer>();
    
    /**
     * Instantiates a new media event scheduler.
     *
     * @param scheduler the ScheduledExecutorService to be used
     */
    public PeriodicMediaEventScheduler(final ScheduledExecutorService scheduler) {
        AloysiusCyclicEventMasterController cyclicEventMasterController = AloysiusCyclicEventMasterController.INSTANCE;
        // The enabled argument is ignored; updateScheduledStatus re-reads the master state under
        // the controller's lock.
        mCyclicEventMasterListener = new AloysiusCyclicEventMasterController.AloysiusCyclicEventMasterListener() {
            @Override
            public void masterCyclicReporterStatusChanged(boolean enabled) {
                updateScheduledStatus();
            } 
        };
        
        mScheduler = Preconditions.checkNotNull(scheduler, "scheduler");
        mCyclicEventMasterController = Preconditions.checkNotNull(cyclicEventMasterController, "cyclicEventMasterController");
        mCyclicEventMasterController.registerListener(mCyclicEventMasterListener);
    }
    
    /**
     * Schedules another Media Event Detector.
     * If the scheduler is running, the new reporter will be triggered with the next run.
     *
     * @param mediaEventProducer the event producer
     */
    public void addMediaEventProducer(final MediaEventProducer mediaEventProducer) {
        synchronized (mMutex) {
            mProducers.add(Preconditions.checkNotNull(mediaEventProducer, "mediaEventProducer"));
            // no need to updateSchedule, this will be handled by the task loop
        }
    }

    /**
     * Starts submitting events with a delay.
     * Already running tasks will be stopped.
     *
     * @param intervalInMillis - The desired interval between reports
     */
    public final void startInternal(final long intervalInMillis) {
        // A non-positive interval is rejected before the current schedule is touched.
        if (intervalInMillis <= 0) {
            throw new IllegalArgumentException("intervalInMillis");
        }
        synchronized (mMutex) {
            // Cancel any running schedule first so that only one repeating task exists.
            stopInternal();
            // The first run comes after one full interval, so restarting also delays the next
            // produce pass.
            mScheduledTask = mScheduler.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    final List<MediaEventProducer> producers;
                    synchronized (mMutex) {
                        producers = new LinkedList<MediaEventProducer>(mProducers);
                    }
                    for (MediaEventProducer producer : producers) {
                        producer.produce();
                    }
                }
                
            }, intervalInMillis, intervalInMillis, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Stops time based reporting of cyclic reports.
     */
    public final void stopInternal() {
        synchronized (mMutex) {
            if (mScheduledTask != null) {
                // cancel(true) may interrupt a produce pass in progress. The reference is kept, so
                // cancelling again does nothing.
                mScheduledTask.cancel(true);
            }
        }
    }
    
    /**
     * Updates the schedule based on latest state and set interval.
     */
    public final void updateScheduledStatus() {
        synchronized (mMutex) {
            if (mDesiredInterval != -1) {
                boolean masterCyclicReportersEnabled;
                // Locks are always taken in the order this mMutex, then the controller's mMutex.
                synchronized (mCyclicEventMasterController.mMutex) {
                    masterCyclicReportersEnabled = mCyclicEventMasterController.mMasterCyclicReportersEnabled;
                }
                if (masterCyclicReportersEnabled) {
                    startInternal(mDesiredInterval);
                } else {
                    stopInternal();
                }
            } else {
                stopInternal();
            }
        }
    }
}
