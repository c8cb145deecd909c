/*
 * Each message arrives as one object that SyePlayer builds from the native callback's type, time
 * and data.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage;

/**
 * Messages sent along the stream.
 */
public interface INotificationListener {
    void onNotificationMessage(ISyeNotificationMessage notificationMessage);
}
