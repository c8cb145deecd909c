/*
 * QA test feature that holds one shared set of Sye listener references, exposed as public mutable
 * fields for QA hooks to set or read.
 */
package com.amazon.avod.playback.sye;

import com.amazon.avod.playback.sye.listeners.NotificationHandler;
import com.amazon.avod.playback.sye.listeners.SyeErrorRetryHandler;
import com.amazon.avod.playback.sye.listeners.SyeEventForwarder;
import com.amazon.avod.qahooks.QATestFeature;

/**
 * QA hook feature holding the Sye player listeners.
 */
public class QATriggerSyePlayer implements QATestFeature {

    public NotificationHandler mNotificationHandler;
    public SyeEventForwarder mSyeEventForwarder;
    public SyeErrorRetryHandler mSyeErrorRetryHandler;

    private QATriggerSyePlayer() {

    }


    public static class SingletonHolder {
        /**
         * The private constructors leave this field as the only instance; it is created when
         * SingletonHolder is first initialized.
         */
        public static final QATriggerSyePlayer INSTANCE = new QATriggerSyePlayer();

        private SingletonHolder() {

        }

    }
}
