/*
 * Reads the Sonar SDK's settings from server-side configuration and exposes them through the
 * SonarConfigInterface getters. Each private field binds a key from the companion object to a
 * typed default through the MediaConfigBase factory helpers, and most getters just return that
 * field's value. isSonarSdkEnabled combines an evaluate gate, a weblab treatment and the master
 * flag, and the two UX getters also depend on it. Values are read through .value on each call and
 * are not cached in this class. The companion holds the raw key strings and a shared INSTANCE.
 */
package com.amazon.avod.sonarclientsdk.platform

import amazon.android.config.ConfigurationValue
import com.amazon.avod.core.constants.UrlType
import com.amazon.avod.experiments.MobileWeblab
import com.amazon.avod.experiments.PlaybackWeblabs
import com.amazon.avod.experiments.WeblabTreatment
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.media.framework.config.TimeConfigurationValue
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.sonar.SonarPreferences
import java.util.concurrent.TimeUnit

/**
 * Server configurations for Sonar SDK
 */
open class SonarSDKServerConfig : MediaConfigBase(), SonarConfigInterface {
  /**
   * Master on/off flag, default false. It only counts when the evaluate gate below is also true,
   * because isSonarSdkEnabled ANDs the two together.
   */
  private val isSonarSdkEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_SDK_ENABLED_KEY, false
  )

  /**
   * Gate for the whole enable decision, default false. While it is false, isSonarSdkEnabled
   * returns false whatever the weblab treatment or the master flag says.
   */
  private val evaluateEnablingSonarSDKConfig: ConfigurationValue<Boolean> =
    newBooleanConfigValue(SONAR_SDK_EVALUATE_ENABLING_SONAR_SDK_KEY, false)

  /**
   * Looked up once, when the object is built, from the shared weblab map by a fixed key. It is
   * null if the map has no entry for that key, and then only the configuration flags decide
   * enablement.
   */
  private val launchWebLab: MobileWeblab? =
    PlaybackWeblabs.PLAYBACK_WEBLABS_MAP["PV_SONAR_ANDROID_CLIENT_SDK_M1_436885"]

  /**
   * Default false for VOD and true for Live. These two getters return the flag alone, without
   * consulting isSonarSdkEnabled.
   */
  private val isSonarSdkEnabledOnVODConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_SDK_ENABLED_VOD_KEY, false
  )

  private val isSonarSdkEnabledOnLiveConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_SDK_ENABLED_LIVE_KEY, true
  )

  /**
   * Default true, but its getter also requires isSonarSdkEnabled, so UX stays off while the SDK as
   * a whole is off.
   */
  private val isSonarUxEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_UX_ENABLED_KEY, true
  )

  /**
   * Default false, and gated by isSonarSdkEnabled in the same way as the UX flag.
   */
  private val isSonarUxTroubleshootingEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_UX_TROUBLESHOOTING_ENABLED_KEY, false
  )

  private val isSonarPlayerClosedEventEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_PLAYER_CLOSED_EVENT_ENABLED_KEY, true
  )

  private val isSonarNetworkOutageTriggerEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_NETWORK_OUTAGE_TRIGGER_ENABLED_KEY, true
  )

  private val isSonarNetworkOutageOverrideEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_NETWORK_OUTAGE_OVERRIDE_ENABLED_KEY, false
  )

  private val isSonarSessionContextEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_SESSION_CONTEXT_ENABLED_KEY, true
  )

  private val isCleanMetricDataAfterReportSubmittedEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_SESSION_CLEAN_METRIC_DATA_KEY, true
  )

  private val isRebufferTriggerEnabledForAllSessionTypesConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
      SONAR_REBUFFER_TRIGGER_ENABLED_FOR_ALL_SESSIONS_TYPES, false
  )

  private val isSonarActiveProbingEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_ACTIVE_PROBING_ENABLED_KEY, true
  )

  /**
   * Default is one second. The key name carries "Seconds", which matches the TimeUnit.SECONDS
   * passed with it.
   */
  private val eventReportCadenceConfig: TimeConfigurationValue = newTimeConfigurationValue(
    EVENT_REPORT_CADENCE_KEY, TimeSpan.fromSeconds(1.0), TimeUnit.SECONDS
  )

  private val isSonarNotificationsEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_NOTIFICATIONS_ENABLED_KEY, true
  )

  /**
   * Enum-valued setting that defaults to ERROR. The enum class is passed alongside the default so
   * the factory knows the target type.
   */
  private val sonarNotificationLevelConfig: ConfigurationValue<SonarPreferences.NotificationLevel> = newEnumConfigValue(
    NOTIFICATION_LEVEL_KEY, SonarPreferences.NotificationLevel.ERROR, SonarPreferences.NotificationLevel::class.java
  )

  private val isSonarBootstrappingEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_BOOTSTRAPPING_ENABLED_KEY, true
  )

  /**
   * Default 120 hours, that is five days, with the unit given as hours to match the key name.
   */
  private val localStorageTtlInHoursConfig: TimeConfigurationValue = newTimeConfigurationValue(
    LOCAL_STORAGE_TTL_IN_HOURS_KEY, TimeSpan.fromHours(120), TimeUnit.HOURS
  )

  private val isSonarLocalStorageEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_LOCAL_STORAGE_ENABLED_KEY, true
  )

  /**
   * Default every 4 hours. The separate on-cadence flag below defaults to false, so this value is
   * returned but cadence bootstrapping stays off unless that flag is switched on.
   */
  private val bootstrapCadenceConfig: TimeConfigurationValue = newTimeConfigurationValue(
    BOOTSTRAP_CADENCE_KEY, TimeSpan.fromHours(4), TimeUnit.HOURS
  )

  private val isSonarBootstrappingOnCadenceEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_BOOTSTRAPPING_ON_CADENCE_ENABLED_KEY, false
  )

  /**
   * Load testing defaults to off. The heartbeat, duration, bitrate and target settings that follow
   * are still returned by their getters regardless of this flag.
   */
  private val isSonarLoadTestEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
    SONAR_LOAD_TEST_ENABLED_KEY, false
  )

  /**
   * Defaults: a heartbeat every 30 seconds, a 3-minute run and at most 10000 kbps (10 Mbps). Each
   * time unit matches the unit named in its key.
   */
  private val sonarLoadTestHeartBeatCadenceConfig: TimeConfigurationValue = newTimeConfigurationValue(
    SONAR_LOAD_TEST_HEART_BEAT_CADENCE_KEY, TimeSpan.fromSeconds(30.0), TimeUnit.SECONDS
  )

  private val sonarLoadTestDurationConfig: TimeConfigurationValue = newTimeConfigurationValue(
    SONAR_LOAD_TEST_DURATION_KEY, TimeSpan.fromMinutes(3), TimeUnit.MINUTES
  )

  private val sonarLoadTestMaxBitrateKbpsConfig: ConfigurationValue<Int> = newIntConfigValue(
    SONAR_LOAD_TEST_MAX_BITRATE_KBPS_KEY, 10000
  )

  /**
   * When the key is unset, the getter returns this literal default text, not an empty string. The
   * title id field below behaves the same way.
   */
  private val loadTestTargetCDNConfig: ConfigurationValue<String> = newStringConfigValue(
    SONAR_LOAD_TEST_TARGET_CDN_KEY, "noDefaultString"
  )

  private val loadTestTargetTitleIdConfig: ConfigurationValue<String> = newStringConfigValue(
    SONAR_LOAD_TEST_TARGET_TITLE_ID_KEY, "noDefaultId"
  )

  /**
   * Defaults to UrlType.LIVE, and the enum class is supplied the same way as for the notification
   * level.
   */
  private val loadTestUrlTypeConfig: ConfigurationValue<UrlType> = newEnumConfigValue(
    SONAR_LOAD_TEST_URL_TYPE_KEY, UrlType.LIVE, UrlType::class.java
  )

  /**
   * The endpoint and the URL paths below are kept as separate strings. Nothing in this class joins
   * them together.
   */
  private val sonarServiceEndpointConfig: ConfigurationValue<String> = newStringConfigValue(
    SONAR_SERVICE_ENDPOINT, "https://endpoint.service.example"
  )

  /**
   * The bootstrap and analyze path defaults both start with a slash and share the same prefix.
   */
  private val bootstrapUrlPathConfig: ConfigurationValue<String> = newStringConfigValue(
    BOOTSTRAP_URL_PATH, "/cdp/sonar/Bootstrap"
  )

  private val analyzeUrlPathConfig: ConfigurationValue<String> = newStringConfigValue(
    ANALYZE_URL_PATH, "/cdp/sonar/Analyze"
  )

  /**
   * File names for saved responses: one for bootstrap and one for analyze, each with its own key.
   */
  private val bootstrapSaveFileNameConfig: ConfigurationValue<String> = newStringConfigValue(
    BOOTSTRAP_SAVE_FILE_NAME, "BootstrapResponse.json"
  )

  private val analyzeSaveFileNameConfig: ConfigurationValue<String> = newStringConfigValue(
    ANALYZE_SAVE_FILE_NAME, "AnalyzeResponse.json"
  )

  /**
   * PVNE defaults to off and SYE defaults to on. Neither getter checks the master SDK flag.
   */
  private val isSonarPvneEnabledConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
      SONAR_PVNE_ENABLED_KEY, false)

  private val isSonarEnabledOnSyeConfig: ConfigurationValue<Boolean> = newBooleanConfigValue(
      SONAR_SYE_ENABLED_KEY, true)

  private val feedbackUrlPathConfig: ConfigurationValue<String> = newStringConfigValue(
      FEEDBACK_URL_PATH, "cdp/sonar/Feedback")

  /**
   * A computed property, so every access reads the configuration again. isSonarSdkEnabled can
   * therefore read it more than once in a single call.
   */
  private val evaluateEnablingSonarSDK: Boolean
    get() = evaluateEnablingSonarSDKConfig.value

  override fun getBootstrapUrlPath(): String {
    return bootstrapUrlPathConfig.value
  }

  override fun getAnalyzeUrlPath(): String {
    return analyzeUrlPathConfig.value
  }

  override fun getBootstrapSaveFileName(): String {
    return bootstrapSaveFileNameConfig.value
  }

  override fun getAnalyzeSaveFileName(): String {
    return analyzeSaveFileNameConfig.value
  }

  /**
   * Worked through: if the gate is true and the weblab treatment is T1, the result is true. If the
   * gate is true and the weblab is null or on another treatment, the result is the master flag. If
   * the gate is false, the result is false. The weblab path only ever turns the SDK on; it never
   * overrides the gate.
   */
  override fun isSonarSdkEnabled(): Boolean {
    // The null check comes before currentTreatment, and && short-circuits, so currentTreatment is
    // never read on a null weblab. Because launchWebLab is a private val, Kotlin smart-casts it to
    // non-null here.
    if (evaluateEnablingSonarSDK && launchWebLab != null && launchWebLab.currentTreatment == WeblabTreatment.T1) {
      DLog.logf("Enabling Sonar SDK through web-lab $launchWebLab")
      return true
    }
    // Logged on every call that misses the weblab path, including calls made indirectly through
    // the UX getters.
    DLog.logf(
      "SonarSDK control: evaluateEnablingSonarSDK ${evaluateEnablingSonarSDK} " +
        "and isSonarSdkEnabledConfig $isSonarSdkEnabledConfig"
    )
    return evaluateEnablingSonarSDK && isSonarSdkEnabledConfig.value
  }

  override fun isSonarSdkEnabledOnVOD(): Boolean {
    return isSonarSdkEnabledOnVODConfig.value
  }

  override fun isSonarSdkEnabledOnLive(): Boolean {
    return isSonarSdkEnabledOnLiveConfig.value
  }

  override fun isSonarUxEnabled(): Boolean {
    // Requires the full enable decision, so it inherits the gate, the weblab and the master flag
    // logic, and it logs the same way.
    return isSonarSdkEnabled() && isSonarUxEnabledConfig.value
  }

  override fun isSonarUxTroubleshootingEnabled(): Boolean {
    // Both conditions must hold, and isSonarSdkEnabled is evaluated first.
    return isSonarSdkEnabled() && isSonarUxTroubleshootingEnabledConfig.value
  }

  override fun isSonarPlayerClosedEventEnabled(): Boolean {
    return isSonarPlayerClosedEventEnabledConfig.value
  }

  override fun isSonarNetworkOutageTriggerEnabled(): Boolean {
    return isSonarNetworkOutageTriggerEnabledConfig.value
  }

  override fun isSonarNetworkOutageOverrideEnabled(): Boolean {
    return isSonarNetworkOutageOverrideEnabledConfig.value
  }

  override fun isSonarSessionContextNotificationEnabled(): Boolean {
    return isSonarSessionContextEnabledConfig.value
  }

  override fun isCleanMetricDataAfterReportSubmittedEnabled(): Boolean {
    return isCleanMetricDataAfterReportSubmittedEnabledConfig.value
  }

  override fun isSonarActiveProbingEnabled(): Boolean {
    return isSonarActiveProbingEnabledConfig.value
  }

  /**
   * Returns a TimeSpan, so callers choose their own unit when converting it.
   */
  override fun getEventReportCadence(): TimeSpan {
    return eventReportCadenceConfig.value
  }

  override fun isSonarNotificationsEnabled(): Boolean {
    return isSonarNotificationsEnabledConfig.value
  }

  override fun getSonarNotificationLevel(): SonarPreferences.NotificationLevel {
    return sonarNotificationLevelConfig.value
  }

  override fun isSonarBootstrappingEnabled(): Boolean {
    return isSonarBootstrappingEnabledConfig.value
  }

  /**
   * Despite the "InHours" in its name, this returns a TimeSpan, not a number of hours.
   */
  override fun getLocalStorageTtlInHours(): TimeSpan {
    return localStorageTtlInHoursConfig.value
  }

  override fun isSonarLocalStorageEnabled(): Boolean {
    return isSonarLocalStorageEnabledConfig.value
  }

  override fun getBootstrapCadence(): TimeSpan {
    return bootstrapCadenceConfig.value
  }

  override fun isSonarBootstrappingOnCadenceEnabled(): Boolean {
    return isSonarBootstrappingOnCadenceEnabledConfig.value
  }

  override fun isSonarLoadTestEnabled(): Boolean {
    return isSonarLoadTestEnabledConfig.value
  }

  override fun getSonarLoadTestHeartBeatCadence(): TimeSpan {
    return sonarLoadTestHeartBeatCadenceConfig.value
  }

  override fun getSonarLoadTestDuration(): TimeSpan {
    return sonarLoadTestDurationConfig.value
  }

  override fun getSonarLoadTestMaxBitrateKbps(): Int {
    // Unlike the other duration-style settings, this is a plain Int holding kbps, with no unit
    // conversion.
    return sonarLoadTestMaxBitrateKbpsConfig.value
  }

  override fun isRebufferTriggerEnabledForAllSessionTypes(): Boolean {
    return isRebufferTriggerEnabledForAllSessionTypesConfig.value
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

  override fun getSonarServiceEndpoint(): String {
    return sonarServiceEndpointConfig.value
  }

  /**
   * Does nothing in this class, and none of the configuration fields above are changed by it.
   */
  override fun updateKeys(key: String, value: String) {
    // Override this to update the Config Values given a key-value pair
  }

  override fun isSonarPvneEnabled(): Boolean {
    return isSonarPvneEnabledConfig.value
  }

  override fun isSonarEnabledOnSye(): Boolean {
    return isSonarEnabledOnSyeConfig.value
  }

  override fun getFeedbackUrlPath(): String {
    return feedbackUrlPathConfig.value
  }

  /**
   * These are the raw configuration key strings that the field initializers pass to the factories.
   * Each one begins with "sonar_".
   */
  companion object {
    /**
     * Sonar configs and key
     */
    const val SONAR_SDK_ENABLED_KEY = "sonar_isSonarSdkEnabled"
    const val SONAR_SDK_EVALUATE_ENABLING_SONAR_SDK_KEY = "sonar_evaluateEnablingSonarSDK"
    const val SONAR_SDK_ENABLED_VOD_KEY = "sonar_isSonarSdkEnabledForVOD"
    const val SONAR_SDK_ENABLED_LIVE_KEY = "sonar_isSonarSdkEnabledForLive"
    const val SONAR_UX_ENABLED_KEY = "sonar_isSonarUxEnabled"
    const val SONAR_UX_TROUBLESHOOTING_ENABLED_KEY = "sonar_isSonarUxTroubleshootingEnabled"
    const val SONAR_PLAYER_CLOSED_EVENT_ENABLED_KEY = "sonar_isSonarPlayerClosedEventEnabled"
    const val SONAR_NETWORK_OUTAGE_TRIGGER_ENABLED_KEY = "sonar_isSonarNetworkOutageTriggerEnabled"
    const val SONAR_NETWORK_OUTAGE_OVERRIDE_ENABLED_KEY = "sonar_isSonarNetworkOutageOverrideEnabled"
    const val SONAR_SESSION_CONTEXT_ENABLED_KEY = "sonar_isSonarSessionContextNotificationEnabled"
    const val SONAR_SESSION_CLEAN_METRIC_DATA_KEY = "sonar_isCleanMetricDataAfterReportSubmittedEnabled"
    const val SONAR_ACTIVE_PROBING_ENABLED_KEY = "sonar_isSonarActiveProbingEnabled"
    const val EVENT_REPORT_CADENCE_KEY = "sonar_eventReportCadenceSeconds"
    const val SONAR_NOTIFICATIONS_ENABLED_KEY = "sonar_isSonarNotificationsEnabled"
    const val NOTIFICATION_LEVEL_KEY = "sonar_notificationLevel"
    const val SONAR_BOOTSTRAPPING_ENABLED_KEY = "sonar_isSonarBootstrappingEnabled"
    const val LOCAL_STORAGE_TTL_IN_HOURS_KEY = "sonar_localStorageTtlInHours"
    const val SONAR_LOCAL_STORAGE_ENABLED_KEY = "sonar_isSonarLocalStorageEnabled"
    const val BOOTSTRAP_CADENCE_KEY = "sonar_bootstrapCadenceHours"
    const val SONAR_BOOTSTRAPPING_ON_CADENCE_ENABLED_KEY = "sonar_isSonarBootstrappingOnCadenceEnabled"
    const val SONAR_LOAD_TEST_ENABLED_KEY = "sonar_isSonarLoadTestEnabled"
    const val SONAR_LOAD_TEST_HEART_BEAT_CADENCE_KEY = "sonar_sonarLoadTestHeartBeatCadenceSeconds"
    const val SONAR_LOAD_TEST_DURATION_KEY = "sonar_sonarLoadTestDurationMinutes"
    const val SONAR_LOAD_TEST_MAX_BITRATE_KBPS_KEY = "sonar_sonarLoadTestMaxBitrateKbps"
    /**
     * Used as a key like the others, even though its name has no _KEY suffix.
     */
    const val SONAR_REBUFFER_TRIGGER_ENABLED_FOR_ALL_SESSIONS_TYPES = "sonar_isRebufferTriggerEnabledForAllSessionTypes"
    const val SONAR_LOAD_TEST_TARGET_CDN_KEY = "sonar_loadTestTargetCDN"
    const val SONAR_LOAD_TEST_TARGET_TITLE_ID_KEY = "sonar_loadTestTargetTitleId"
    const val SONAR_LOAD_TEST_URL_TYPE_KEY = "sonar_loadTestUrlType"
    /**
     * This key and the path and file-name keys below also have no _KEY suffix, but they are used
     * as keys in the same way.
     */
    const val SONAR_SERVICE_ENDPOINT = "sonar_serviceEndPoint"
    const val BOOTSTRAP_URL_PATH = "sonar_bootstrapUrlPath"
    const val ANALYZE_URL_PATH = "sonar_analyzeUrlPath"
    const val BOOTSTRAP_SAVE_FILE_NAME = "sonar_bootstrapSaveFileName"
    const val ANALYZE_SAVE_FILE_NAME = "sonar_analyzeSaveFileName"
    const val SONAR_PVNE_ENABLED_KEY = "sonar_isSonarPvneEnabled"
    const val SONAR_SYE_ENABLED_KEY = "sonar_isSonarEnabledOnSye"
    const val FEEDBACK_URL_PATH = "sonar_feedbackUrlPath"

    /**
     * Built when the companion object is initialized, which runs every factory call and the weblab
     * lookup above. The class is open and its constructor is public, so other instances can still
     * be created.
     */
    val INSTANCE = SonarSDKServerConfig()
  }
}
