/*
 * A QA test hook with one shared instance, created when its nested holder class is first used, and
 * a volatile flag asking that manifest acquisition be blocked.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.qahooks.QATestFeature;

public class QATriggerManifestAcquisitionFailure implements QATestFeature {

    public static class SingletonHolder {
        public static final QATriggerManifestAcquisitionFailure INSTANCE = new QATriggerManifestAcquisitionFailure();

        private SingletonHolder() {
        }
    }

    public volatile boolean mShouldBlockManifestAcquisition = false;

    private QATriggerManifestAcquisitionFailure() {
    }
}
