/*
 * Adds boolean feature flags and a notification level to the SDK-level preferences, covering
 * enablement per content type (VOD or live), triggers, UX troubleshooting, session context and
 * cleanup of metric data.
 */
package com.amazon.avod.sonarclientsdk;

public interface SonarPreferences extends com.amazon.video.sdk.sonar.SonarPreferences {
    boolean isSonarSdkEnabled();
    boolean isSonarSdkEnabledOnVOD();
    boolean isSonarSdkEnabledOnLive();
    /**
     * NotificationLevel is not declared here; it is a member type inherited from the parent
     * preferences interface and is reached through this interface's name.
     */
    SonarPreferences.NotificationLevel getSonarNotificationLevel();
    boolean isSonarNotificationsEnabled();
    boolean isSonarPlayerClosedEventEnabled();
    boolean isSonarActiveProbingEnabled();
    boolean isSonarNetworkOutageTriggerEnabled();
    boolean isSonarNetworkOutageOverrideEnabled();
    boolean isRebufferTriggerEnabledForAllSessionTypes();
    boolean isSonarUxEnabled();
    boolean isSonarUxTroubleshootingEnabled();
    boolean isCleanMetricDataAfterReportSubmittedEnabled();
    boolean isSonarSessionContextNotificationEnabled();
}
