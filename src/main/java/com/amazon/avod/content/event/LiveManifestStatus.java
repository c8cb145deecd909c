package com.amazon.avod.content.event;

import com.google.common.base.Preconditions;

/**
 * This enum acts as a wrapper about the three different kinds of live manifest failure conditions :
 * slow manifest - when manifest hasn't been updated yet due to server speed
 * negative manifest - when event time goes back repeatedly in the manifest
 * stale manifest - when the same manifest is served again multiple times
 */
public enum LiveManifestStatus {

    /**
     * Normally updated manifest
     */
    Normal("NormalManifest"),

    /**
     * Event time stamp of manifest file has not been updated, thereby
     * impeding the stream to continue any further.
     */
    Slow("SlowManifest"),

    /**
     * No new manifest with an event time stamp greater than or equal to the one being requested.
     */
    Negative("NegativeManifest"),

    /**
     * The same manifest file or same URL is being served again and again.
     */
    Stale("StaleManifest");

    /**
     * Label for each constant, for example "SlowManifest" for Slow. It is never null.
     */
    public final String mStatusDescription;

    /**
     * @param statusDescription description of the status
     */
    LiveManifestStatus(final String statusDescription) {
        // A null label would fail when the enum class is initialised.
        Preconditions.checkNotNull(statusDescription, "statusDescription");
        mStatusDescription = statusDescription;
    }
}
