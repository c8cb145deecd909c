/*
 * Single-method callback: each notification arrives with an Object payload, one call per
 * notification.
 */
package com.amazon.video.sdk.sonar;

import com.amazon.avod.sonarclientsdk.SonarNotification;

/**
 * Told of the network diagnostics notifications meant for the user.
 */
public interface SonarUxEventListener {
    void onUxNotification(SonarNotification<Object> notification);
}
