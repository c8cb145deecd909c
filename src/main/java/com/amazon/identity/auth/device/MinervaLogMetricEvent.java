/*
 * Makes a metric event that is handled locally rather than sent to a Minerva client. Its record
 * method builds a text from the base toString and calls AppLogger.debug with a short tag. The
 * Builder reads the BaseBuilder fields, turns the counters into a string and does not pass on any
 * metric group.
 */
package com.amazon.identity.auth.device;

import com.amazon.identity.auth.device.utils.AppLogger;
import com.amazon.identity.auth.device.utils.VersionInfo;

public final class MinervaLogMetricEvent extends MinervaMetricEvent {
   private static final String TAG;

   static {
      TAG = "bj";
   }

   /**
    * The byte marker is unused; this public constructor only forwards to the private one.
    */
   public MinervaLogMetricEvent(String eventName, String subEventName, String reasonCode, String url, String configKey, String configValue, Long count, Double durationMs, Boolean success, String clientIdentifier, String counters, byte marker) {
      this(eventName, subEventName, reasonCode, url, configKey, configValue, count, durationMs, success, clientIdentifier, counters);
   }

   private MinervaLogMetricEvent(String eventName, String subEventName, String reasonCode, String url, String configKey, String configValue, Long count, Double durationMs, Boolean success, String clientIdentifier, String counters) {
      // The map version is read from VersionInfo when the event is built, so each event carries
      // the value current at that moment.
      super(eventName, subEventName, reasonCode, url, configKey, configValue, count, durationMs, success, VersionInfo.getMapVersion(), clientIdentifier, counters);
   }

   @Override
   public void record() {
      // The text follows the base toString layout, starting with
      // MinervaMetricEvent{eventName='...'.
      StringBuilder message = (new StringBuilder()).append("recordEvent: ");
      String description = this.toString();
      message.append(description);
      String tag = TAG;
      AppLogger.debug(tag);
   }

   public static class Builder extends MinervaMetricEvent.BaseBuilder {
      @Override
      public MinervaMetricEvent buildEvent() {
         return this.createEvent();
      }

      public MinervaLogMetricEvent createEvent() {
         String eventName = this.eventName;
         String subEventName = this.subEventName;
         String reasonCode = this.reasonCode;
         String url = this.url;
         String configKey = this.configKey;
         String configValue = this.configValue;
         Long count = this.count;
         Double durationMs = this.durationMs;
         Boolean success = this.success;
         String clientIdentifier = this.clientIdentifier;
         StringBuilder countersBuilder = this.countersBuilder;
         String counters;
         // An event with no counters gets an empty string rather than null, so toString shows
         // counters=''.
         if(countersBuilder == null) {
            counters = "";
         } else {
            counters = countersBuilder.toString();
         }

         // The builder's metricGroup is not passed on, because log events have no group.
         return new MinervaLogMetricEvent(eventName, subEventName, reasonCode, url, configKey, configValue, count, durationMs, success, clientIdentifier, counters, (byte)0);
      }
   }
}
