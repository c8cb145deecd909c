/*
 * Holds the carousel's counter values for load, refresh, click, plugin, peek and image events,
 * each reported under its constant name.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

/**
 * The outer class has no members of its own and, having an implicit public constructor, can be
 * instantiated.
 */
public class MiroCarouselMetrics {

    public enum MiroCarouselCounterMetrics implements MetricParameter {
        INIT_LOAD_SUCCESS,
        REFRESH_SUCCESS,
        INIT_CALL_FAILURE,
        REFRESH_FAILURE,
        INIT_CALL_NULL_RESPONSE,
        REFRESH_NULL_RESPONSE,
        TITLE_CLICKED,
        SWITCH_FAILURE,
        PLUGIN_AVAILABLE,
        PEEK_SUCCESS,
        IMAGE_LOAD_FAILURE;

        @Override // com.amazon.avod.metrics.pmet.MetricParameter
        public String toReportableString() {
            // The constant name is the reported counter, so renaming a constant changes what is
            // counted and reported.
            return name();
        }
    }
}
