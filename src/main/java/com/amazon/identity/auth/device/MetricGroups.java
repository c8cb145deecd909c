/*
 * Supplies two fixed MetricGroup implementations as shared constants. They differ only in their
 * identifier strings and in whether an event built for them may carry the counters string.
 */
package com.amazon.identity.auth.device;

public final class MetricGroups {
   public static final MetricGroup COUNTERS_GROUP = new MetricGroups.CountersMetricGroup();
   /**
    * Used by the API and third-party events whenever the builder's metric group was left null.
    */
   public static final MetricGroup DEFAULT_GROUP = new MetricGroups.DefaultMetricGroup();

   public static class CountersMetricGroup implements MetricGroup {
      @Override
      public String getApiName() {
         return "tft5/2/02330410";
      }

      @Override
      public String getGroupId() {
         return "ersmqpys";
      }

      @Override
      public String getThirdPartyName() {
         return "n9vs/2/02330410";
      }

      @Override
      public boolean isCountersEnabled() {
         // Of the two groups here, only this one lets events keep the counters field.
         return true;
      }
   }

   public static class DefaultMetricGroup implements MetricGroup {
      @Override
      public String getApiName() {
         return "pocx/2/02330410";
      }

      @Override
      public String getGroupId() {
         return "sxayqhri";
      }

      @Override
      public String getThirdPartyName() {
         return "ozc1/2/02330410";
      }

      @Override
      public boolean isCountersEnabled() {
         // With this group, the counters added to a builder are not written into the sent event.
         return false;
      }
   }
}
