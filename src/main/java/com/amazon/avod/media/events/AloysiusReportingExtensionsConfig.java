/*
 * Holds the REX settings as one shared MediaConfigBase instance. They are an on switch, the
 * semicolon-delimited sets of event types and subtypes for legacy wrapped and truncated reporting,
 * and a flag for reporting REX crashes as fatal. The private constructor means the values are
 * reached only through InstanceHolder.INSTANCE.
 */
package com.amazon.avod.media.events;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

import java.util.Set;

/**
 * Config for Aloysius Reporting Extensions (REX).
 */
public class AloysiusReportingExtensionsConfig extends MediaConfigBase {
    public final ConfigurationValue<Boolean> mREXEnabled = this.newBooleanConfigValue("rex_enabled", true /* default */);
    /**
     * Defaults to a set containing only "Error", paired with the subtype set below defaulting to
     * "UserObservedTTFF".
     */
    public final ConfigurationValue<Set<String>> mLegacyReportingWrappedEventTypeList = this.newSemicolonDelimitedStringSetConfigurationValue("rex_legacy_wrapped_reporting_event_type", new String[] {"Error"});
    public final ConfigurationValue<Set<String>> mLegacyReportingEventWrappedSubtypeList
            = this.newSemicolonDelimitedStringSetConfigurationValue("rex_legacy_wrapped_reporting_event_subtype", new String[] {"UserObservedTTFF"});
    /**
     * The two truncated-reporting sets default to empty, since they are built from zero-length
     * arrays.
     */
    public final ConfigurationValue<Set<String>> mTruncatedReportingTruncatedEventTypeList = this.newSemicolonDelimitedStringSetConfigurationValue("rex_legacy_truncated_reporting_event_type", new String[0]);
    public final ConfigurationValue<Set<String>> mTruncatedReportingTruncatedEventSubtypeList = this.newSemicolonDelimitedStringSetConfigurationValue("rex_legacy_truncated_reporting_event_subtype", new String[0]);
    /**
     * This is assigned in the constructor rather than at its declaration, and defaults to false.
     */
    public final ConfigurationValue<Boolean> mShouldReportREXCrashAsFatal;

    private AloysiusReportingExtensionsConfig() {
        // Registered without keeping a reference to the value.
        this.newBooleanConfigValue("rex_crash_reporting_enabled", true);
        this.mShouldReportREXCrashAsFatal = this.newBooleanConfigValue("rex_should_report_crash_as_fatal", false);
    }

    public static class InstanceHolder {
        /**
         * This is built when InstanceHolder is first initialized, which the JVM does once per
         * class loader.
         */
        public static final AloysiusReportingExtensionsConfig INSTANCE = new AloysiusReportingExtensionsConfig();

        private InstanceHolder() {}
    }
}
