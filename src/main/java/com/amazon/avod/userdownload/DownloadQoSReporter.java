/*
 * Holds the playback event reporter together with the QoS event name string used for download
 * events. The constructor resolves the chosen DownloadQoSEventType to its QOSEventName's name()
 * and stores that string. INFO_EVENT_TYPE is derived from QOSEventName.Information in the same
 * way.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Reports download QoS
 */
public class DownloadQoSReporter {

    public static final ImmutableSet<String> ERROR_SUBTYPES = ImmutableSet.of("Errored", "Broken");
    public static final String INFO_EVENT_TYPE = QOSEventName.Information.name();

    public final PlaybackEventReporter mEventReporter;
    public final String mEventType;

    public DownloadQoSReporter(final PlaybackEventReporter eventReporter,
            final DownloadQoSEventType eventType) {
        Preconditions.checkNotNull(eventReporter, "eventReporter");
        mEventReporter = eventReporter;

        String eventTypeName = eventType.mQOSEventName.name();
        Preconditions.checkNotNull(eventTypeName, "eventType");
        mEventType = eventTypeName;
    }

    /**
     * Type of PlaybackEvent
     */
    public enum DownloadQoSEventType {
        /**
         * The only constant, mapping downloads from the player SDK to
         * QOSEventName.PlayerSdkDownloadEvent.
         */
        PLAYER_SDK_DOWNLOAD_EVENT(QOSEventName.PlayerSdkDownloadEvent);

        public QOSEventName mQOSEventName;

        DownloadQoSEventType(QOSEventName qosEventName) {
            mQOSEventName = qosEventName;
        }
    }

}
