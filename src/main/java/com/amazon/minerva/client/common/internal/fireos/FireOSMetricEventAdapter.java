/*
 * Wraps a client-library MetricEvent behind the common MetricEventAdapter interface, forwarding
 * the interface's add, getter and priority calls to the wrapped event. addPredefined is the one
 * method that translates values, mapping each common Predefined constant onto the client constant
 * of the same name. The wrapped event sits in one mutable field that the aggregated subclass
 * replaces through setFireOsMetricEvent. The Minerva adapters read that field back through
 * getFireOsMetricEvent when recording.
 */
package com.amazon.minerva.client.common.internal.fireos;

import android.util.Log;

import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.common.api.Predefined;
import com.amazon.minerva.client.common.internal.MetricEventAdapter;

import java.util.Date;
import java.util.TimeZone;

public class FireOSMetricEventAdapter implements MetricEventAdapter {
    private static final String TAG = "FireOSMetricEventAdapte";

    /**
     * Null after the no-argument constructor until setFireOsMetricEvent runs; every forwarding
     * method dereferences it, so calling one before then throws NullPointerException.
     */
    private MetricEvent mFireOsMetricEvent;

    public FireOSMetricEventAdapter() {
    }

    /**
     * Adopts an existing event rather than building a new one, so later adds show up on that same
     * event object.
     */
    public FireOSMetricEventAdapter(final MetricEvent metricEvent) {
        mFireOsMetricEvent = metricEvent;
    }

    /**
     * Builds a fresh client-library event from the group and schema ids with the given level; the
     * two-argument form below leaves the level to the client event's own constructor.
     */
    public FireOSMetricEventAdapter(final String metricGroupId, final String schemaId,
                                    int level) {
        mFireOsMetricEvent = new MetricEvent(metricGroupId, schemaId, level);
    }

    public FireOSMetricEventAdapter(final String metricGroupId, final String schemaId) {
        mFireOsMetricEvent = new MetricEvent(metricGroupId, schemaId);
    }

    @Override
    public void addBoolean(final String name, final boolean value) {
        mFireOsMetricEvent.addBoolean(name, value);
    }

    @Override
    public void addDouble(final String name, final double value) {
        mFireOsMetricEvent.addDouble(name, value);
    }

    @Override
    public void addLong(final String name, final long value) {
        mFireOsMetricEvent.addLong(name, value);
    }

    /**
     * Each case picks the client constant with the same name. A common constant outside these
     * fifteen is logged as unsupported and returns without touching the event, and a null argument
     * throws NullPointerException from the switch.
     */
    @Override
    public void addPredefined(final Predefined predefined) {
        com.amazon.minerva.client.api.Predefined fireOSPredefined;
        switch (predefined) {
            case SOFTWARE_VERSION:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.SOFTWARE_VERSION;
                break;
            case SOFTWARE_VERSION_FINGERPRINT:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined
                        .SOFTWARE_VERSION_FINGERPRINT;
                break;
            case OS_FILE_TAG:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.OS_FILE_TAG;
                break;
            case BUILD_TYPE:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.BUILD_TYPE;
                break;
            case DEVICE_TYPE:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.DEVICE_TYPE;
                break;
            case DEVICE_ID:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.DEVICE_ID;
                break;
            case CUSTOMER_ID:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.CUSTOMER_ID;
                break;
            case OTA_GROUP_NAME:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.OTA_GROUP_NAME;
                break;
            case MARKETPLACE_ID:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.MARKETPLACE_ID;
                break;
            case COUNTRY_OF_RESIDENCE:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.COUNTRY_OF_RESIDENCE;
                break;
            case DEVICE_LANGUAGE:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.DEVICE_LANGUAGE;
                break;
            case PLATFORM:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.PLATFORM;
                break;
            case MODEL:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.MODEL;
                break;
            case HARDWARE:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.HARDWARE;
                break;
            case TIME_ZONE:
                fireOSPredefined = com.amazon.minerva.client.api.Predefined.TIME_ZONE;
                break;
            // Returning here, rather than breaking, skips the addPredefined call below, where
            // fireOSPredefined would still be unassigned.
            default:
                Log.e(TAG, "ERROR - " + predefined.name() + " is not supported at this time");
                return;

        }
        mFireOsMetricEvent.addPredefined(fireOSPredefined);
    }

    @Override
    public void addString(final String name, final String value) {
        mFireOsMetricEvent.addString(name, value);
    }

    @Override
    public void addTimestamp(final String name, final Date value) {
        mFireOsMetricEvent.addTimestamp(name, value);
    }

    /**
     * Read by both Minerva adapters in record to reach the event they pass to the client.
     */
    public MetricEvent getFireOsMetricEvent() {
        return mFireOsMetricEvent;
    }

    @Override
    public String getMetricGroupId() {
        return mFireOsMetricEvent.getMetricGroupId();
    }

    @Override
    public String getSchemaId() {
        return mFireOsMetricEvent.getSchemaId();
    }

    @Override
    public boolean isLowPrioritySet() {
        return mFireOsMetricEvent.isLowPrioritySet();
    }

    /**
     * The aggregated subclass calls this from its constructors and setter so the methods here act
     * on its aggregated event.
     */
    public void setFireOsMetricEvent(MetricEvent fireOsMetricEvent) {
        mFireOsMetricEvent = fireOsMetricEvent;
    }

    @Override
    public void setLowPriority() {
        mFireOsMetricEvent.setLowPriority();
    }

    /**
     * Passes the time zone along with the date, unlike the two-argument overload above.
     */
    @Override
    public void addTimestamp(String name, Date date, TimeZone timeZone) {
        mFireOsMetricEvent.addTimestamp(name, date, timeZone);
    }
}
