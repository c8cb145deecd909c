/*
 * Wraps a thirdparty MetricEvent behind the common MetricEventAdapter interface and forwards each
 * field setter and getter straight to the wrapped event. The wrapped event is either built from a
 * group id and schema id or passed in ready-made, and it can be replaced later through the setter.
 * The no-argument constructor leaves it null, so every forwarding method throws
 * NullPointerException until setAndroidMetricEvent supplies one. Low-priority marking has no
 * effect here. addPredefined translates each common Predefined value into its thirdparty
 * counterpart before adding it.
 */
package com.amazon.minerva.client.common.internal.android;

import android.util.Log;

import com.amazon.minerva.client.common.api.Predefined;
import com.amazon.minerva.client.common.internal.MetricEventAdapter;
import com.amazon.minerva.client.thirdparty.api.MetricEvent;

import java.util.Date;
import java.util.TimeZone;

public class AndroidMetricEventAdapter implements MetricEventAdapter {
    /**
     * Kept to 23 characters, the tag length limit that Android's Log enforces on older API levels.
     */
    private static final String TAG = "AndroidMetricEventAdapt";
    /**
     * Every forwarding method reads and writes this event. It is shared by reference with whoever
     * passed it in or reads it back through getAndroidMetricEvent, so fields added here show up on
     * that same object.
     */
    private MetricEvent mAndroidMetricEvent;

    /**
     * Leaves the wrapped event null, so setAndroidMetricEvent must be called before any other
     * method.
     */
    public AndroidMetricEventAdapter() {

    }

    public AndroidMetricEventAdapter(String metricGroupId, String schemaId) {
        mAndroidMetricEvent = new MetricEvent(metricGroupId, schemaId);
    }

    // The int argument is ignored on Android.
    public AndroidMetricEventAdapter(String metricGroupId, String schemaId, int unused) {
        this(metricGroupId, schemaId);
    }

    /**
     * Wraps the given event as is, without copying it, so later add calls change the caller's
     * object.
     */
    public AndroidMetricEventAdapter(MetricEvent event) {
        mAndroidMetricEvent = event;
    }

    @Override
    public String getMetricGroupId() {
        return mAndroidMetricEvent.getMetricGroupId();
    }

    @Override
    public String getSchemaId() {
        return mAndroidMetricEvent.getSchemaId();
    }

    @Override
    public void addString(final String field, final String value) {
        mAndroidMetricEvent.addString(field, value);
    }

    @Override
    public void addLong(final String field, final long value) {
        mAndroidMetricEvent.addLong(field, value);
    }

    @Override
    public void addDouble(final String field, final double value) {
        mAndroidMetricEvent.addDouble(field, value);
    }

    @Override
    public void addBoolean(final String field, final boolean value) {
        mAndroidMetricEvent.addBoolean(field, value);
    }

    /**
     * Does nothing, so isLowPrioritySet keeps returning false even after this call.
     */
    @Override
    public void setLowPriority() {
    }

    @Override
    public boolean isLowPrioritySet() {
        return false;
    }

    @Override
    public void addTimestamp(final String field, final Date value) {
        mAndroidMetricEvent.addTimestamp(field, value);
    }

    @Override
    public void addTimestamp(final String field, final Date value, final TimeZone timeZone) {
        mAndroidMetricEvent.addTimestamp(field, value, timeZone);
    }

    @Override
    public void addPredefined(final Predefined field) {
        // Stays null only on the default path, and that path returns before the add, so the
        // thirdparty addPredefined never receives null. A null field makes the switch itself throw
        // NullPointerException.
        com.amazon.minerva.client.thirdparty.api.Predefined predefined = null;
        switch (field) {
            case SOFTWARE_VERSION:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.SOFTWARE_VERSION;
                break;
            case SOFTWARE_VERSION_FINGERPRINT:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.SOFTWARE_VERSION_FINGERPRINT;
                break;
            case OS_FILE_TAG:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.OS_FILE_TAG;
                break;
            case BUILD_TYPE:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.BUILD_TYPE;
                break;
            case PLATFORM:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.PLATFORM;
                break;
            case MODEL:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.MODEL;
                break;
            case HARDWARE:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.HARDWARE;
                break;
            case COUNTRY_OF_RESIDENCE:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.COUNTRY_OF_RESIDENCE;
                break;
            case DEVICE_TYPE:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_TYPE;
                break;
            case DEVICE_ID:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_ID;
                break;
            case CUSTOMER_ID:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.CUSTOMER_ID;
                break;
            case MARKETPLACE_ID:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.MARKETPLACE_ID;
                break;
            case TIME_ZONE:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.TIME_ZONE;
                break;
            case OTA_GROUP_NAME:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.OTA_GROUP_NAME;
                break;
            case DEVICE_LANGUAGE:
                predefined = com.amazon.minerva.client.thirdparty.api.Predefined.DEVICE_LANGUAGE;
                break;
            // Any common constant without a case above is logged as an error and dropped. The
            // event is left unchanged and no exception reaches the caller.
            default:
                Log.e(TAG, "ERROR - " + field.name() + " is not supported at this time");
                return;
        }

        mAndroidMetricEvent.addPredefined(predefined);
    }

    public MetricEvent getAndroidMetricEvent() {
        return this.mAndroidMetricEvent;
    }

    /**
     * Replaces the wrapped event, and every later call acts only on the new one.
     */
    public void setAndroidMetricEvent(MetricEvent event) {
        this.mAndroidMetricEvent = event;
    }
}
