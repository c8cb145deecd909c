/*
 * Holds the server-configurable Insights settings: reporting switches, a log-type blacklist, and
 * batch size, count and age limits. Each is a ConfigurationValue whose key is the prefix followed
 * by a fixed name, and each has a built-in default. A single default instance, with no prefix and
 * the INSIGHTS_BATCH event type, is created by the holder class. The inner batched config presents
 * these values through BatchedEventConfig by reading the outer instance's fields on every call
 * rather than copying them, and a BatchedEventHelper is built around it.
 */
package com.amazon.avod.insights;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.events.ClientEventType;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Centralized configuration for all parameters controlling
 * Insights operation.
 * 
 */
public class InsightsConfig extends ServerConfigBase {
    
    // The set of blacklisted log types by default.
    public final static Set<String> DEFAULT_LOG_TYPE_BLACKLIST =
            ImmutableSet.of(
                    ApplicationInsightsEventType.LOCALE_CHANGE.getName(),
                    ApplicationInsightsEventType.DEVICE_CAPABILITIES.getName()
                    );

    /**
     * Singleton pattern using initialization on demand holder.
     */
    public static class SingletonHolder {
        /**
         * Java class initialization creates this instance once, on the first access to
         * SingletonHolder, for example through getInstance.
         */
        public static final InsightsConfig INSTANCE = new InsightsConfig("Insights", ClientEventType.INSIGHTS_BATCH,
                InsightsPrefix.NONE);
    }

    /**
     * Enum of available prefixes that can be used to prefix the insights config keys.
     */
    public enum InsightsPrefix {
        /** No prefix. */
        NONE(""),
        /** The prefix to use for X-Ray. */
        XRAY("xray_"),
        /**
         * The lone semicolon ends the constant list.
         */
        ;

        /**
         * Prepended verbatim to every key. NONE gives the bare names, and XRAY gives, for example,
         * "xray_insights_maxBatchChildCount".
         */
        public final String mPrefixName;

        InsightsPrefix(final String prefix) {
            Preconditions.checkNotNull(prefix, "prefix");
            mPrefixName = prefix;
        }
    }

    /**
     * @return the static instance of this config object. 
     */
    public static InsightsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public final String mEventName;
    public final EventType mEventType;

    /**
     * A plain mutable field, not a ConfigurationValue; shouldForceProcess returns its value at the
     * time of each call.
     */
    public boolean mShouldForceProcess = false;

    public final InsightsBatchedConfig mBatchedConfig;
    public final BatchedEventHelper mBatchedHelper;

    public final ConfigurationValue<Boolean> mIsReportingEnabledProd;
    public final ConfigurationValue<Boolean> mIsReportingEnabledDev;
    public final ConfigurationValue<Set<String>> mLogTypeBlacklist;
    public final ConfigurationValue<Float> mMaxBatchUploadSizeKb;
    public final ConfigurationValue<Integer> mMaxBatchChildCount;
    public final ConfigurationValue<Long> mEventExpiryAgeMillis;
    public final ConfigurationValue<Long> mMaxBatchAgeMillis;

    /**
     * @param eventName Name for the event for persistence purposes.
     * @param eventType Overall batch type.
     * @param prefix used in the config keys.
     */
    public InsightsConfig(final String eventName, final EventType eventType, final InsightsPrefix prefix) {
        mEventName = eventName;
        mEventType = eventType;

        // The batched config must exist before the helper, which receives it. Its getters only
        // read the ConfigurationValues when called, so those may be assigned afterwards.
        mBatchedConfig = new InsightsBatchedConfig();
        mBatchedHelper = new BatchedEventHelper(mBatchedConfig);

        mIsReportingEnabledProd = newBooleanConfigValue(
                prefix.mPrefixName + "insights_isReportingEnabled_prod", true);
        mIsReportingEnabledDev = newBooleanConfigValue(
                prefix.mPrefixName + "insights_isReportingEnabled_dev", true);
        // The default is the two default type names joined with commas,
        // "LocaleChange,DeviceCapabilities", which is split back on "," into a set.
        mLogTypeBlacklist = newStringSetConfigValue(
                prefix.mPrefixName + "insights_logTypeBlacklist",
                Joiner.on(",").join(DEFAULT_LOG_TYPE_BLACKLIST), ",");
        // Both limits are used by the batch helper: 100 KB of data and 500 child events by
        // default.
        mMaxBatchUploadSizeKb = newFloatConfigValue(
                prefix.mPrefixName + "insights_maxBatchUploadSizeKb", 100);
        mMaxBatchChildCount = newIntConfigValue(
                prefix.mPrefixName + "insights_maxBatchChildCount", 500);
        // The default child expiry is 30 days, 2,592,000,000 ms, and the default maximum batch age
        // is one day, 86,400,000 ms.
        mEventExpiryAgeMillis = newLongConfigValue(
                prefix.mPrefixName + "insights_eventExpiryAgeMillis", TimeUnit.DAYS.toMillis(30));
        mMaxBatchAgeMillis = newLongConfigValue(
                prefix.mPrefixName + "insights_maxBatchAgeMillis", TimeUnit.DAYS.toMillis(1));
    }

    /*
     * Batched request config classes.
     */

    /**
     * Subclass for the batch request type.
     */
    public class InsightsBatchedConfig implements BatchedEventConfig {

        /**
         * Only the outer class can construct this. As a non-static inner class, it is bound to one
         * InsightsConfig and reads that instance's values.
         */
        private InsightsBatchedConfig() {
        }

        @Override
        public String getEventName() {
            return mEventName;
        }

        @Override
        public EventType getEventType() {
            return mEventType;
        }

        @Override
        public long getChildExpiryAgeMillis() {
            return mEventExpiryAgeMillis.getValue();
        }

        @Override
        public long getMaxBatchAgeMillis() {
            return mMaxBatchAgeMillis.getValue();
        }

        @Override
        public int getMaxBatchChildCount() {
            return mMaxBatchChildCount.getValue();
        }

        @Override
        public float getMaxBatchDataSizeKb() {
            return mMaxBatchUploadSizeKb.getValue();
        }

        @Override
        public EventPriority getEventPriority() {
            // The priority is fixed at Medium and is not configurable.
            return EventPriority.Medium;
        }

        @Override
        public boolean shouldForceProcess() {
            return mShouldForceProcess;
        }
    }   

    /**
     * @return true if Insights reporting is enabled, false otherwise.
     */
    public boolean isReportingEnabled() {
        // Reads only the prod switch, whose key is the prefix plus
        // "insights_isReportingEnabled_prod", with a default of true.
        return mIsReportingEnabledProd.getValue();
    }
}
