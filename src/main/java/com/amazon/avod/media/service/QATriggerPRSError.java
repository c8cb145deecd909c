/*
 * A QA test hook exposing one shared instance through its nested holder class, with a volatile
 * flag asking that a PRS error be triggered.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.qahooks.QATestFeature;

public class QATriggerPRSError implements QATestFeature {

    public static class SingletonHolder {
        public static final QATriggerPRSError INSTANCE = new QATriggerPRSError();

        private SingletonHolder() {
        }
    }

    public volatile boolean mShouldTriggerPRSError = false;

    private QATriggerPRSError() {

    }
}
