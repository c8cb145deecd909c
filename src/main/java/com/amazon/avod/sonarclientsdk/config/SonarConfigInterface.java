/*
 * Combines the SDK preferences with service configuration: the endpoint and URL paths for
 * feedback, bootstrap and analyze calls, cadences expressed as TimeSpan, load-test parameters,
 * save file names, local storage settings and the same feature flags found on the client
 * preferences interface. updateKeys is the only member that takes arguments, and every other
 * member is a read.
 */
package com.amazon.avod.sonarclientsdk.config;

import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.video.sdk.sonar.SonarPreferences;

public interface SonarConfigInterface extends SonarPreferences {
    String getSonarServiceEndpoint();

    String getFeedbackUrlPath();

    String getBootstrapUrlPath();

    String getAnalyzeUrlPath();

    TimeSpan getBootstrapCadence();

    TimeSpan getEventReportCadence();

    boolean isSonarLoadTestEnabled();

    UrlType getLoadTestUrlType();

    /**
     * The value is an int in kilobits per second, so 5000 stands for 5 megabits per second.
     */
    int getSonarLoadTestMaxBitrateKbps();

    TimeSpan getSonarLoadTestDuration();

    TimeSpan getSonarLoadTestHeartBeatCadence();

    boolean isSonarPvneEnabled();

    boolean isSonarEnabledOnSye();

    String getBootstrapSaveFileName();

    String getAnalyzeSaveFileName();

    String getLoadTestTargetCDN();

    String getLoadTestTargetTitleId();

    /**
     * These enablement flags are declared again here because this interface and the client
     * SonarPreferences interface both extend the SDK preferences separately, and neither extends
     * the other.
     */
    boolean isSonarSdkEnabledOnVOD();

    boolean isSonarSdkEnabledOnLive();

    NotificationLevel getSonarNotificationLevel();

    boolean isSonarNotificationsEnabled();

    boolean isSonarPlayerClosedEventEnabled();

    boolean isSonarActiveProbingEnabled();

    boolean isSonarNetworkOutageTriggerEnabled();

    boolean isSonarNetworkOutageOverrideEnabled();

    boolean isRebufferTriggerEnabledForAllSessionTypes();

    boolean isSonarUxEnabled();

    boolean isSonarUxTroubleshootingEnabled();

    boolean isSonarBootstrappingEnabled();

    boolean isSonarBootstrappingOnCadenceEnabled();

    boolean isSonarLocalStorageEnabled();

    TimeSpan getLocalStorageTtlInHours();

    void updateKeys(String apiKeyStringItem, String apiKeyStringName);

    boolean isCleanMetricDataAfterReportSubmittedEnabled();

    boolean isSonarSessionContextNotificationEnabled();
}
