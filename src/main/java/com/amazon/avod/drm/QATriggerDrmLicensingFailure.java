/*
 * Single shared QA feature holding a volatile flag that starts false. The nested holder class
 * creates the instance when it is first referenced.
 */
package com.amazon.avod.drm;

import com.amazon.avod.qahooks.QATestFeature;

public class QATriggerDrmLicensingFailure implements QATestFeature {
    public volatile boolean mShouldTriggerFailure;

    public static class SingletonHolder {
        public static final QATriggerDrmLicensingFailure INSTANCE = new QATriggerDrmLicensingFailure();

        private SingletonHolder() {
        }
    }

    private QATriggerDrmLicensingFailure() {
        this.mShouldTriggerFailure = false;
    }
}
