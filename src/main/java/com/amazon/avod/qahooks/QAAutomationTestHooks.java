package com.amazon.avod.qahooks;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * An integration point for QA Automation hooks. Maintains an internal map of every
 * {@link QATestFeature} that has been activated.
 */
public class QAAutomationTestHooks {

    public static volatile boolean sIsEnabled;

    public final Map<Class<? extends QATestFeature>, QATestFeature> mFeatures = new HashMap<Class<? extends QATestFeature>, QATestFeature>();

    private QAAutomationTestHooks() { }

    /**
     * Activates the given feature unless it has already been activated.
     * @param feature
     *          is the feature to activate.
     */
    public void activateFeature(@Nonnull final QATestFeature feature) {
        // Always the no-op log, so activation writes nothing to logcat and the null check below
        // always passes.
        final QALog log = QALog.NO_OP_QALOG;

        Preconditions.checkNotNull(feature, "feature");
        Preconditions.checkNotNull(log, "log");

        // Features are keyed by runtime class, so a second instance of an already active class is
        // rejected and the first instance stays.
        if (mFeatures.containsKey(feature.getClass())) {
            DLog.errorf("Attempted to activate the %s feature that has already been activated.", feature.getClass().getSimpleName());
        } else {
            log.addMetric(CoreQAMetric.FEATURE, feature.getClass().getSimpleName())
               .send();

            mFeatures.put(feature.getClass(), feature);
        }
    }

    public static class SingletonHolder {
        public static final QAAutomationTestHooks INSTANCE = new QAAutomationTestHooks();
        /**
         * This instance ignores activateFeature entirely, so its map always stays empty.
         */
        public static final QAAutomationTestHooks NO_OP_INSTANCE = new NoOpQAAutomationTestHooks();

        private SingletonHolder() { }
    }

    public static class NoOpQAAutomationTestHooks extends QAAutomationTestHooks {
        private NoOpQAAutomationTestHooks() {
            super();
        }

        @Override
        public void activateFeature(final QATestFeature feature) {
        }
    }
}
