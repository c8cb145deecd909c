package com.amazon.avod.playback.sye;

import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage;

/**
 * Sye notification message used by the QA Sye player trigger.
 */
public class QATriggerSyeNotificationMessage implements ISyeNotificationMessage {
}
