/*
 * Turns the fields of a metric event into a Minerva API MetricEvent at construction time, and
 * hands that event to the API client when record is called. The Builder collects values through
 * the BaseBuilder setters, joins the counters into one string and calls the public marker
 * constructor, which forwards to the private one. The shared base stores the raw fields. This
 * subclass adds only the optional fields that are set as typed attributes, plus fixed predefined
 * device fields, the map version, the client identifier and an occurrence of 1.
 */
package com.amazon.identity.auth.device;

import android.text.TextUtils;

import com.amazon.identity.auth.device.utils.Base64Codec;
import com.amazon.identity.auth.device.utils.VersionInfo;
import com.amazon.identity.platform.metric.minerva.client.MinervaApiClientProvider;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

public final class MinervaApiMetricEvent extends MinervaMetricEvent {
   private final MetricGroup metricGroup;
   private final MetricEvent metricEvent;

   private MinervaApiMetricEvent(String eventName, String subEventName, String reasonCode, String url, String configKey, String configValue, Long count, Double durationMs, Boolean success, String clientIdentifier, String counters, MetricGroup metricGroup) {
      super(eventName, subEventName, reasonCode, url, configKey, configValue, count, durationMs, success, VersionInfo.getMapVersion(), clientIdentifier, counters);
      Object group;
      // A null group falls back to DEFAULT_GROUP, which also turns off the counters field.
      if(metricGroup == null) {
         group = MetricGroups.DEFAULT_GROUP;
      } else {
         group = metricGroup;
      }

      this.metricGroup = (MetricGroup)group;
      // The group's ID and API name decide where the client files this event; the third-party
      // variant uses getThirdPartyName instead.
      MetricEvent newEvent = new MetricEvent(this.metricGroup.getGroupId(), this.metricGroup.getApiName());
      this.metricEvent = newEvent;
      // Unlike the third-party event, this list also requests device type and marketplace ID.
      this.metricEvent.addPredefined(Predefined.PLATFORM);
      this.metricEvent.addPredefined(Predefined.BUILD_TYPE);
      this.metricEvent.addPredefined(Predefined.SOFTWARE_VERSION);
      this.metricEvent.addPredefined(Predefined.MODEL);
      this.metricEvent.addPredefined(Predefined.HARDWARE);
      this.metricEvent.addPredefined(Predefined.DEVICE_TYPE);
      this.metricEvent.addPredefined(Predefined.TIME_ZONE);
      this.metricEvent.addPredefined(Predefined.MARKETPLACE_ID);
      this.metricEvent.addPredefined(Predefined.COUNTRY_OF_RESIDENCE);
      this.metricEvent.addPredefined(Predefined.DEVICE_LANGUAGE);
      MetricEvent versionEvent = this.metricEvent;
      String mapVersion = VersionInfo.getMapVersion();
      versionEvent.addString("map_version", mapVersion);
      MetricEvent clientEvent = this.metricEvent;
      // Read back from the base, so an empty identifier has already been replaced by the package
      // name.
      String clientId = this.getClientIdentifier();
      clientEvent.addString("client_identifier", clientId);
      MetricEvent occurrenceEvent = this.metricEvent;
      // Each event counts as one occurrence, separate from the optional count attribute.
      Long occurrence = Long.valueOf(1L);
      occurrenceEvent.addLong("occurrence", occurrence);
      if(!Base64Codec.isEmpty(eventName)) {
         MetricEvent event = this.metricEvent;
         event.addString("event_name", eventName);
      }

      if(!Base64Codec.isEmpty(subEventName)) {
         MetricEvent event = this.metricEvent;
         event.addString("subevent_name", subEventName);
      }

      if(success != null) {
         MetricEvent event = this.metricEvent;
         String successText = success.toString();
         event.addString("success", successText);
      }

      // No count attribute is written when count is null; the third-party event writes 1 in that
      // case.
      if(count != null) {
         MetricEvent event = this.metricEvent;
         event.addLong("count", count.longValue());
      }

      if(durationMs != null) {
         MetricEvent event = this.metricEvent;
         event.addDouble("duration_ms", durationMs.doubleValue());
      }

      if(!Base64Codec.isEmpty(reasonCode)) {
         MetricEvent event = this.metricEvent;
         event.addString("reason_code", reasonCode);
      }

      if(!Base64Codec.isEmpty(url)) {
         MetricEvent event = this.metricEvent;
         event.addString("url", url);
      }

      if(!Base64Codec.isEmpty(configKey)) {
         MetricEvent event = this.metricEvent;
         event.addString("config_key", configKey);
      }

      if(!Base64Codec.isEmpty(configValue)) {
         MetricEvent event = this.metricEvent;
         event.addString("config_value", configValue);
      }

      // Counters are kept only if the string is non-empty and the group enables them, so with
      // DEFAULT_GROUP the added counters are left out here even though toString still shows them.
      if(!TextUtils.isEmpty(counters) && this.metricGroup.isCountersEnabled()) {
         MetricEvent event = this.metricEvent;
         event.addString("counters", counters);
      }
   }

   /**
    * The byte marker is not used; it only gives the Builder a non-private constructor to call.
    */
   public MinervaApiMetricEvent(String eventName, String subEventName, String reasonCode, String url, String configKey, String configValue, Long count, Double durationMs, Boolean success, String clientIdentifier, String counters, MetricGroup metricGroup, byte marker) {
      this(eventName, subEventName, reasonCode, url, configKey, configValue, count, durationMs, success, clientIdentifier, counters, metricGroup);
   }

   @Override
   public void record() {
      // With no client available, record sends nothing and raises no error.
      if(MinervaApiClientProvider.getClient() != null) {
         MinervaApiClientProvider.getClient().record(this.metricEvent);
      }

   }

   public static class Builder extends MinervaMetricEvent.BaseBuilder {
      public MinervaApiMetricEvent createEvent() {
         // A builder with no counters passes an empty string, which the constructor then skips.
         return new MinervaApiMetricEvent(this.eventName, this.subEventName, this.reasonCode, this.url, this.configKey, this.configValue, this.count, this.durationMs, this.success, this.clientIdentifier, this.countersBuilder == null ? "" : this.countersBuilder.toString(), this.metricGroup, (byte)0);
      }

      @Override
      public MinervaMetricEvent buildEvent() {
         return this.createEvent();
      }
   }
}
