/*
 * Describes a metric group: its IDs, names, and whether events may carry counters.
 */
package com.amazon.identity.auth.device;

public interface MetricGroup {
   String getApiName();

   String getGroupId();

   String getThirdPartyName();

   boolean isCountersEnabled();
}
