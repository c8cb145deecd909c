/*
 * Checks only that at least one pipeline exists, then stores all four parts by reference; the map
 * is not copied, so later changes to it affect pipeline lookups.
 */
package com.amazon.client.metrics.thirdparty.configuration;

import com.amazon.client.metrics.thirdparty.batch.creator.PriorityChannelPair;

import java.util.Map;

/** Network, encoding, endpoint and the batch pipeline of each priority and channel. */
public class MetricsConfiguration {
    public final MetricsNetworkConfiguration mNetworkConfiguration;
    public final CodecConfiguration mCodecConfiguration;
    public final HttpConfiguration mHttpConfiguration;
    public final Map<PriorityChannelPair, MetricsBatchPipelineConfiguration> mPipelineConfigurations;

    public MetricsConfiguration(final MetricsNetworkConfiguration networkConfiguration,
            final CodecConfiguration codecConfiguration, final HttpConfiguration httpConfiguration,
            final Map<PriorityChannelPair, MetricsBatchPipelineConfiguration> pipelineConfigurations)
            throws MetricsConfigurationException {
        // A null or empty map throws before any field is set, so every constructed configuration
        // gives the adapter at least one pipeline to schedule.
        if (pipelineConfigurations == null || pipelineConfigurations.isEmpty()) {
            throw new MetricsConfigurationException("at least one batch pipeline is required");
        }
        mNetworkConfiguration = networkConfiguration;
        mCodecConfiguration = codecConfiguration;
        mHttpConfiguration = httpConfiguration;
        mPipelineConfigurations = pipelineConfigurations;
    }
}
