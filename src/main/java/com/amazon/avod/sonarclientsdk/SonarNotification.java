/*
 * Describes a typed notification made of a kind from the nested enum, a payload whose type T
 * depends on the caller, and a message string.
 */
package com.amazon.avod.sonarclientsdk;

public interface SonarNotification<T> {
    SonarNotificationType getType();
    T getValue();
    String getMessage();

    enum SonarNotificationType {
        UxNotification,
        UpdatePreference,
        UpdatedSettings,
        UpdatedCDNInfo,
        PlaybackResumed,
        SessionContext
   }
}
