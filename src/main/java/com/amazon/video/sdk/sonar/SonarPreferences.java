package com.amazon.video.sdk.sonar;

/**
 * Sonar-related preferences API.
 */
public interface SonarPreferences {
    /**
     * Notification level.
     */
    public enum NotificationLevel {
        /**
         * Declared from most to least verbose. Reordering these constants changes their ordinals.
         */
        VERBOSE,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Sonar SDK status.
     *
     * @return SDK status
     */
    boolean isSonarSdkEnabled();

    /**
     * Get Sonar notification level.
     * @return notification level filter
     */
    NotificationLevel getSonarNotificationLevel();

    /**
     * Is active probing enabled.
     * @return is active probing enabled.
     */
    boolean isSonarActiveProbingEnabled();

    /**
     * Are Sonar notifications enabled.
     *
     * @return are Sonar notifications enabled.
     */
    boolean isSonarNotificationsEnabled();
}
