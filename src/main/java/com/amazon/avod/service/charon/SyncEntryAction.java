/*
 * Wraps the ActionType enum, the possible outcomes of a sync entry call. Each outcome is reported
 * as a metric parameter through toReportableString, which returns the stored action name.
 */
package com.amazon.avod.service.charon;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

public class SyncEntryAction {

    /**
     * The action result from calling Charon.
     */
    public enum ActionType implements MetricParameter {
        REFRESH("REFRESH"),
        DISABLE("DISABLE"),
        NO_ACTION("NO_ACTION"),
        DOWNLOAD("DOWNLOAD"),
        DELETE("DELETE");

        /**
         * Reported as-is. The strings match the constant names but are stored separately, so renaming
         * a constant does not change the metric value.
         */
        public final String mActionName; 

        private ActionType(final String actionName) {
            // Runs only for the listed constants, so a null name would fail when the enum class is
            // initialized, before any constant could be used.
            mActionName = Preconditions.checkNotNull(actionName, "actionName");
        }

        @Override
        public String toReportableString() {
            return mActionName;
        }

    }
}
