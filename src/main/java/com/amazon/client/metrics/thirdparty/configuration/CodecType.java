/*
 * Selected per configuration through the mCodecType field of CodecConfiguration.
 */
package com.amazon.client.metrics.thirdparty.configuration;

/** How batches are encoded. */
public enum CodecType {
    PROTOCOL_BUFFERS, JSON
}
