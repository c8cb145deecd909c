package com.amazon.avod.media.download.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

import java.util.Set;

/**
 * Configuration of the player SDK's download queue.
 */
public class PlaybackDownloadQueueConfig extends MediaConfigBase {
    /**
     * How long, in milliseconds, a download waits for its content fetcher plugins before going on
     * without them. Defaults to one minute.
     */
    public final ConfigurationValue<Long> mPluginDownloadTimeoutMillis =
            newLongConfigValue("playbackDownload_pluginDownloadTimeoutMillis", 60_000L);

    /**
     * A semicolon delimited list of download event sub-types that are not reported to QoS.
     */
    public final ConfigurationValue<Set<String>> mQosReportingEventSubtypeBlocklist =
            newSemicolonDelimitedStringSetConfigurationValue("playbackDownload_qosReportingEventSubtypeBlocklist");

    /**
     * Whether a download first checks that the title is available for download internally.
     */
    public final ConfigurationValue<Boolean> mShouldCheckInternalDownloadAvailability =
            newBooleanConfigValue("playbackDownload_shouldCheckInternalDownloadAvailability", true);
}
