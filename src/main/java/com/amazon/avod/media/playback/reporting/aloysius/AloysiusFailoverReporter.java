package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

/**
 * AloysiusFailoverReporter class. This generates the failover media events
 * and adds them to the media event queue.
 */
public class AloysiusFailoverReporter implements MediaEventReporter {
    private final MediaEventQueue mMediaEventQueue;
    private final ContentManagementEventBus mEventBus;
    private final AloysiusReportingExtensions mREX;

    /**
     * Constructor.
     */
    public AloysiusFailoverReporter(final MediaEventQueue mediaEventQueue,
                                    final ContentManagementEventBus eventBus) {
        // Uses the shared extensions instance, so REX reports from every reporter built this way
        // go to the same place.
        this(mediaEventQueue, eventBus, AloysiusReportingExtensions.SingletonHolder.INSTANCE);
    }

    /**
     * Constructor.
     */
    public AloysiusFailoverReporter(final MediaEventQueue mediaEventQueue,
                                    final ContentManagementEventBus eventBus,
                                    final AloysiusReportingExtensions rex) {
        // The queue and extensions are required. The bus is optional, and without it no handler
        // ever fires.
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mEventBus = eventBus;
        mREX = Preconditions.checkNotNull(rex, "rex");
    }

    /**
     * Initialize the event reporter. This will subscribe the
     * reporter for events from the transport layer.
     */
    @Override
    public void initialize() {
        // Subscribes for CdnSwitchedEvent and LiveStreamingRestartEvent. Without a bus, no
        // failover events are produced.
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
    }

    /**
     * Terminates the event reporter. This unsubscribe the
     * reporter from all events.
     */
    @Override
    public void terminate() {
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
    }

    /**
     * Generate a FailoverMediaEvent based on the supplied information.
     */
    public MediaEvent createMediaEvent(final String ruleId, final String from, final String to) {
        return new FailoverMediaEvent.Builder()
                .ruleId(ruleId)
                .fromConsumptionId(from)
                .toConsumptionId(to).build();
    }

    /**
     * Handler for CDN Switch events. Queues a failover event and reports
     * meta info about the switch.
     *
     * {@link com.amazon.avod.content.event} to view all content manager event types.
     */
    @Subscribe
    public synchronized void handleCdnSwitchedEvent(final CdnSwitchedEvent event) {
        // Handlers synchronize on this reporter, so one failover's queued event and its REX
        // reports finish before another handler on this instance starts. The session ids of the
        // old and new content URLs serve as the from and to consumption ids.
        mMediaEventQueue.add(createMediaEvent(event.mFailoverRuleId, event.mOldContentUrl.sessionId, event.mNewContentUrl.sessionId));

        // These REX reports follow the queued event. An exception here leaves the event queued but
        // the remaining details unreported.
        mREX.report(AloysiusReportingExtensions.REXType.FailoverCDNOldContentUrl, event.mOldContentUrl.toString());
        mREX.report(AloysiusReportingExtensions.REXType.FailoverCDNNewContentUrl, event.mNewContentUrl.toString());
        mREX.report(AloysiusReportingExtensions.REXType.FailoverCDNFailureCause, event.mFailureCause.toString());
        mREX.report(AloysiusReportingExtensions.REXType.FailoverCDNFailoverType, event.mFailoverType.mFailover);
        mREX.report(AloysiusReportingExtensions.REXType.FailoverCDNFailoverMode, event.mFailoverMode.mMode);
        mREX.report(AloysiusReportingExtensions.REXType.FailoverCDNFailoverRuleId, event.mFailoverRuleId);
    }

    /**
     * Handler for Live Stream restart failover events. Queues a failover event and
     * reports meta info about the restart.
     *
     * {@link com.amazon.avod.content.event} to view all content manager event types.
     */
    @Subscribe
    public synchronized void handleLiveStreamingRestartEvent(final LiveStreamingRestartEvent event) {
        // For live restarts, the old and new URL set ids serve as the from and to consumption ids.
        mMediaEventQueue.add(createMediaEvent(event.mFailoverRuleId, event.mOldUrlSetId, event.mContentUrlSetId));

        mREX.report(AloysiusReportingExtensions.REXType.FailoverLiveOldConsumptionId, event.mOldUrlSetId);
        mREX.report(AloysiusReportingExtensions.REXType.FailoverLiveNewConsumptionId, event.mContentUrlSetId);
        mREX.report(AloysiusReportingExtensions.REXType.FailoverLiveType, event.getType());
        // The boolean is reported as the text "true" or "false".
        mREX.report(AloysiusReportingExtensions.REXType.FailoverLiveOverridePrevious, String.valueOf(event.mOverridePreviousRestart));
        mREX.report(AloysiusReportingExtensions.REXType.FailoverLiveRuleId, event.mFailoverRuleId);
        mREX.report(AloysiusReportingExtensions.REXType.FailoverLiveContentSessionUUID, event.mContentSessionUUID);
    }

    /**
     * This is an entity class that represents a failover event as a side effect of a
     * media session.
     *
     */
    public static class FailoverMediaEvent implements MediaEvent {
        private final String mRuleId;
        private final String mFromConsumptionId;
        private final String mToConsumptionId;

        private FailoverMediaEvent(final Builder builder) {
            // Values are read from the builder once, so later builder changes do not affect an
            // event already built.
            Preconditions.checkNotNull(builder, "builder");

            mRuleId = builder.mRuleId;
            mFromConsumptionId = builder.mFromConsumptionId;
            mToConsumptionId = builder.mToConsumptionId;
        }

        /**
         * @return An identifier of the rule used to perform the failover.
         */
        public String getRuleId() {
            // A rule id never set on the builder reads back as "", never null.
            return Strings.nullToEmpty(mRuleId);
        }

        /**
         * @return FROM consumption id.
         */
        public String getFromConsumptionId() {
            // A missing from id reads back as "".
            return Strings.nullToEmpty(mFromConsumptionId);
        }

        /**
         * @return TO consumption id.
         */
        public String getToConsumptionId() {
            // A missing to id reads back as "".
            return Strings.nullToEmpty(mToConsumptionId);
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Failover;
        }

        /**
         * A builder used to generate Failover events.
         */
        public static class Builder {
            /**
             * The fields are public and may be set directly or through the chained setters. Any
             * field left unset stays null until the getters turn it into "".
             */
            public String mRuleId;
            public String mFromConsumptionId;
            public String mToConsumptionId;

            public FailoverMediaEvent.Builder ruleId(final String ruleId) {
                this.mRuleId = ruleId;
                return this;
            }

            public FailoverMediaEvent.Builder fromConsumptionId(final String fromId) {
                this.mFromConsumptionId = fromId;
                return this;
            }

            public FailoverMediaEvent.Builder toConsumptionId(final String toId) {
                this.mToConsumptionId = toId;
                return this;
            }

            /**
             * Each call creates a new event from the current values, so one builder can produce
             * several events.
             */
            public MediaEvent build() {
                return new FailoverMediaEvent(this);
            }
        }
    }
}
