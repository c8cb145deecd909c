/*
 * Wraps one beacon as a timeline task: its scheduled time comes from the beacon's offset, and
 * running it hands the beacon to the injected sender consumer, which decides how and where it is
 * delivered.
 */
package com.amazon.avod.media.ads.internal.timelinetask;

import androidx.core.util.Consumer;

import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.api.livetracking.timelinetask.AdTimelineTask;

import javax.annotation.Nonnull;

/**
 * A Beacon timeline task. For representing an action of sending a Beacon to given {@link #mBeaconSender}.
 */
public class BeaconTimelineTask implements AdTimelineTask {
    public final Beacon mBeacon;
    public final Consumer<Beacon> mBeaconSender;

    public BeaconTimelineTask(@Nonnull final Beacon beacon, @Nonnull final Consumer<Beacon> beaconSender) {
        mBeacon = beacon;
        mBeaconSender = beaconSender;
    }

    @Override
    public long getStartTimeInMilliseconds() {
        // The offset holds the tracking events' start time set by the converter, so a beacon built
        // for a 5000 ms start reports 5000.
        return mBeacon.getOffset().mDuration.mMilliseconds;
    }

    @Override
    public void run() {
        mBeaconSender.accept(mBeacon);
    }
}
