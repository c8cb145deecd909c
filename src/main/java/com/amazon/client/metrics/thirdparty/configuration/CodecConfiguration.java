/*
 * Immutable; held by MetricsConfiguration as mCodecConfiguration, storing both arguments as given,
 * null included.
 */
package com.amazon.client.metrics.thirdparty.configuration;

/** Encoding of batches and its version. */
public class CodecConfiguration {
    public final CodecType mCodecType;
    public final String mVersion;

    public CodecConfiguration(final CodecType codecType, final String version) {
        mCodecType = codecType;
        mVersion = version;
    }
}
