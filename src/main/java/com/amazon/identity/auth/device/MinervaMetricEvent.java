/*
 * Holds the common immutable fields of a metric event, together with the builder machinery used to
 * make one. Callers get a builder from one of three static factories, set fields through chained
 * setters, add counters, then call build, which defers to the subclass's buildEvent. Each subclass
 * decides in record where the event goes. Counters are kept in one StringBuilder as
 * comma-separated name=value pairs and become one string at build time. build does not reset the
 * builder, so reusing it carries its fields and counters into the next event.
 */
package com.amazon.identity.auth.device;

import android.text.TextUtils;

import com.amazon.identity.auth.device.utils.AppLogger;

public abstract class MinervaMetricEvent {
   private final Long count;
   private final String mapVersion;
   private final String reasonCode;
   private final String subEventName;
   private final String url;
   private final String configKey;
   private final String eventName;
   private final Boolean success;
   private final String configValue;
   private final String counters;
   private final String clientIdentifier;
   private final Double durationMs;

   public MinervaMetricEvent(String eventName, String subEventName, String reasonCode, String url, String configKey, String configValue, Long count, Double durationMs, Boolean success, String mapVersion, String clientIdentifier, String counters) {
      this.eventName = eventName;
      this.subEventName = subEventName;
      this.reasonCode = reasonCode;
      this.url = url;
      this.configKey = configKey;
      this.configValue = configValue;
      this.count = count;
      this.durationMs = durationMs;
      this.success = success;
      this.mapVersion = mapVersion;
      this.counters = counters;
      String identifier;
      // TextUtils.isEmpty treats null and "" alike, so both fall back to AppLogger.getPackageName.
      if(TextUtils.isEmpty(clientIdentifier)) {
         identifier = AppLogger.getPackageName();
      } else {
         identifier = clientIdentifier;
      }

      this.clientIdentifier = identifier;
   }

   /**
    * The three factories differ only in builder type, and so in where record sends the event: the
    * third-party client, the debug logger, or the API client.
    */
   public static MinervaThirdPartyMetricEvent.Builder newMetricGroupBuilder() {
      return new MinervaThirdPartyMetricEvent.Builder();
   }

   public static MinervaLogMetricEvent.Builder newLoggingBuilder() {
      return new MinervaLogMetricEvent.Builder();
   }

   public static MinervaApiMetricEvent.Builder newApiBuilder() {
      return new MinervaApiMetricEvent.Builder();
   }

   public String getClientIdentifier() {
      return this.clientIdentifier;
   }

   public abstract void record();

   @Override
   public String toString() {
      // String fields are wrapped in single quotes, and null fields print as null; the log event
      // relies on this text.
      StringBuilder text = (new StringBuilder()).append("MinervaMetricEvent{eventName=\'");
      text = text.append(this.eventName).append('\'').append(", subEventName=\'");
      text = text.append(this.subEventName).append('\'').append(", reasonCode=\'");
      text = text.append(this.reasonCode).append('\'').append(", url=\'");
      text = text.append(this.url).append('\'').append(", configKey=\'");
      text = text.append(this.configKey).append('\'').append(", configValue=\'");
      text = text.append(this.configValue).append('\'').append(", count=");
      text = text.append(this.count).append(", durationMs=");
      text = text.append(this.durationMs).append(", success=");
      text = text.append(this.success).append(", mapVersion=\'");
      text = text.append(this.mapVersion).append('\'').append(", clientIdentifier=\'");
      text = text.append(this.clientIdentifier).append('\'').append(", counters=\'");
      return text.append(this.counters).append('\'').append('}').toString();
   }

   /**
    * The fields are public and read directly by the subclass builders in createEvent. configKey
    * and configValue have no setter here, so they stay null unless assigned directly.
    */
   public abstract static class BaseBuilder<T extends MinervaMetricEvent> implements MinervaMetricEvent.MetricEventBuilder<T> {
      public String clientIdentifier;
      /**
       * This stays null until the first counter is added, which lets the first entry skip the
       * leading comma.
       */
      public StringBuilder countersBuilder;
      public Long count;
      public String configValue;
      public String eventName;
      public Double durationMs;
      public String configKey;
      public String reasonCode;
      public Boolean success;
      public String subEventName;
      public MetricGroup metricGroup;
      public String url;

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> addCounter(String name, Double value) {
         // For example, addCounter("a", 1.0) then addCounter("b", 2.0) gives a=1.0,b=2.0; a null
         // value prints as null.
         StringBuilder counters = this.countersBuilder;
         if(counters == null) {
            StringBuilder newCounters = new StringBuilder(name);
            newCounters.append("=").append(value);
            this.countersBuilder = newCounters;
         } else {
            counters.append(",").append(name).append("=").append(value);
         }

         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> appendCounter(String counter) {
         // Takes ready-made counter text as is, joined with the same comma; after a=1.0,
         // appendCounter("x=y") gives a=1.0,x=y.
         StringBuilder counters = this.countersBuilder;
         if(counters == null) {
            this.countersBuilder = new StringBuilder(counter);
         } else {
            counters.append(",").append(counter);
         }

         return this;
      }

      @Override
      public T build() {
         return this.buildEvent();
      }

      public abstract T buildEvent();

      @Override
      public String getCounters() {
         // Returns an empty string, not null, before any counter is added.
         String counters;
         if(this.countersBuilder == null) {
            counters = "";
         } else {
            counters = this.countersBuilder.toString();
         }

         return counters;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setClientIdentifier(String clientIdentifier) {
         this.clientIdentifier = clientIdentifier;
         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setCount(Long count) {
         this.count = count;
         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setDurationMs(Double durationMs) {
         this.durationMs = durationMs;
         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setEventName(String eventName) {
         this.eventName = eventName;
         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setMetricGroup(MetricGroup metricGroup) {
         this.metricGroup = metricGroup;
         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setReasonCode(String reasonCode) {
         this.reasonCode = reasonCode;
         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setSubEventName(String subEventName) {
         this.subEventName = subEventName;
         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setSuccess(Boolean success) {
         this.success = success;
         return this;
      }

      @Override
      public MinervaMetricEvent.MetricEventBuilder<T> setUrl(String url) {
         this.url = url;
         return this;
      }
   }

   /**
    * The fluent builder contract shared by the three event types; MinervaPlatformMetricsTimer uses
    * it to set the name and duration and then record.
    */
   public interface MetricEventBuilder<T extends MinervaMetricEvent> {
      MinervaMetricEvent.MetricEventBuilder<T> addCounter(String name, Double value);

      MinervaMetricEvent.MetricEventBuilder<T> appendCounter(String counter);

      T build();

      String getCounters();

      MinervaMetricEvent.MetricEventBuilder<T> setClientIdentifier(String clientIdentifier);

      MinervaMetricEvent.MetricEventBuilder<T> setCount(Long count);

      MinervaMetricEvent.MetricEventBuilder<T> setDurationMs(Double durationMs);

      MinervaMetricEvent.MetricEventBuilder<T> setEventName(String eventName);

      MinervaMetricEvent.MetricEventBuilder<T> setMetricGroup(MetricGroup metricGroup);

      MinervaMetricEvent.MetricEventBuilder<T> setReasonCode(String reasonCode);

      MinervaMetricEvent.MetricEventBuilder<T> setSubEventName(String subEventName);

      MinervaMetricEvent.MetricEventBuilder<T> setSuccess(Boolean success);

      MinervaMetricEvent.MetricEventBuilder<T> setUrl(String url);
   }
}
