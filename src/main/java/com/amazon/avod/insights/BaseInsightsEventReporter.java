package com.amazon.avod.insights;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.util.AtvImmutableMapBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Base class to be extended to report insights. Supports generic ways to interact with submitting insights events.
 *
 */
public abstract class BaseInsightsEventReporter {

    public final EventManager mEventManager;
    public final InsightsEventFactory mEventFactory;
    public final InsightsConfig mConfig;

    /**
     * @param eventManager {@link EventManager} used to submit insights reporting events.
     * @param eventFactory used to create Insights factories.
     * @param config used to determine whether reporting is enabled and if events should be blacklisted.
     */
    public BaseInsightsEventReporter(final EventManager eventManager, final InsightsEventFactory eventFactory, final InsightsConfig config) {
        Preconditions.checkNotNull(eventManager, "eventManager");
        mEventManager = eventManager;
        Preconditions.checkNotNull(eventFactory, "eventFactory");
        mEventFactory = eventFactory;
        Preconditions.checkNotNull(config, "config");
        mConfig = config;
    }

    /**
     * Creates and queues an event to be batched based on the supplied values.
     *
     */
    public class CreateAndQueueEvent implements Runnable {

        public final long mCreationTime;
        public final InsightsEventType mLogType;
        public final String mEventSubtype;
        public final Map<String, Object> mEventData;
        public final Map<String, Object> mAdditionalEventInfo;
        public final TokenKey mTokenKey;

        /**
         * Constructor.
         */
        public CreateAndQueueEvent(final InsightsEventType logType, final String eventSubtype,
                final Map<String, Object> eventData, final Map<String, Object> additionalEventInfo) {
            // All four arguments are required. Pass empty maps rather than null.
            Preconditions.checkNotNull(logType, "logType");
            mLogType = logType;
            Preconditions.checkNotNull(eventSubtype, "eventSubType");
            mEventSubtype = eventSubtype;
            Preconditions.checkNotNull(eventData, "eventData");
            mEventData = eventData;
            Preconditions.checkNotNull(additionalEventInfo, "additionalEventInfo");
            mAdditionalEventInfo = additionalEventInfo;
            // Time and household token are captured at construction, not at run, so a queued event
            // keeps the time and account it was created with.
            mCreationTime = System.currentTimeMillis();
            final Identity identity = Identity.SingletonHolder.sInstance;
            // Null when Identity is not yet initialized, and the event is then built without a
            // token.
            mTokenKey = identity.isInitialized() ? identity.getHouseholdInfo().getHouseholdToken() : null;
        }

        /**
         * The enabled flag and blacklist are read when this runs, not when the event is
         * constructed.
         */
        @Override
        public void run() {
            // Check if target type is disabled.
            if (!mConfig.isReportingEnabled()
                    || mConfig.mLogTypeBlacklist.getValue().contains(
                            Preconditions.checkNotNull(mLogType, "logType").getName())) {
                String logReason = "Insights: Ignoring reporting %s event to Insights for %s because %s";
                DLog.logf(logReason, mLogType.getName(), mEventSubtype, mConfig.isReportingEnabled() ?
                        "the event is blacklisted" : "reporting is disabled.");
                return;
            }

            final AtvImmutableMapBuilder<String, Object> builder = new AtvImmutableMapBuilder<>();

            // An empty map adds no additionalEventInfo key at all.
            if (!mAdditionalEventInfo.isEmpty()) {
                builder.put("additionalEventInfo", mAdditionalEventInfo);
            }

            // If the type defines a block, nest all of the parameters in that block.
            // Otherwise, just put them in the root of the event data.
            if (mLogType.getBlockId() != null) {
                // Nested form, e.g. {"errorEventInfo": {...eventData}}. The else branch spreads
                // the keys into the root, next to additionalEventInfo.
                builder.put(mLogType.getBlockId(), mEventData);
            } else {
                builder.putAll(mEventData);
            }

            // Uses the creation time and token captured in the constructor, not current values.
            final EventData eventData = mEventFactory.createLogEventData(mLogType, mEventSubtype, builder.build(), mCreationTime, mTokenKey);
            DLog.devf("Insights: recording %s", eventData.getBody());

            // Queue the event.
            mEventManager.queueEventAsync(eventData);
        }
    }
}
