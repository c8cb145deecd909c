/*
 * Wraps a base SonarConfigInterface so that every value it exposes comes from an internal
 * ConfigurationValue entry rather than straight from the base. Each entry's default is the
 * matching base value, read once when this object is built. A getter returns its entry's current
 * value, so any override written later wins over that default. updateKeys is the write path: it
 * builds a namespaced key from a bare key, and updateEntry strips the namespace and uses
 * reflection over this class's fields to find and update the entry with that key. Time settings
 * are stored as whole counts of a fixed unit.
 */
package com.amazon.avod.sonarclientsdk.platform

import amazon.android.config.ConfigBase
import amazon.android.config.ConfigType
import amazon.android.config.ConfigurationValue
import com.amazon.avod.core.constants.UrlType
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.TimeConfigurationValue
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.video.sdk.sonar.SonarPreferences
import java.util.concurrent.TimeUnit

/**
 * Internal [SonarConfigInterface] implementation that prioritizes overrides.
 */
class SonarSDKInternalConfig(private val baseConfig: SonarConfigInterface)
    : ConfigBase(SONAR_INTERNAL_KEY_NAMESPACE ), SonarConfigInterface {

    /**
     * Each entry below follows one pattern: key INTERNAL_KEY_PREFIX plus a "sonar_" name, with
     * baseConfig's current value as the default. For example, this key is
     * "internal_sonar_isSonarSdkEnabled". The default is evaluated now, during construction, so
     * later changes inside baseConfig are not seen here.
     */
    private val isSonarSdkEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarSdkEnabled", baseConfig.isSonarSdkEnabled, ConfigType.INTERNAL)
    private val isSonarSdkEnabledOnVODConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarSdkEnabledForVOD", baseConfig.isSonarSdkEnabledOnVOD, ConfigType.INTERNAL)
    private val isSonarSdkEnabledOnLiveConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarSdkEnabledForLive", baseConfig.isSonarSdkEnabledOnLive, ConfigType.INTERNAL)
    private val isSonarUxEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarUxEnabled", baseConfig.isSonarUxEnabled, ConfigType.INTERNAL)
    private val isSonarUxTroubleshootingEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarUxTroubleshootingEnabled", baseConfig.isSonarUxTroubleshootingEnabled, ConfigType.INTERNAL)
    private val isSonarPlayerClosedEventEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarPlayerClosedEventEnabled", baseConfig.isSonarPlayerClosedEventEnabled, ConfigType.INTERNAL)
    private val isSonarNetworkOutageTriggerEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarNetworkOutageTriggerEnabled", baseConfig.isSonarNetworkOutageTriggerEnabled, ConfigType.INTERNAL)
    private val isSonarNetworkOutageOverrideEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarNetworkOutageOverrideEnabled", baseConfig.isSonarNetworkOutageOverrideEnabled, ConfigType.INTERNAL)
    private val isSonarActiveProbingEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarActiveProbingEnabled", baseConfig.isSonarActiveProbingEnabled, ConfigType.INTERNAL)
    /**
     * This is the only entry that is not private, so code holding this object can reach the
     * cadence entry itself as well as the TimeSpan returned by getEventReportCadence. It is stored
     * as a count of seconds.
     */
    val eventReportCadenceConfig: TimeConfigurationValue = newInternalTimeConfigurationValue(INTERNAL_KEY_PREFIX + "sonar_eventReportCadenceSeconds", baseConfig.eventReportCadence, TimeUnit.SECONDS)
    private val isSonarNotificationsEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarNotificationsEnabled", baseConfig.isSonarNotificationsEnabled, ConfigType.INTERNAL)
    /**
     * Enum entries are given the enum class along with the default, which the entry has for
     * working with the enum type.
     */
    private val sonarNotificationLevelConfig = newEnumConfigValue(INTERNAL_KEY_PREFIX + "sonar_notificationLevel", baseConfig.sonarNotificationLevel, SonarPreferences.NotificationLevel::class.java, ConfigType.INTERNAL)
    private val isSonarBootstrappingEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarBootstrappingEnabled", baseConfig.isSonarBootstrappingEnabled, ConfigType.INTERNAL)
    /**
     * Stored as whole hours through newInternalTimeConfigurationValue. A base TTL of 90 minutes
     * becomes a default of 1 hour, because the conversion truncates.
     */
    private val localStorageTtlConfig = newInternalTimeConfigurationValue(INTERNAL_KEY_PREFIX + "sonar_localStorageTtlInHours", baseConfig.localStorageTtlInHours, TimeUnit.HOURS)
    private val isSonarLocalStorageEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarLocalStorageEnabled", baseConfig.isSonarLocalStorageEnabled, ConfigType.INTERNAL)
    private val bootstrapCadenceConfig: TimeConfigurationValue = newInternalTimeConfigurationValue(INTERNAL_KEY_PREFIX + "sonar_bootstrapCadenceHours", baseConfig.bootstrapCadence, TimeUnit.HOURS)
    private val isSonarBootstrappingOnCadenceEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarBootstrappingOnCadenceEnabled", baseConfig.isSonarBootstrappingOnCadenceEnabled, ConfigType.INTERNAL)
    private val isSonarLoadTestEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarLoadTestEnabled", baseConfig.isSonarLoadTestEnabled, ConfigType.INTERNAL)
    private val sonarLoadTestHeartBeatCadenceConfig = newInternalTimeConfigurationValue(INTERNAL_KEY_PREFIX + "sonar_sonarLoadTestHeartBeatCadenceSeconds", baseConfig.sonarLoadTestHeartBeatCadence, TimeUnit.SECONDS)
    private val sonarLoadTestDurationConfig = newInternalTimeConfigurationValue(INTERNAL_KEY_PREFIX + "sonar_sonarLoadTestDurationMinutes", baseConfig.sonarLoadTestDuration, TimeUnit.MINUTES)
    /**
     * The only Int entry; the value is held as a plain kilobits-per-second count, with no time
     * unit attached.
     */
    private val sonarLoadTestMaxBitrateKbpsConfig = newIntConfigValue(INTERNAL_KEY_PREFIX + "sonar_sonarLoadTestMaxBitrateKbps", baseConfig.sonarLoadTestMaxBitrateKbps, ConfigType.INTERNAL)
    private val loadTestTargetCDNConfig = newStringConfigValue(INTERNAL_KEY_PREFIX + "sonar_loadTestTargetCDN", baseConfig.loadTestTargetCDN, ConfigType.INTERNAL)
    private val loadTestTargetTitleIdConfig = newStringConfigValue(INTERNAL_KEY_PREFIX + "sonar_loadTestTargetTitleId", baseConfig.loadTestTargetTitleId, ConfigType.INTERNAL)
    private val loadTestUrlTypeConfig = newEnumConfigValue(INTERNAL_KEY_PREFIX + "sonar_loadTestUrlType", baseConfig.loadTestUrlType, UrlType::class.java, ConfigType.INTERNAL)
    /**
     * The endpoint, URL paths and save file names below are plain String entries whose defaults
     * come unchanged from baseConfig.
     */
    private val sonarServiceEndpointConfig = newStringConfigValue(INTERNAL_KEY_PREFIX + "sonar_serviceEndPoint", baseConfig.sonarServiceEndpoint, ConfigType.INTERNAL)
    private val bootstrapUrlPathConfig = newStringConfigValue(INTERNAL_KEY_PREFIX + "sonar_bootstrapUrlPath", baseConfig.bootstrapUrlPath, ConfigType.INTERNAL)
    private val analyzeUrlPathConfig = newStringConfigValue(INTERNAL_KEY_PREFIX + "sonar_analyzeUrlPath", baseConfig.analyzeUrlPath, ConfigType.INTERNAL)
    private val bootstrapSaveFileNameConfig = newStringConfigValue(INTERNAL_KEY_PREFIX + "sonar_bootstrapSaveFileName", baseConfig.bootstrapSaveFileName, ConfigType.INTERNAL)
    private val analyzeSaveFileNameConfig = newStringConfigValue(INTERNAL_KEY_PREFIX + "sonar_analyzeSaveFileName", baseConfig.analyzeSaveFileName, ConfigType.INTERNAL)
    private val isSonarPvneEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarPvneEnabled", baseConfig.isSonarPvneEnabled, ConfigType.INTERNAL)
    private val isSonarEnabledOnSyeConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarEnabledOnSye", baseConfig.isSonarEnabledOnSye, ConfigType.INTERNAL)
    private val feedbackUrlPathConfig = newStringConfigValue(INTERNAL_KEY_PREFIX + "sonar_feedbackUrlPath", baseConfig.feedbackUrlPath, ConfigType.INTERNAL)
    private val isSonarSessionContextNotificationEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isSonarSessionContextNotificationEnabled", baseConfig.isSonarSessionContextNotificationEnabled, ConfigType.INTERNAL)
    private val isCleanMetricDataAfterReportSubmittedEnabledConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isCleanMetricDataAfterReportSubmittedEnabled", baseConfig.isCleanMetricDataAfterReportSubmittedEnabled, ConfigType.INTERNAL)
    private val isRebufferTriggerEnabledForAllSessionTypesConfig = newBooleanConfigValue(INTERNAL_KEY_PREFIX + "sonar_isRebufferTriggerEnabledForAllSessionTypes", baseConfig.isRebufferTriggerEnabledForAllSessionTypes, ConfigType.INTERNAL)

    /**
     * Turns a TimeSpan default into a Long entry counted in desiredUnits. TimeUnit.convert from
     * nanoseconds truncates toward zero, so a 90-second span converted to MINUTES gives 1. The
     * unit is passed along to TimeConfigurationValue so the stored count is read back in that same
     * unit. An override for such a key is therefore a count in the key's unit, such as "2" for the
     * hours-based bootstrap cadence.
     */
    private fun newInternalTimeConfigurationValue(key: String, timeSpan: TimeSpan, desiredUnits: TimeUnit): TimeConfigurationValue {
        val configurationValue = newLongConfigValue(key, desiredUnits.convert(timeSpan.mTimeNanoSeconds, TimeUnit.NANOSECONDS), ConfigType.INTERNAL)
        return TimeConfigurationValue(configurationValue, desiredUnits)
    }

    /**
     * Like every getter in this class, this reads the entry on each call rather than caching it. A
     * value changed through updateKeys is therefore returned by the next call.
     */
    override fun getAnalyzeSaveFileName(): String {
        return analyzeSaveFileNameConfig.value
    }

    override fun getAnalyzeUrlPath(): String {
        return analyzeUrlPathConfig.value
    }

    /**
     * Returns a TimeSpan built from the stored whole-hour count, so any fraction of an hour in the
     * base default is already lost.
     */
    override fun getBootstrapCadence(): TimeSpan {
        return bootstrapCadenceConfig.value
    }

    override fun getBootstrapSaveFileName(): String {
        return bootstrapSaveFileNameConfig.value
    }

    override fun getBootstrapUrlPath(): String {
        return bootstrapUrlPathConfig.value
    }

    override fun getEventReportCadence(): TimeSpan {
        return eventReportCadenceConfig.value
    }

    override fun getFeedbackUrlPath(): String {
        return feedbackUrlPathConfig.value
    }

    override fun getLoadTestTargetCDN(): String {
        return loadTestTargetCDNConfig.value
    }

    override fun getLoadTestTargetTitleId(): String {
        return loadTestTargetTitleIdConfig.value
    }

    override fun getLoadTestUrlType(): UrlType {
        return loadTestUrlTypeConfig.value
    }

    override fun getLocalStorageTtlInHours(): TimeSpan {
        return localStorageTtlConfig.value
    }

    override fun getSonarLoadTestDuration(): TimeSpan {
        return sonarLoadTestDurationConfig.value
    }

    override fun getSonarLoadTestHeartBeatCadence(): TimeSpan {
        return sonarLoadTestHeartBeatCadenceConfig.value
    }

    /**
     * An overridden value arrives here only after the entry has turned the override text into an
     * Int.
     */
    override fun getSonarLoadTestMaxBitrateKbps(): Int {
        return sonarLoadTestMaxBitrateKbpsConfig.value
    }

    /**
     * Comes from the enum entry, so an override must name one of the NotificationLevel constants
     * for the entry to hold it.
     */
    override fun getSonarNotificationLevel(): SonarPreferences.NotificationLevel {
        return sonarNotificationLevelConfig.value
    }

    override fun getSonarServiceEndpoint(): String {
        return sonarServiceEndpointConfig.value
    }

    override fun isCleanMetricDataAfterReportSubmittedEnabled(): Boolean {
        return isCleanMetricDataAfterReportSubmittedEnabledConfig.value
    }

    override fun isRebufferTriggerEnabledForAllSessionTypes(): Boolean {
        return isRebufferTriggerEnabledForAllSessionTypesConfig.value
    }

    override fun isSonarActiveProbingEnabled(): Boolean {
        return isSonarActiveProbingEnabledConfig.value
    }

    override fun isSonarBootstrappingEnabled(): Boolean {
        return isSonarBootstrappingEnabledConfig.value
    }

    override fun isSonarBootstrappingOnCadenceEnabled(): Boolean {
        return isSonarBootstrappingOnCadenceEnabledConfig.value
    }

    override fun isSonarEnabledOnSye(): Boolean {
        return isSonarEnabledOnSyeConfig.value
    }

    override fun isSonarLoadTestEnabled(): Boolean {
        return isSonarLoadTestEnabledConfig.value
    }

    override fun isSonarLocalStorageEnabled(): Boolean {
        return isSonarLocalStorageEnabledConfig.value
    }

    override fun isSonarNetworkOutageOverrideEnabled(): Boolean {
        return isSonarNetworkOutageOverrideEnabledConfig.value
    }

    override fun isSonarNetworkOutageTriggerEnabled(): Boolean {
        return isSonarNetworkOutageTriggerEnabledConfig.value
    }

    override fun isSonarNotificationsEnabled(): Boolean {
        return isSonarNotificationsEnabledConfig.value
    }

    override fun isSonarPlayerClosedEventEnabled(): Boolean {
        return isSonarPlayerClosedEventEnabledConfig.value
    }

    override fun isSonarPvneEnabled(): Boolean {
        return isSonarPvneEnabledConfig.value
    }

    /**
     * This is the master switch's value. Here it is read alone; the VOD and Live switches are
     * separate entries, and nothing in this class combines them.
     */
    override fun isSonarSdkEnabled(): Boolean {
        return isSonarSdkEnabledConfig.value
    }

    override fun isSonarSdkEnabledOnLive(): Boolean {
        return isSonarSdkEnabledOnLiveConfig.value
    }

    override fun isSonarSdkEnabledOnVOD(): Boolean {
        return isSonarSdkEnabledOnVODConfig.value
    }

    override fun isSonarSessionContextNotificationEnabled(): Boolean {
        return isSonarSessionContextNotificationEnabledConfig.value
    }

    override fun isSonarUxEnabled(): Boolean {
        return isSonarUxEnabledConfig.value
    }

    override fun isSonarUxTroubleshootingEnabled(): Boolean {
        return isSonarUxTroubleshootingEnabledConfig.value
    }

    /**
     * The caller passes the key without namespace or prefix. For example, key
     * "sonar_isSonarUxEnabled" becomes "sonar:internal_sonar_isSonarUxEnabled", and updateEntry
     * removes the "sonar:" part again.
     */
    override fun updateKeys(key: String, value: String) {
        // The value is passed on as text. How it is parsed into a Boolean, Long, Int or enum is
        // left to the entry that updateEntry finds.
        this.updateEntry("$SONAR_INTERNAL_KEY_NAMESPACE:$INTERNAL_KEY_PREFIX$key", value)
    }

    /**
     * Writes the text value to this config's entry stored under the namespaced key; a key no entry
     * has is ignored.
     */
    private fun updateEntry(namespacedKey: String, value: String) {
        // removePrefix returns the text unchanged when it does not start with "sonar:". The
        // comparison below then matches only an entry whose mKey equals that full text.
        val key = namespacedKey.removePrefix("$SONAR_INTERNAL_KEY_NAMESPACE:")
        // declaredFields lists the fields declared by the runtime class itself, not those of its
        // superclass. isAccessible is set so the private fields can be read. Kotlin places
        // companion const vals as static fields on this class, and get ignores the instance for
        // those. That field and baseConfig are dropped by filterIsInstance because they are not
        // ConfigurationValue instances. Every entry whose key matches is updated; if none matches,
        // nothing changes and no error is raised.
        javaClass.declaredFields.map { it.isAccessible = true; it.get(this) }
            .filterIsInstance<ConfigurationValue<*>>()
            .filter { it.mKey == key }
            .forEach { it.updateValueString(value) }
    }

    companion object {
        /**
         * A public compile-time constant, readable without an instance through the companion.
         */
        const val SONAR_SDK_VERSION = "1.2"
        /**
         * Prepended to every key created in this class and again by updateKeys, so those two
         * places must use the same prefix for overrides to find their entries.
         */
        private const val INTERNAL_KEY_PREFIX = "internal_"
        /**
         * Passed to ConfigBase as the namespace. It is also joined with ":" in updateKeys and
         * stripped in updateEntry, and both of those must use the same text for the stripped key
         * to line up.
         */
        private const val SONAR_INTERNAL_KEY_NAMESPACE = "sonar"
    }
}
