/*
 * Gives every reported event a kind tag and a nanosecond timestamp, lists every kind in a nested
 * enum, and adds a companion interface that exposes the device metric types.
 */
package com.amazon.avod.sonarclientsdk;

import com.amazon.pvsonaractionservice.metricType;

import java.util.Collection;

public interface SonarEvent {
    SonarEventType getType();
    /**
     * The unit is nanoseconds, while the aggregator's point-in-time arguments are in milliseconds,
     * so a value passed from one to the other without conversion is off by a factor of one
     * million.
     */
    long getTimestampInNanos();

    interface SonarEventCompanionObject {
        Collection<metricType> getDeviceMetrics();
    }

    enum SonarEventType {
        Acquisition,
        AcquisitionFailure,
        Bitstream,
        Error,
        Network,
        Device,
        DeviceCPU,
        Buffer,
        Thermal,
        Battery,
        Rebuffer,
        NetworkChangePoint,
        PlaybackStarted,
        PlaybackEnded,
        PlayerClosed,
        UnmappedEvent,
        Manifest,
        GlobalThroughput,
        SyeMetricsEvent,
        PlaybackResumed
    }
}
