/*
 * Declares the client-facing SDK contract on top of the SDK-level client interface, covering
 * platform setup, event reporting, feedback submission, preference updates, listener registration
 * for UX notifications and a suspending receiver for actions.
 */
package com.amazon.avod.sonarclientsdk;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.sonarclientsdk.platform.PlatformContext;
import com.amazon.video.sdk.CustomerTroubleshootingFeedback;
import com.amazon.video.sdk.sonar.SonarUxEventListener;

import kotlin.coroutines.Continuation;

public interface SonarClientSDK extends com.amazon.video.sdk.sonar.SonarClientSDK {

    void initialize(PlatformContext platformContext);

    com.amazon.video.sdk.sonar.SonarClientSDK getInstance();

    void submitFeedback(CustomerTroubleshootingFeedback feedback);

    void reportEvent(SonarEvent event);

    void updatePreferences(com.amazon.video.sdk.sonar.SonarPreferences newPreferences);

    void registerOnUxNotificationListener(SonarUxEventListener listener);

    void unregisterUxNotificationListener(SonarUxEventListener listener);

    TimeSpan getReportEventCadence();

    /**
     * Java view of a Kotlin suspend function: the caller passes a Continuation, and the returned
     * Object is either the SonarAction itself or the coroutine-suspended marker, in which case the
     * action arrives later through that continuation.
     */
    Object receiveAction(Continuation<? super SonarAction> continuation);

    void removeInstance();
}
