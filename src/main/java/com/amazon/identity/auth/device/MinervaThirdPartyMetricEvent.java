/*
 * Builds a Minerva third-party MetricEvent from the event fields at construction time and passes
 * it to the third-party client on record. The flow mirrors the API event: the Builder gathers the
 * fields, joins the counters and calls the marker constructor. The private constructor then
 * resolves the metric group and adds the fixed predefined device fields, the map version, the
 * client identifier and the occurrence, followed by each optional field that is set. It differs
 * from the API event in using the group's third-party name, a shorter predefined list, TextUtils
 * for the empty checks, and a count that defaults to 1.
 */
package com.amazon.identity.auth.device;

import android.text.TextUtils;

import com.amazon.identity.auth.device.utils.VersionInfo;
import com.amazon.identity.platform.metric.minerva.client.MinervaThirdPartyClientProvider;
import com.amazon.minerva.client.thirdparty.api.MetricEvent;
import com.amazon.minerva.client.thirdparty.api.Predefined;

public final class MinervaThirdPartyMetricEvent extends MinervaMetricEvent {
   private final MetricGroup metricGroup;
   private final MetricEvent metricEvent;

   private MinervaThirdPartyMetricEvent(String eventName, String subEventName, String reasonCode, String url, String configKey, String configValue, Long count, Double durationMs, Boolean success, String clientIdentifier, String counters, MetricGroup metricGroup) {
      super(eventName, subEventName, reasonCode, url, configKey, configValue, count, durationMs, success, VersionInfo.getMapVersion(), clientIdentifier, counters);
      Object group;
      // A null group becomes DEFAULT_GROUP, so counters are dropped unless a group that enables
      // them is set.
      if(metricGroup == null) {
         group = MetricGroups.DEFAULT_GROUP;
      } else {
         group = metricGroup;
      }

      this.metricGroup = (MetricGroup)group;
      // The group ID plus the third-party name pick the target; COUNTERS_GROUP supplies its own
      // pair of strings.
      MetricEvent newEvent = new MetricEvent(this.metricGroup.getGroupId(), this.metricGroup.getThirdPartyName());
      this.metricEvent = newEvent;
      // Device-type and marketplace predefined fields are not requested here.
      this.metricEvent.addPredefined(Predefined.PLATFORM);
      this.metricEvent.addPredefined(Predefined.BUILD_TYPE);
      this.metricEvent.addPredefined(Predefined.SOFTWARE_VERSION);
      this.metricEvent.addPredefined(Predefined.MODEL);
      this.metricEvent.addPredefined(Predefined.HARDWARE);
      this.metricEvent.addPredefined(Predefined.TIME_ZONE);
      this.metricEvent.addPredefined(Predefined.COUNTRY_OF_RESIDENCE);
      this.metricEvent.addPredefined(Predefined.DEVICE_LANGUAGE);
      MetricEvent versionEvent = this.metricEvent;
      String mapVersion = VersionInfo.getMapVersion();
      versionEvent.addString("map_version", mapVersion);
      MetricEvent clientEvent = this.metricEvent;
      // Read from the base, so an empty identifier is already the package name.
      String clientId = this.getClientIdentifier();
      clientEvent.addString("client_identifier", clientId);
      MetricEvent occurrenceEvent = this.metricEvent;
      Long occurrence = Long.valueOf(1L);
      occurrenceEvent.addLong("occurrence", occurrence);
      // TextUtils.isEmpty skips both null and "" values, so no empty attribute is written; the
      // same check guards each optional string below.
      if(!TextUtils.isEmpty(eventName)) {
         MetricEvent event = this.metricEvent;
         event.addString("event_name", eventName);
      }

      if(!TextUtils.isEmpty(subEventName)) {
         MetricEvent event = this.metricEvent;
         event.addString("subevent_name", subEventName);
      }

      if(success != null) {
         MetricEvent event = this.metricEvent;
         // Success is sent as the text true or false, not as a typed value.
         String successText = success.toString();
         event.addString("success", successText);
      }

      // A count is written in both branches: a null count is sent as 1, and setCount(5L) sends 5.
      if(count != null) {
         MetricEvent event = this.metricEvent;
         event.addLong("count", count.longValue());
      } else {
         MetricEvent event = this.metricEvent;
         Long defaultCount = Long.valueOf(1L);
         event.addLong("count", defaultCount.longValue());
      }

      // MinervaPlatformMetricsTimer sets this to stop minus start, in milliseconds.
      if(durationMs != null) {
         MetricEvent event = this.metricEvent;
         event.addDouble("duration_ms", durationMs.doubleValue());
      }

      if(!TextUtils.isEmpty(reasonCode)) {
         MetricEvent event = this.metricEvent;
         event.addString("reason_code", reasonCode);
      }

      if(!TextUtils.isEmpty(url)) {
         MetricEvent event = this.metricEvent;
         event.addString("url", url);
      }

      if(!TextUtils.isEmpty(configKey)) {
         MetricEvent event = this.metricEvent;
         event.addString("config_key", configKey);
      }

      if(!TextUtils.isEmpty(configValue)) {
         MetricEvent event = this.metricEvent;
         event.addString("config_value", configValue);
      }

      // Both checks must pass: the counters string must be non-empty and the group's
      // isCountersEnabled must be true, so of the two shown groups only COUNTERS_GROUP sends
      // counters.
      if(!TextUtils.isEmpty(counters) && this.metricGroup.isCountersEnabled()) {
         MetricEvent event = this.metricEvent;
         event.addString("counters", counters);
      }
   }

   /**
    * The byte marker is ignored; it only separates this public constructor from the private one.
    */
   public MinervaThirdPartyMetricEvent(String eventName, String subEventName, String reasonCode, String url, String configKey, String configValue, Long count, Double durationMs, Boolean success, String clientIdentifier, String counters, MetricGroup metricGroup, byte marker) {
      this(eventName, subEventName, reasonCode, url, configKey, configValue, count, durationMs, success, clientIdentifier, counters, metricGroup);
   }

   @Override
   public void record() {
      // With no client available, the event is dropped without error.
      if(MinervaThirdPartyClientProvider.getClient() != null) {
         MinervaThirdPartyClientProvider.getClient().record(this.metricEvent);
      }

   }

   public static class Builder extends MinervaMetricEvent.BaseBuilder {
      @Override
      public MinervaMetricEvent buildEvent() {
         return this.createEvent();
      }

      public MinervaThirdPartyMetricEvent createEvent() {
         // countersBuilder is turned into a string here; an empty result is skipped by the
         // constructor.
         return new MinervaThirdPartyMetricEvent(this.eventName, this.subEventName, this.reasonCode, this.url, this.configKey, this.configValue, this.count, this.durationMs, this.success, this.clientIdentifier, this.countersBuilder == null ? "" : this.countersBuilder.toString(), this.metricGroup, (byte)0);
      }
   }
}
