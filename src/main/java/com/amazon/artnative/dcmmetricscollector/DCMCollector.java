/*
 * Turns generic ARTNative events into DCM metric events and hands them to the Android metrics
 * factory for batching and upload. The constructor builds one metrics configuration: HTTP
 * transport over Wi-Fi, Ethernet or WAN, a protocol-buffers codec, and two batch pipelines for
 * normal and high priority. It stores that configuration in a static field of
 * GenericMetricsServiceAdapter, then writes the device type and id onto that adapter's device
 * data. recordEvent builds the event either from click-stream fields or by copying strings,
 * counters and timers, then routes it by anonymity and priority. setPreferredMarketplace later
 * changes the same adapter state under the same class lock.
 */
package com.amazon.artnative.dcmmetricscollector;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.artnative.metrics.ARTNativeMetricCollector;
import com.amazon.artnative.metrics.Event;
import com.amazon.client.metrics.thirdparty.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.thirdparty.BaseMetricsFactoryImpl;
import com.amazon.client.metrics.Channel;
import com.amazon.client.metrics.thirdparty.ClickStreamMetricsEvent;
import com.amazon.client.metrics.thirdparty.GenericMetricsServiceAdapter;
import com.amazon.client.metrics.thirdparty.MetricEvent;
import com.amazon.client.metrics.MetricEventType;
import com.amazon.client.metrics.thirdparty.NullClickStreamMetricEvent;
import com.amazon.client.metrics.thirdparty.NullMetricEvent;
import com.amazon.client.metrics.Priority;
import com.amazon.client.metrics.thirdparty.batch.creator.PriorityChannelPair;
import com.amazon.client.metrics.thirdparty.clickstream.ASINData;
import com.amazon.client.metrics.thirdparty.clickstream.ECommerceInfo;
import com.amazon.client.metrics.thirdparty.clickstream.ImpressionTrackingData;
import com.amazon.client.metrics.thirdparty.clickstream.UsageInfo;
import com.amazon.client.metrics.thirdparty.configuration.BatchQueueType;
import com.amazon.client.metrics.thirdparty.configuration.BatchTransmitterType;
import com.amazon.client.metrics.thirdparty.configuration.CodecConfiguration;
import com.amazon.client.metrics.thirdparty.configuration.CodecType;
import com.amazon.client.metrics.thirdparty.configuration.MetricsBatchPipelineConfiguration;
import com.amazon.client.metrics.thirdparty.configuration.MetricsConfiguration;
import com.amazon.client.metrics.thirdparty.configuration.MetricsConfigurationException;
import com.amazon.client.metrics.thirdparty.configuration.MetricsNetworkConfiguration;
import com.amazon.client.metrics.thirdparty.configuration.NetworkType;
import com.amazon.client.metrics.thirdparty.configuration.TransportType;
import com.amazon.client.metrics.thirdparty.internal.BasicClickStreamMetricEvent;
import com.amazon.client.metrics.thirdparty.internal.BasicMetricEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds the context and the factory for its whole lifetime, so every recordEvent and
 * setPreferredMarketplace call works against the shared adapter and factory set up in the
 * constructor.
 */
public class DCMCollector implements ARTNativeMetricCollector {
  public final Context context;
  /**
   * Comes from AndroidMetricsFactoryImpl.getInstance; recordEvent uses it both to choose between
   * real and null events and to submit the finished event.
   */
  public final BaseMetricsFactoryImpl metricsFactory;

  public DCMCollector(
      final Context context,
      final boolean isDebuggingEnabled,
      final String deviceType,
      final String deviceId)
      throws MetricsConfigurationException {
    this.context = context;
    // The factory is fetched before the configuration below is stored in
    // GenericMetricsServiceAdapter; the adapter itself is only looked up after that assignment.
    metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);

    // DCMConfiguration defined in code
    final HashSet<NetworkType> allowedNetworks = new HashSet<>();
    allowedNetworks.add(NetworkType.WIFI);
    allowedNetworks.add(NetworkType.ETHERNET);
    allowedNetworks.add(NetworkType.WAN);
    final MetricsNetworkConfiguration networkConfig =
        new MetricsNetworkConfiguration(TransportType.HTTP, allowedNetworks);
    final CodecConfiguration codecConfig =
        new CodecConfiguration(CodecType.PROTOCOL_BUFFERS, "1.0");
    final DefaultDCMConfiguration.ConnectServiceHttpConfiguration connectServiceHttpConfig =
        new DefaultDCMConfiguration.ConnectServiceHttpConfiguration(
            isDebuggingEnabled);
    // Time arguments are converted to milliseconds: 5 minutes gives 300000, 3 minutes 180000, 7
    // days 604800000, 1 day 86400000 and 10 minutes 600000. The size arguments are multiples of
    // 1024: 64 * 1024 = 65536 and 5 * 1024 * 1024 = 5242880.
    final MetricsBatchPipelineConfiguration normalMetricsBatchPipelineConfiguration =
        new MetricsBatchPipelineConfiguration(
            BatchQueueType.NON_VOLATILE,
            "NORMAL",
            TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES),
            TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES),
            64 * 1024,
            64 * 1024,
            5 * 1024 * 1024,
            64 * 1024,
            TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS),
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS),
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES),
            BatchTransmitterType.PERIODIC);
    // Has the same shape as the normal pipeline, but with much shorter intervals: 1 second gives
    // 1000 and half of it 500. The 5 * 1024 * 1024 argument shrinks to 1024 * 1024 = 1048576, the
    // last interval is 300000 (5 minutes), and the transmitter is URGENT instead of PERIODIC.
    final MetricsBatchPipelineConfiguration urgentMetricsBatchPipelineConfiguration =
        new MetricsBatchPipelineConfiguration(
            BatchQueueType.NON_VOLATILE,
            "HIGH",
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS),
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS) / 2,
            64 * 1024,
            64 * 1024,
            1024 * 1024,
            64 * 1024,
            TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS),
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS),
            TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES),
            BatchTransmitterType.URGENT);
    // Both pipelines are keyed on the ANONYMOUS channel, one for each priority, and no entry is
    // registered here for NON_ANONYMOUS. recordEvent builds the same kind of Priority and Channel
    // pair when it records.
    final HashMap<PriorityChannelPair, MetricsBatchPipelineConfiguration> pipelineConfigs =
        new HashMap<>();
    pipelineConfigs.put(
        new PriorityChannelPair(Priority.NORMAL, Channel.ANONYMOUS),
        normalMetricsBatchPipelineConfiguration);
    pipelineConfigs.put(
        new PriorityChannelPair(Priority.HIGH, Channel.ANONYMOUS),
        urgentMetricsBatchPipelineConfiguration);
    final MetricsConfiguration metricsConfig =
        new MetricsConfiguration(networkConfig, codecConfig, connectServiceHttpConfig, pipelineConfigs);

    // The configuration is a static field shared by the whole process. Each write to adapter state
    // here, and in setPreferredMarketplace, locks AndroidMetricsFactoryImpl.class. The three
    // blocks are separate, so another thread can run between them.
    synchronized (AndroidMetricsFactoryImpl.class) {
      GenericMetricsServiceAdapter.sMetricsConfiguration = metricsConfig;
    }
    synchronized (AndroidMetricsFactoryImpl.class) {
      GenericMetricsServiceAdapter adapter = GenericMetricsServiceAdapter.getInstance(context);
      // When deviceType is empty, the exception is thrown after the shared configuration has
      // already been replaced, and the device id is never written.
      if (deviceType.isEmpty()) {
        throw new IllegalArgumentException("deviceType must not be null or empty");
      }
      adapter.mDeviceUtil.mDeviceType = deviceType;
    }
    synchronized (AndroidMetricsFactoryImpl.class) {
      GenericMetricsServiceAdapter adapter = GenericMetricsServiceAdapter.getInstance(context);
      // A null or empty id throws before the serial number is written, but the device type set in
      // the previous block stays in place.
      if (deviceId == null || deviceId.isEmpty()) {
        throw new IllegalArgumentException("deviceId must not be null or empty");
      }
      adapter.mDeviceUtil.mDeviceSerialNumber = deviceId;
    }
  }

  @Override
  public void recordEvent(Event genericEvent) {
    final MetricEvent newEvent;

    // The match ignores case, so "clickstreamevent" also takes this branch. Every other type falls
    // through to the generic copy below.
    if ("ClickStreamEvent".equalsIgnoreCase(genericEvent.eventType)) {
      ClickStreamEventParser clickStreamEvent = new ClickStreamEventParser(genericEvent);
      ClickStreamMetricsEvent newClickStreamEvent;
      // Both branches give a ClickStreamMetricsEvent, so everything after this runs the same way
      // whether or not metrics are being recorded.
      if (metricsFactory.shouldRecordMetrics()) {
        newClickStreamEvent =
                new BasicClickStreamMetricEvent(
                        genericEvent.source, genericEvent.name, MetricEventType.AGGREGATING, false);
      } else {
        newClickStreamEvent =
                new NullClickStreamMetricEvent(
                        genericEvent.source, genericEvent.name, MetricEventType.AGGREGATING);
      }
      newClickStreamEvent.setAnonymous(true);

      // adding usage info
      String pageType = clickStreamEvent.data.get("page-type");
      String hitType = clickStreamEvent.data.get("hitType");
      String teamName = clickStreamEvent.data.get("team-name");
      String siteVariant = clickStreamEvent.data.get("site_variant");
      ECommerceInfo clickStreamECommerceInfo = null;
      UsageInfo clickStreamUsageInfo = null;

      // Usage info is built only when all four keys are non-empty; otherwise the null set further
      // down is attached. A warning is logged only for a partial set. For example, page-type and
      // hitType present with team-name missing gives a warning, while all four absent stays
      // silent.
      if ((!TextUtils.isEmpty(pageType))
              && (!TextUtils.isEmpty(hitType))
              && (!TextUtils.isEmpty(teamName))
              && (!TextUtils.isEmpty(siteVariant))) {
        clickStreamUsageInfo = new UsageInfo(pageType, hitType, teamName, siteVariant);

        clickStreamUsageInfo.mPageAction = clickStreamEvent.data.get("page-action");
        clickStreamUsageInfo.mSubPageType = clickStreamEvent.data.get("sub-page-type");
        clickStreamUsageInfo.mPageTypeID = clickStreamEvent.data.get("page-type-id");
        clickStreamUsageInfo.mTabID = clickStreamEvent.data.get("tab-id");
        clickStreamUsageInfo.mPageAssemblyType = clickStreamEvent.data.get("pageAssemblyType");
        // A null result means the flag was absent, and the UsageInfo keeps its own default for it.
        Boolean isPrimeCustomer = clickStreamEvent.getBooleanMetric("is-prime-customer");
        if (isPrimeCustomer != null) {
          clickStreamUsageInfo.mIsPrimeCustomer = isPrimeCustomer.booleanValue();
        }
        Boolean isCustomerHit = clickStreamEvent.getBooleanMetric("is-customer-hit");
        if (isCustomerHit != null) {
          clickStreamUsageInfo.mIsCustomerHit = isCustomerHit.booleanValue();
        }
        // ASIN data needs both the groupingASIN string and the ProductGlId counter. The counter is
        // read from the raw event's counters and cut to a long, so 1234.9 becomes 1234. Exactly
        // one of the two being present logs a warning; neither being present is silent.
        String asin = clickStreamEvent.data.get("groupingASIN");
        Double glId = clickStreamEvent.event.counters.get("ProductGlId");
        if (asin != null && glId != null) {
          long nGLId = glId.longValue();
          clickStreamUsageInfo.mASINData = new ASINData(asin, nGLId);
        } else if (!(asin == null && glId == null)){
          Log.w(
                  "ARTNativeDCMCollector",
                  "Grouping ASIN and Product GLID must not be null or empty");
        }
      } else {
        if (!(TextUtils.isEmpty(pageType) && TextUtils.isEmpty(hitType) && TextUtils.isEmpty(teamName) && TextUtils.isEmpty(siteVariant))) {
          Log.w(
                  "ARTNativeDCMCollector",
                  "Mandatory values for usage info missing so unable to record.");
        }
      }
      newClickStreamEvent.setUsageInfo(clickStreamUsageInfo);

      //adding impression data tracking
      ImpressionTrackingData impressionData = new ImpressionTrackingData();
      impressionData.mImpressionType = clickStreamEvent.data.get("impressionType");
      impressionData.mProgramGroup = clickStreamEvent.data.get("programGroup");
      Map<String, String> impressionMetadata = clickStreamEvent.getMap("ARTImpressionMetadata");
      // Metadata is attached only when the map has entries, so an empty map leaves the field
      // unset.
      if (!impressionMetadata.keySet().isEmpty()) {
        impressionData.mImpressionMetadata = impressionMetadata;
      }
      // impression data entries are separated by the ## delimiter
      impressionData.mImpressionData = clickStreamEvent.data.containsKey("impressionData") ?
              Arrays.asList(clickStreamEvent.data.get("impressionData").split("##")) : null;
      // The impression block is attached only when it produced at least one data point; otherwise
      // null is passed.
      newClickStreamEvent.setImpressionTrackingData(impressionData.getDataPoints().size()==0 ? null : impressionData);

      //adding e-commerce info
      String pageAction = clickStreamEvent.data.get("page-action");
      Map<String, String> orderData = clickStreamEvent.getMap("ARTOrderData");
      // Both a non-empty page action and at least one order entry are needed. With exactly one of
      // them, a warning is logged and null is attached; with neither, nothing is logged.
      if (!TextUtils.isEmpty(pageAction) && !orderData.isEmpty()) {
        clickStreamECommerceInfo = new ECommerceInfo(pageAction, orderData);
        Boolean isPrimeEligibleItem = clickStreamEvent.getBooleanMetric("is-prime-eligible-item");
        if (isPrimeEligibleItem != null) {
          clickStreamECommerceInfo.mIsPrimeEligibleItem = isPrimeEligibleItem;
        }
        Boolean isGlanceView = clickStreamEvent.getBooleanMetric("is-glance-view");
        if (isGlanceView != null) {
          clickStreamECommerceInfo.mIsGlanceView = isGlanceView;
        }
      } else if (!(TextUtils.isEmpty(pageAction) && orderData.isEmpty())) {
        Log.w(
                "ARTNativeDCMCollector",
                "Mandatory values for ECommerce Info missing so unable to record.");
      }
      newClickStreamEvent.setECommerceInfo(clickStreamECommerceInfo);

      // adding user-agent and  customer-id info
      newEvent = newClickStreamEvent;
      newEvent.setClickstreamUserAgent(
              clickStreamEvent.data.get("HTTP_USER_AGENT"));

      String customerId =
          clickStreamEvent.data.get("nonAnonymousCustomerId");
      String sessionId =
          clickStreamEvent.data.get("nonAnonymousSessionId");
      // The event starts anonymous (set above) and switches to non-anonymous only when both ids
      // are non-empty; a lone customer id leaves it anonymous.
      if ((!TextUtils.isEmpty(customerId)) && (!TextUtils.isEmpty(sessionId))) {
        newEvent.setNonAnonymousCustomerId(customerId);
        newEvent.setNonAnonymousSessionId(sessionId);
        newEvent.setAnonymous(false);
      }

    } else { // For non ClickStream event
      // set event metadata
      newEvent = metricsFactory.shouldRecordMetrics()
              ? new BasicMetricEvent(genericEvent.source, genericEvent.name, MetricEventType.AGGREGATING, false)
              : new NullMetricEvent(genericEvent.source, genericEvent.name, MetricEventType.AGGREGATING);
      newEvent.setAnonymous(true);

      // The original type string is kept as a field, since the event name and source come from
      // genericEvent.name and source.
      newEvent.addString("EventType", genericEvent.eventType);

      Map<String, String> metaData = genericEvent.data;
      for (String key : metaData.keySet()) {
        String value = metaData.get(key);
        // The customerId and sessionId keys, matched ignoring case, go to the identity setters
        // instead of becoming string fields. Every other data key is copied as a string.
        if (key.equalsIgnoreCase("customerId")) {
          newEvent.setNonAnonymousCustomerId(value);
        } else if (key.equalsIgnoreCase("sessionId")) {
          newEvent.setNonAnonymousSessionId(value);
        } else {
          newEvent.addString(key, value);
        }
      }

      Map<String, Double> counters = genericEvent.counters;
      for (String key : counters.keySet()) {
        Double value = counters.get(key);
        newEvent.addCounter(key, value);
      }

      Map<String, Double> timers = genericEvent.timers;
      for (String key : timers.keySet()) {
        Double value = timers.get(key);
        newEvent.addTimer(key, value);
      }

      Map<String, Object> metrics = genericEvent.metrics;
      for (String key : metrics.keySet()) {
        // Each metrics value is cast to String, so a value of any other type throws
        // ClassCastException and the event is not recorded.
        String value = (String) metrics.get(key);
        newEvent.addString(key, value);
      }

      // Ids are read back from the event after the loop, so the flag is cleared only if both
      // identity keys were seen in the data map and are non-empty.
      if ((!TextUtils.isEmpty(newEvent.getNonAnonymousCustomerId()))
              && (!TextUtils.isEmpty(newEvent.getNonAnonymousSessionId()))) {
        newEvent.setAnonymous(false);
      }
    }

    // The anonymity flag set in either branch decides the channel. The constructor registered
    // pipelines only for ANONYMOUS pairs.
    Channel channel = (newEvent.getAnonymous()) ? Channel.ANONYMOUS : Channel.NON_ANONYMOUS;
    Priority priority;
    // the first and third ARTNative priority levels go to the high priority pipeline
    switch (genericEvent.priority.ordinal()) {
      case 0:
      case 2:
        priority = Priority.HIGH;
        break;

      default:
        priority = Priority.NORMAL;
    }
    // Submits the event with the chosen priority and channel.
    metricsFactory.record(newEvent, priority, channel);
  }

  /**
   * Can be called at any time after construction. It takes the same class lock used for the device
   * data so it does not interleave with those writes, and rejects a null or empty value before
   * touching the adapter.
   */
  public void setPreferredMarketplace(String marketplace) {
    synchronized (AndroidMetricsFactoryImpl.class) {
      GenericMetricsServiceAdapter adapter = GenericMetricsServiceAdapter.getInstance(context);
      if (marketplace == null || marketplace.isEmpty()) {
        throw new IllegalArgumentException("preferredMarketplace must not be null or empty");
      }
      adapter.mDeviceUtil.mPreferredMarketplace = marketplace;
    }
  }

  @Override
  public String getName() {
    // Fixed identifier that this collector reports through the ARTNativeMetricCollector interface.
    return "DCM_COLLECTOR";
  }
}
