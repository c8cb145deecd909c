/*
 * Every capturer method has an empty body. A session can therefore hold a capturer and call it
 * unconditionally, without first checking whether capture is enabled.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A {@link ManifestCapturerInterface} for sessions whose manifests are not captured: every call
 * does nothing.
 */
public class NoOpManifestCapturer implements ManifestCapturerInterface {
    /**
     * The manifest buffer is not read, so its position and limit stay as the caller left them.
     */
    @Override
    public void capture(final long msSinceEpoch,
                        @Nonnull final ByteBuffer manifest,
                        @Nonnull final String consumptionId,
                        @Nonnull final String deviceId,
                        @Nonnull final String url,
                        final boolean isDAIStream,
                        @Nonnull final Map<String, List<String>> headers) {
    }

    @Override
    public void captureParsedData(final boolean currentMediaDescriptorInitialized) {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void uploadAdManifest() {
    }

    /**
     * The exception is neither logged nor rethrown; it is dropped.
     */
    @Override
    public void uploadFromException(@Nonnull final Exception exceptionTriggeringUpload) {
    }
}
