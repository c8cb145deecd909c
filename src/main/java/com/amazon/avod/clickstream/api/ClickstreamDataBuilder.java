/*
 * Keeps extra key/value analytics data and a set of weblabs. It also offers a predicate that drops
 * entries whose keys are reserved for client-side values.
 */
package com.amazon.avod.clickstream.api;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.util.DLog;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ClickstreamDataBuilder {
    public static final AnalyticsSanityFilter ANALYTICS_SANITY_FILTER = new AnalyticsSanityFilter();

    public final Map<String, String> mAdditionalData = new HashMap<>();

    public final Set<MobileWeblab> mWeblabs = new HashSet<>();

    /**
     * An analytics sanity filter, which provides additional safety checks to ensure that certain
     * data is not accidentally passed as analytics data.
     */
    public static class AnalyticsSanityFilter implements Predicate<Map.Entry<String, String>> {

        /**
         * Matching is exact and case-sensitive. For example, "Weblabs" is dropped but "weblabs"
         * passes.
         */
        public static final ImmutableSet<String> INVALID_KEYS = ImmutableSet.of("startTime", "additionalData", "Weblabs");

        @Override
        public boolean apply(final Map.Entry<String, String> entry) {
            final String key = entry.getKey();
            // Returning false drops the entry. A null key is not in the set, so it passes.
            if (INVALID_KEYS.contains(key)) {
                DLog.warnf("analytic key %s provided by server; must be client-provided; filtering", key);
                return false;
            }
            return true;
        }
    }
}
